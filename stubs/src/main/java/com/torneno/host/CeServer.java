// Host stand-in: the platform's web endpoint for connected environments (embedded Jetty on http.port: POST /ce/<id>, GET /ce).
package com.torneno.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import com.google.gson.Gson;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.security.auth.SpringSecurityContextHelper;

/**
 * Dispatches {@code POST /ce/<id>} to the {@link ConnectedEnvironmentsHandler} bean whose base path is that id (404
 * when there is none or it is disabled). The caller is the connected environment whose url is the request's
 * {@code X-Environment-Url} in this environment's own records (403 when unknown). The request reaches the handler
 * untouched; an exception escaping the handler gives 500. {@code GET /ce} answers a JSON map of every enabled
 * feature id to its capabilities, with the platform's own {@code dodCallSystemRule} feature. An environment plays a
 * peer of an older release with {@code ce.features.<id>}: {@code off} leaves that feature out, any other value is the
 * comma-separated list of capabilities it advertises instead of the handler's own.
 */
public final class CeServer {
  private static final Logger LOG = LoggerFactory.getLogger(CeServer.class);

  public static final String CALL_SYSTEM_RULE_FEATURE = "dodCallSystemRule";

  private Server server;

  /** Starts Jetty on 127.0.0.1:{@code http.port} with the handler beans of the context. */
  public synchronized void start(ApplicationContext context) throws Exception {
    if (server != null) {
      throw new IllegalStateException("The connected-environments server is already running");
    }
    Settings settings = Settings.get();
    Map<String,ConnectedEnvironmentsHandler> handlers = new TreeMap<>();
    for (Map.Entry<String,ConnectedEnvironmentsHandler> e : context.getBeansOfType(ConnectedEnvironmentsHandler.class)
        .entrySet()) {
      ConnectedEnvironmentsHandler previous = handlers.putIfAbsent(e.getValue().getBasePath(), e.getValue());
      if (previous != null) {
        LOG.warn("Two handlers have the base path {}; bean {} is not reachable", e.getValue().getBasePath(), e.getKey());
      }
    }
    Map<String,List<String>> advertised = new TreeMap<>();
    for (Map.Entry<String,String> e : settings.withPrefix("ce.features.").entrySet()) {
      if (e.getValue().trim().equals("off")) {
        handlers.remove(e.getKey());
      } else {
        advertised.put(e.getKey(), Arrays.asList(e.getValue().trim().split("\\s*,\\s*")));
      }
    }
    CeServlet servlet = new CeServlet(handlers, advertised, context.getBean(ConnectedEnvironmentsService.class),
        settings.value("version"));

    Server s = new Server();
    ServerConnector connector = new ServerConnector(s);
    connector.setHost("127.0.0.1");
    connector.setPort(settings.intValue("http.port", 8080));
    s.addConnector(connector);
    ServletContextHandler root = new ServletContextHandler();
    root.setContextPath("/");
    root.addServlet(new ServletHolder(servlet), "/ce/*");
    s.setHandler(root);
    s.start();
    server = s;
    LOG.info("Connected-environments server on http://127.0.0.1:{}/ce with {} handlers", getPort(), handlers.size());
  }

  /** The port Jetty listens on (-1 when stopped). */
  public synchronized int getPort() {
    return server == null ? -1 : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public synchronized void stop() throws Exception {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  private static final class CeServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final transient Map<String,ConnectedEnvironmentsHandler> handlers;
    private final transient Map<String,List<String>> advertised;
    private final transient ConnectedEnvironmentsService connectedEnvironmentsService;
    private final String version;

    CeServlet(Map<String,ConnectedEnvironmentsHandler> handlers, Map<String,List<String>> advertised,
        ConnectedEnvironmentsService connectedEnvironmentsService, String version) {
      this.handlers = handlers;
      this.advertised = advertised;
      this.connectedEnvironmentsService = connectedEnvironmentsService;
      this.version = version;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String path = request.getPathInfo();
      if (path != null && !path.equals("/")) {
        error(response, HttpServletResponse.SC_NOT_FOUND, "Not found: " + path);
        return;
      }
      Map<String,List<String>> features = new LinkedHashMap<>();
      for (ConnectedEnvironmentsHandler handler : handlers.values()) {
        if (handler.isEnabled()) {
          String[] capabilities = handler.getCapabilities();
          features.put(handler.getBasePath(), advertised.getOrDefault(handler.getBasePath(),
              capabilities == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(capabilities))));
        }
      }
      features.put(CALL_SYSTEM_RULE_FEATURE, List.of("appianVersion:" + version));
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/json");
      response.setCharacterEncoding(StandardCharsets.UTF_8.name());
      response.getWriter().write(new Gson().toJson(features));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String path = request.getPathInfo();
      String id = path == null || path.length() < 2 ? null : path.substring(1);
      ConnectedEnvironmentsHandler handler = id == null ? null : handlers.get(id);
      if (handler == null || !handler.isEnabled()) {
        LOG.warn("No enabled connected-environment handler {}", id);
        error(response, HttpServletResponse.SC_NOT_FOUND, "No enabled feature " + id);
        return;
      }
      String callerUrl = request.getHeader(ConnectedEnvironmentsService.ENVIRONMENT_URL_HEADER);
      ConnectedEnvironment caller = connectedEnvironmentsService.findByUrl(callerUrl);
      if (caller == null) {
        LOG.warn("Request to {} from an unknown environment {}", id, callerUrl);
        error(response, HttpServletResponse.SC_FORBIDDEN, "Unknown environment " + callerUrl);
        return;
      }
      ConnectedEnvironmentAuthenticationContext authenticationContext =
          new ConnectedEnvironmentAuthenticationContext(caller.toDto());
      LOG.info("Connected-environment request {} from {}", id, caller.getName());
      // The request runs for no user; handlers switch to the administrator where they need to.
      SpringSecurityContextHelper.setCurrentUsername(null);
      response.setStatus(HttpServletResponse.SC_OK);
      try {
        handler.handleRequest(request, response, authenticationContext);
      } catch (Exception e) {
        LOG.error("The connected-environment handler {} failed on a request from {}", id, caller.getName(), e);
        if (!response.isCommitted()) {
          response.reset();
          error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The feature " + id + " failed: " + e);
        }
      } finally {
        SpringSecurityContextHelper.setCurrentUsername(null);
      }
    }

    private static void error(HttpServletResponse response, int status, String message) throws IOException {
      response.setStatus(status);
      response.setContentType("text/plain");
      response.setCharacterEncoding(StandardCharsets.UTF_8.name());
      response.getWriter().write(message);
    }
  }
}
