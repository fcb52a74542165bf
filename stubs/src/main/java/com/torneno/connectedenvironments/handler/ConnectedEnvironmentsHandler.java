// Host stand-in: the platform's extension point for a feature other environments call (POST /ce/<base path>).
package com.torneno.connectedenvironments.handler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;

public interface ConnectedEnvironmentsHandler {
  /** The feature id; requests to {@code /ce/<id>} reach this handler. */
  String getBasePath();

  boolean isEnabled();

  /** What callers read from {@code GET /ce} for this feature. */
  String[] getCapabilities();

  void handleRequest(HttpServletRequest request, HttpServletResponse response,
      ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException;
}
