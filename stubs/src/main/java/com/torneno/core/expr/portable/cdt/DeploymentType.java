// Host stand-in: the generated enum of the DeploymentType CDT field (expression-side deployment type).
package com.torneno.core.expr.portable.cdt;

/**
 * Expression-side twin of the module's {@code Deployment.Type}: the constant names are the same, so the
 * two enums map onto each other by {@code name()} / {@code value()}.
 */
public enum DeploymentType {
  INCOMING,
  INCOMING_FROM_EXTERNAL_SYSTEM,
  INCOMING_MANUAL,
  INCOMING_MANUAL_ADMIN_SETTINGS,
  OUTGOING,
  OUTGOING_FROM_EXTERNAL_SYSTEM,
  OUTGOING_MANUAL,
  OUTGOING_MANUAL_ADMIN_SETTINGS;

  /** The text stored in the CDT field: the constant name. */
  public String value() {
    return name();
  }
}
