// Host stand-in: the application designer's encoding of a uuid for use in a URL path.
package com.torneno.expr.server.fn.applicationdesigner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlEncodeUuid {
  private UrlEncodeUuid() {
  }

  /** The uuid URL-encoded (UTF-8), with spaces as %20. */
  public static String urlEncodeStandardUuid(String uuid) {
    return uuid == null ? null : URLEncoder.encode(uuid, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
