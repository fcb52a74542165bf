// Host stand-in: the public API's typed value (a type id and a value).
package com.torneno.suiteapi.type;

import java.io.Serializable;
import java.util.Objects;

/**
 * A type id ({@code Type.getTypeId()}) and a value. The value is the expression storage of that type
 * (see {@code core.expr.portable.Type}) or plain Java data of it (Long, Boolean, java.util.Date, List, Map);
 * {@code API.typedValueToValue} turns either into a Value.
 */
public class TypedValue implements Serializable {
  private static final long serialVersionUID = 1L;

  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(Long instanceType) {
    this.instanceType = instanceType;
  }

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TypedValue)) {
      return false;
    }
    TypedValue other = (TypedValue) o;
    return Objects.equals(instanceType, other.instanceType) && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(instanceType);
  }

  @Override
  public String toString() {
    return "TypedValue[" + instanceType + "]";
  }
}
