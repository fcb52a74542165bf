// Host stand-in: the generated enum of the DeploymentStatus CDT field (expression-side deployment status).
package com.torneno.core.expr.portable.cdt;

/**
 * Expression-side twin of the module's {@code Deployment.Status}: the constant names are the same, so the
 * two enums map onto each other by {@code name()}.
 */
public enum DeploymentStatus {
  PENDING_REVIEW,
  IN_PROGRESS,
  REJECTED,
  FAILED,
  COMPLETED,
  UNAVAILABLE,
  REVERTED,
  REVERTED_WITH_ERRORS
}
