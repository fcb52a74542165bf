// Host stand-in: the properties of a design object that the object service answers.
package com.torneno.expr.server.fn.object;

public enum ObjectPropertyName {
  UUID("uuid"), NAME("name"), TYPE("type"), MODIFIED_AT("modifiedAt");

  private final String parameterName;

  ObjectPropertyName(String parameterName) {
    this.parameterName = parameterName;
  }

  /** The key of the property in an object's dictionary. */
  public String getParameterName() {
    return parameterName;
  }
}
