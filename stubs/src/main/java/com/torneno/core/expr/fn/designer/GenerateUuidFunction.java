// Host stand-in: the expression engine's uuid generator.
package com.torneno.core.expr.fn.designer;

import java.util.UUID;

public final class GenerateUuidFunction {
  private GenerateUuidFunction() {
  }

  /** A new random uuid. */
  public static String generateUuid() {
    return UUID.randomUUID().toString();
  }
}
