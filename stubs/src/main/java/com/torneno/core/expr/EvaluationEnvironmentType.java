// Host stand-in: the kinds of environment an expression can be evaluated in.
package com.torneno.core.expr;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum EvaluationEnvironmentType {
  SERVER,
  DYNAMIC_OFFLINE;

  public static final Set<EvaluationEnvironmentType> ALL = Collections.unmodifiableSet(EnumSet.allOf(EvaluationEnvironmentType.class));
  /** Functions that evaluate on the server and partially in dynamic offline. */
  public static final Set<EvaluationEnvironmentType> PARTIALLY_SUPPORTED_IN_DYNAMIC_OFFLINE =
      Collections.unmodifiableSet(EnumSet.of(SERVER, DYNAMIC_OFFLINE));
  public static final Set<EvaluationEnvironmentType> SERVER_ONLY = Collections.unmodifiableSet(EnumSet.of(SERVER));
}
