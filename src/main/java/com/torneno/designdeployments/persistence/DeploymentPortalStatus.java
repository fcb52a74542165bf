package com.torneno.designdeployments.persistence;

/** Where a portal of a deployment stands in publishing; the index is its stored (and sent) form. */
public enum DeploymentPortalStatus {
  TO_BE_PUBLISHED(0), PUBLISHED(1), PUBLISH_ERRORED(2), PUBLISHED_FAIL_WHALE(3), TO_BE_UNPUBLISHED(4), UNPUBLISHED(5),
  UNPUBLISH_ERRORED(6);

  private final byte index;

  DeploymentPortalStatus(int index) {
    this.index = (byte) index;
  }

  public byte getIndex() {
    return index;
  }

  /** The status with that index; IllegalArgumentException when none has it. */
  public static DeploymentPortalStatus valueOf(byte index) {
    for (DeploymentPortalStatus s : values()) {
      if (s.index == index) {
        return s;
      }
    }
    throw new IllegalArgumentException("No portal status with index " + index);
  }
}
