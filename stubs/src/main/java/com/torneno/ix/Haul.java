// Host stand-in: the import engine's haul (the objects of one package) and the change statuses of its objects.
package com.torneno.ix;

public class Haul {
  /** How a package object compares with the object of the same uuid in the environment; rank orders them for display. */
  public enum ImportChangeStatus {
    CONFLICT_DETECTED(1), NEW(2), CHANGED(3), NOT_CHANGED(4), UNKNOWN(5);

    private final int rank;

    ImportChangeStatus(int rank) {
      this.rank = rank;
    }

    public int getRank() {
      return rank;
    }
  }
}
