// Host stand-in: the expression type of an object handled by the import engine.
package com.torneno.ix;

public class CoreTypeInfo {
  private final com.torneno.core.expr.portable.Type coreType;

  public CoreTypeInfo(com.torneno.core.expr.portable.Type coreType) {
    this.coreType = coreType;
  }

  public com.torneno.core.expr.portable.Type getCoreType() {
    return coreType;
  }
}
