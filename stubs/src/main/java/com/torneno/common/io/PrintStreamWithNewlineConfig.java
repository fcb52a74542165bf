// Host stand-in: the platform's print stream with a chosen line ending.
package com.torneno.common.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** A UTF-8 {@link PrintStream} whose {@code println} of text and objects (as stack traces print) ends each line with the given line ending. */
public final class PrintStreamWithNewlineConfig extends PrintStream {
  private final String newline;

  private PrintStreamWithNewlineConfig(OutputStream out, String newline) {
    super(out, false, StandardCharsets.UTF_8);
    this.newline = newline;
  }

  public static PrintStream wrapUsingUtf8(OutputStream out, String newline) {
    return new PrintStreamWithNewlineConfig(out, newline);
  }

  @Override
  public void println(Object x) {
    println(String.valueOf(x));
  }

  @Override
  public void println(String x) {
    synchronized (this) {
      print(x);
      print(newline);
    }
  }
}
