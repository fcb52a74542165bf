// Host stand-in: removes the Variant wrapping of a value or of the elements of a list.
package com.torneno.core.expr.fn.ref;

import java.lang.reflect.Array;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class Devariant {
  private Devariant() {
  }

  /**
   * The value without Variant wrapping: a Variant (or a value of type Variant) becomes the value it holds;
   * a list of Variant whose elements all have the same type becomes a list of that type (so a list of
   * variants of Text gives {@code String[]}, of records {@code Record[]}). Other values are returned as they are.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value devariant(Value value) {
    if (value == null) {
      return null;
    }
    Value plain = unwrap(value);
    if (plain.getType() != Type.LIST_OF_VARIANT || plain.getValue() == null) {
      return plain;
    }
    Variant[] elements = (Variant[]) plain.getValue();
    if (elements.length == 0) {
      return plain;
    }
    Value[] unwrapped = new Value[elements.length];
    Type common = null;
    for (int i = 0; i < elements.length; i++) {
      unwrapped[i] = elements[i] == null ? Type.NULL.nullValue() : unwrap(elements[i]);
      Type t = unwrapped[i].getType();
      if (t == Type.NULL || t.isListType() || (common != null && common != t)) {
        return plain;
      }
      common = t;
    }
    Object array = Array.newInstance(common.getStorageClass(), elements.length);
    for (int i = 0; i < elements.length; i++) {
      Array.set(array, i, unwrapped[i].getValue());
    }
    return new Value(common.listOf(), array);
  }

  /** The value a Variant holds, through any nesting; other values as they are. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value unwrap(Value value) {
    Value current = value;
    while (current.getValue() instanceof Variant) {
      current = (Variant) current.getValue();
    }
    if (current instanceof Variant) {
      current = new Value(current.getType(), current.getValue());
    }
    return current;
  }
}
