// Host stand-in: the expression engine's Variant (a value of any type, kept with its own type).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A value of any type. {@link #getType()} and {@link #getValue()} are those of the wrapped value; a
 * variant of a variant has type Variant and a Variant as its storage.
 */
public class Variant extends Value<Object> {
  private static final long serialVersionUID = 1L;

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Variant(Value value) {
    super(value == null ? (Type) Type.NULL : (Type) value.getType(), value == null ? null : value.getValue());
  }

  public static Variant toVariant(Value value) {
    return value instanceof Variant ? (Variant) value : new Variant(value);
  }

  /** The wrapped value as a plain value of its type. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value toValue() {
    return new Value(getType(), getValue());
  }
}
