// Host stand-in: the platform's type ids as Long constants (the ids of the expression engine's types).
package com.torneno.type;

import com.torneno.core.expr.portable.Type;

public final class AppianTypeLong {
  public static final Long STRING = Type.STRING.getTypeId();
  public static final Long INTEGER = Type.INTEGER.getTypeId();
  public static final Long DOUBLE = Type.DOUBLE.getTypeId();
  public static final Long BOOLEAN = Type.BOOLEAN.getTypeId();
  public static final Long DATE = Type.DATE.getTypeId();
  public static final Long TIMESTAMP = Type.TIMESTAMP.getTypeId();
  public static final Long TYPE = Type.TYPE.getTypeId();

  private AppianTypeLong() {
  }
}
