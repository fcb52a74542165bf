// Host stand-in: the platform's result dictionary of a reaction ({success, error, value}).
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class ReturnDictionary {
  public static final String SUCCESS = "success";
  public static final String ERROR = "error";
  public static final String VALUE = "value";

  private ReturnDictionary() {
  }

  /** {success: false, error: the text, value: null}. */
  public static Value returnError(String error) {
    return of(false, error, Type.NULL.nullValue());
  }

  /** {success: true, error: null, value: the value}. */
  public static Value returnSuccess(Value value) {
    return of(true, null, value);
  }

  static Value<Dictionary> of(boolean success, String error, Value value) {
    return Type.DICTIONARY.valueOf(new Dictionary(new String[] {SUCCESS, ERROR, VALUE},
        new Value[] {success ? Value.TRUE : Value.FALSE, Type.STRING.valueOf(error), value == null ? Type.NULL.nullValue() : value}));
  }
}
