// Host stand-in: the server-side expression API (value to typed value).
package com.torneno.expr.server;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

public final class ServerAPI {
  private ServerAPI() {
  }

  public static TypedValue valueToTypedValue(Value<?> value) {
    return API.valueToTypedValue(value);
  }

  public static Value typedValueToValue(TypedValue typedValue) {
    return API.typedValueToValue(typedValue);
  }
}
