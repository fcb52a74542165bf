// Host stand-in: the environment of one expression evaluation (its metrics).
package com.torneno.core.expr;

import com.torneno.core.monitoring.ReevaluationMetrics;

public class ExpressionEnvironment {
  private final ReevaluationMetrics reevaluationMetrics = new ReevaluationMetrics();

  public ReevaluationMetrics getReevaluationMetrics() {
    return reevaluationMetrics;
  }
}
