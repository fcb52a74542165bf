// Host stand-in: conversions between the public API's typed values and expression values.
package com.torneno.core;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

public final class API {
  private API() {
  }

  /** The value of the typed value's type holding its value (converted to that type's storage). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value typedValueToValue(TypedValue typedValue) {
    if (typedValue == null) {
      return Type.NULL.nullValue();
    }
    Type type = typedValue.getInstanceType() == null ? null : Type.getType(typedValue.getInstanceType());
    if (type == null) {
      if (typedValue.getValue() == null) {
        return Type.NULL.nullValue();
      }
      throw new IllegalArgumentException("Unknown type id " + typedValue.getInstanceType());
    }
    return new Value(type, type.toStorage(typedValue.getValue()));
  }

  /** The typed value of a value: its type id and its storage. */
  public static TypedValue valueToTypedValue(Value<?> value) {
    if (value == null) {
      return new TypedValue(Type.NULL.getTypeId(), null);
    }
    return new TypedValue(value.getType().getTypeId(), value.getValue());
  }
}
