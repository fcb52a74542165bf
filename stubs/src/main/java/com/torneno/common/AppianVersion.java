// Host stand-in: the platform's version number (major.minor[.patch.build]).
package com.torneno.common;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A version such as {@code 23}, {@code 19.2} or {@code 24.3.120.5}; missing parts are 0. */
public class AppianVersion {
  private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?.*");

  private final int[] parts = new int[4];

  public AppianVersion(String version) {
    Matcher matcher = version == null ? null : VERSION.matcher(version.trim());
    if (matcher == null || !matcher.matches()) {
      throw new IllegalArgumentException("Not a version: " + version);
    }
    for (int i = 0; i < parts.length; i++) {
      String part = matcher.group(i + 1);
      parts[i] = part == null ? 0 : Integer.parseInt(part);
    }
  }

  public static AppianVersion parseVersion(String version) {
    return new AppianVersion(version);
  }

  public int getMajor() {
    return parts[0];
  }

  public int getMinor() {
    return parts[1];
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AppianVersion && Arrays.equals(parts, ((AppianVersion) other).parts);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }

  @Override
  public String toString() {
    return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
  }
}
