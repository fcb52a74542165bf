// Host stand-in: the expression engine's null-or-empty test.
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

public final class IsNullOrEmpty {
  private IsNullOrEmpty() {
  }

  /** True for a null value, empty text, an empty list and an empty dictionary or map. */
  public static boolean isNullOrEmpty(Value value) {
    if (Value.isNull(value)) {
      return true;
    }
    Object storage = Devariant.devariant(value).getValue();
    if (storage == null) {
      return true;
    }
    if (storage instanceof String) {
      return ((String) storage).isEmpty();
    }
    if (storage.getClass().isArray()) {
      return java.lang.reflect.Array.getLength(storage) == 0;
    }
    if (storage instanceof Dictionary) {
      return ((Dictionary) storage).isEmpty();
    }
    return false;
  }
}
