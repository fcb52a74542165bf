// Host stand-in: the generated HTTP client's writer of a request body.
package com.torneno.codegen.http.client;

import java.io.IOException;
import java.io.OutputStream;

@FunctionalInterface
public interface RequestBodyWriter {
  void writeTo(OutputStream out) throws IOException;
}
