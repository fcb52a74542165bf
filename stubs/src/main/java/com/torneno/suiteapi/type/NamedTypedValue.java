// Host stand-in: the public API's named typed value (a process variable or parameter).
package com.torneno.suiteapi.type;

/** A {@link TypedValue} with a name. */
public class NamedTypedValue extends TypedValue {
  private static final long serialVersionUID = 1L;

  private String name;

  public NamedTypedValue() {
  }

  public NamedTypedValue(String name, Long instanceType, Object value) {
    super(instanceType, value);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
