// Host stand-in: what the import engine does with the objects already written when an import fails.
package com.torneno.ix.transaction;

public enum ImportRollbackType {
  /** Nothing is undone. */
  NONE,
  /** Every object written by the import is restored to its state before the import when any object fails. */
  ROLLBACK_ON_ERROR
}
