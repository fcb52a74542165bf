// Host stand-in: the platform's directory constants (uuids of the system groups).
package com.torneno.ag.constant;

public final class Constants {
  /** Uuid of the system group of designers; the seed data's "groups" holds a group with this uuid. */
  public static final String UUID_GROUP_ROLE_DESIGNERS = "SYSTEM_GROUP_DESIGNERS";

  private Constants() {
  }
}
