// Host stand-in: the platform's helper that turns a list of CDT objects into an expression list value.
package com.torneno.connectedenvironments.functions;

import java.util.ArrayList;
import java.util.List;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

public final class ConnectedEnvironmentsCdtUtils {
  private ConnectedEnvironmentsCdtUtils() {
  }

  /**
   * A list of the CDT type of the elements (each element is a CDT object with {@code toTypedValue()}, or a
   * TypedValue); an empty list is an empty list of Any Type.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static Value cdtListToValue(List<?> cdts) {
    if (cdts == null || cdts.isEmpty()) {
      return Type.LIST.valueOf((Variant[]) Type.LIST.emptyOf());
    }
    Type elementType = null;
    List<Object> elements = new ArrayList<>();
    for (Object cdt : cdts) {
      Value value = Value.fromTypedValue(typedValueOf(cdt));
      if (elementType == null) {
        elementType = value.getType();
      } else if (elementType != value.getType()) {
        throw new IllegalArgumentException("The CDT list mixes " + elementType + " and " + value.getType());
      }
      elements.add(value.getValue());
    }
    Type listType = elementType.listOf();
    return listType.valueOf(listType.toStorage(elements));
  }

  private static TypedValue typedValueOf(Object cdt) {
    if (cdt instanceof TypedValue) {
      return (TypedValue) cdt;
    }
    try {
      return (TypedValue) cdt.getClass().getMethod("toTypedValue").invoke(cdt);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IllegalArgumentException("Not a CDT object: " + cdt, e);
    }
  }
}
