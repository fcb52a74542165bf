// Host stand-in: the platform's mapping of a Java class to the id of the expression type that holds its values.
package com.torneno.type;

import java.math.BigDecimal;
import java.time.LocalDate;

import com.torneno.core.expr.portable.Type;

public final class TypeClassResolver {

  private TypeClassResolver() {
  }

  /**
   * The type id for values of this class: text for String, Integer for whole numbers (ids included),
   * Decimal for other numbers, Boolean, Date, Date and Time, Type. IllegalArgumentException for any other class.
   */
  public static Long getTypeFromClass(Class<?> javaClass) {
    if (javaClass == String.class || javaClass == Character.class || javaClass == char.class) {
      return AppianTypeLong.STRING;
    }
    if (javaClass == Long.class || javaClass == long.class || javaClass == Integer.class || javaClass == int.class
      || javaClass == Short.class || javaClass == short.class || javaClass == Byte.class || javaClass == byte.class) {
      return AppianTypeLong.INTEGER;
    }
    if (javaClass == Double.class || javaClass == double.class || javaClass == Float.class || javaClass == float.class
      || javaClass == BigDecimal.class) {
      return AppianTypeLong.DOUBLE;
    }
    if (javaClass == Boolean.class || javaClass == boolean.class) {
      return AppianTypeLong.BOOLEAN;
    }
    if (javaClass == java.sql.Date.class || javaClass == LocalDate.class) {
      return AppianTypeLong.DATE;
    }
    if (javaClass != null && java.util.Date.class.isAssignableFrom(javaClass)) {
      return AppianTypeLong.TIMESTAMP;
    }
    if (javaClass == Type.class) {
      return AppianTypeLong.TYPE;
    }
    throw new IllegalArgumentException("No expression type for values of " + (javaClass == null ? null : javaClass.getName()));
  }
}
