// Host stand-in: the platform's plug-in version comparison.
package com.torneno.plugins;

import java.math.BigInteger;

public final class ComparePluginVersionFunction {
  private ComparePluginVersionFunction() {
  }

  /**
   * Whether two versions name the same release: parts split at {@code .}, {@code -} and {@code _};
   * numbers compare by value (so {@code 1.02} = {@code 1.2}), other parts ignoring case, and missing
   * trailing parts count as 0 (so {@code 1.0} = {@code 1.0.0}). Two nulls are equal.
   */
  public static boolean arePluginVersionsEqual(String first, String second) {
    if (first == null || second == null) {
      return first == null && second == null;
    }
    String[] firstParts = first.trim().split("[._-]");
    String[] secondParts = second.trim().split("[._-]");
    for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
      String a = i < firstParts.length ? firstParts[i] : "0";
      String b = i < secondParts.length ? secondParts[i] : "0";
      if (!partsEqual(a, b)) {
        return false;
      }
    }
    return true;
  }

  private static boolean partsEqual(String a, String b) {
    if (a.matches("\\d+") && b.matches("\\d+")) {
      return new BigInteger(a).equals(new BigInteger(b));
    }
    return a.equalsIgnoreCase(b);
  }
}
