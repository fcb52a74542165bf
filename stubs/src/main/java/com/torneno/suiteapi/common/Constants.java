// Host stand-in: the platform's public API constants (sort orders).
package com.torneno.suiteapi.common;

public final class Constants {
  public static final Integer SORT_ORDER_ASCENDING = 0;
  public static final Integer SORT_ORDER_DESCENDING = 1;

  private Constants() {
  }
}
