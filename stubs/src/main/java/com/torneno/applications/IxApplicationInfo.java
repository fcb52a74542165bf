// Host stand-in: the application information of an inspected package.
package com.torneno.applications;

public final class IxApplicationInfo {
  /** The appName of an application the package names but that neither the package nor the environment holds. */
  public static final String APPLICATION_DOES_NOT_EXIST = "APPLICATION_DOES_NOT_EXIST";

  private IxApplicationInfo() {
  }
}
