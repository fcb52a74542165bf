// Host stand-in: the namespace of a function id (sys! for system functions).
package com.torneno.core.expr;

public enum Domain {
  SYS("sys");

  private final String prefix;

  Domain(String prefix) {
    this.prefix = prefix;
  }

  public String getPrefix() {
    return prefix;
  }
}
