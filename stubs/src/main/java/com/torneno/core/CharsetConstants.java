// Host stand-in: the platform's charset constants.
package com.torneno.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetConstants {
  public static final Charset UTF8 = StandardCharsets.UTF_8;
  public static final String UTF8_NAME = "UTF-8";

  private CharsetConstants() {
  }
}
