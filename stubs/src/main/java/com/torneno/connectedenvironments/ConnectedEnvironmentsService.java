// Host stand-in: the platform's connected-environments service (environments from the settings, feature requests over HTTP).
package com.torneno.connectedenvironments;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.host.Settings;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

/**
 * The connected environments are the settings' {@code connected.<id>.name|url|canSendDirectDeployment}. A feature
 * request POSTs the entity to {@code <url>/ce/<feature id>} with header {@code X-Environment-Url} (this
 * environment's {@code env.url}, by which the receiver finds its own record of the caller); {@code GET <url>/ce}
 * lists the receiver's enabled features with their capabilities.
 */
public class ConnectedEnvironmentsService implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectedEnvironmentsService.class);

  public static final String CE_PATH = "/ce";
  public static final String ENVIRONMENT_URL_HEADER = "X-Environment-Url";

  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int DEFAULT_TIMEOUT_MS = 120_000;
  private static final int MAXIMUM_TIMEOUT_MS = 30 * 60_000;
  private static final Type FEATURES_TYPE = new TypeToken<Map<String,List<String>>>() { }.getType();

  private final Map<Long,ConnectedEnvironment> environments = new TreeMap<>();
  private final String localUrl;
  private final CloseableHttpClient httpClient;

  public ConnectedEnvironmentsService(Settings settings) {
    this.localUrl = settings.value("env.url");
    for (Map.Entry<String,String> e : settings.withPrefix("connected.").entrySet()) {
      String key = e.getKey();
      if (key.endsWith(".url")) {
        String id = key.substring(0, key.length() - ".url".length());
        if (!id.matches("\\d+")) {
          throw new IllegalStateException("The id of connected." + id + ".url is not a number");
        }
        environments.put(Long.valueOf(id), new ConnectedEnvironment(Long.valueOf(id),
            settings.value("connected." + id + ".name", id), e.getValue().trim(),
            settings.boolValue("connected." + id + ".canSendDirectDeployment", false)));
      }
    }
    this.httpClient = HttpClients.custom().disableAutomaticRetries().disableRedirectHandling()
        .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
        .setMaxConnPerRoute(20).setMaxConnTotal(50).build();
    LOG.info("Connected environments: {}", environments.values());
  }

  public ConnectedEnvironment getConnectedEnvironment(Long id) throws EnvironmentException {
    ConnectedEnvironment env = id == null ? null : environments.get(id);
    if (env == null) {
      throw new EnvironmentException("No connected environment with id " + id);
    }
    return env;
  }

  public List<ConnectedEnvironmentDto> getEnvironments() {
    List<ConnectedEnvironmentDto> out = new ArrayList<>();
    environments.values().forEach(env -> out.add(env.toDto()));
    return out;
  }

  /** True when a connected environment with this url is configured. */
  public boolean isEnvironmentEnabled(String url) {
    return findByUrl(url) != null;
  }

  /** This environment's record of the environment at {@code url}, or null. */
  public ConnectedEnvironment findByUrl(String url) {
    if (url == null) {
      return null;
    }
    String normalized = normalize(url);
    for (ConnectedEnvironment env : environments.values()) {
      if (normalize(env.getUrl()).equals(normalized)) {
        return env;
      }
    }
    return null;
  }

  /** The ids of the features the environment has enabled. */
  public List<String> getEnvironmentFeatures(Long envId) throws EnvironmentException {
    return new ArrayList<>(readFeatures(getConnectedEnvironment(envId)).keySet());
  }

  /** The capabilities of one feature of the environment; empty when it does not have the feature. */
  public List<String> getEnvironmentFeatureCapabilities(Long envId, String featureId) throws EnvironmentException {
    List<String> capabilities = readFeatures(getConnectedEnvironment(envId)).get(featureId);
    return capabilities == null ? new ArrayList<>() : new ArrayList<>(capabilities);
  }

  public boolean isFeatureEnabledOnEnvironment(Long envId, String featureId) throws EnvironmentException {
    return readFeatures(getConnectedEnvironment(envId)).containsKey(featureId);
  }

  public HttpResponse makeFeatureRequest(Long envId, String featureId, HttpEntity entity) throws EnvironmentException {
    return post(envId, featureId, entity, DEFAULT_TIMEOUT_MS);
  }

  public HttpResponse makeFeatureRequestWithCustomTimeout(Long envId, String featureId, HttpEntity entity, int timeoutMs)
      throws EnvironmentException {
    return post(envId, featureId, entity, timeoutMs);
  }

  public HttpResponse makeFeatureRequestWithMaximumTimeout(Long envId, String featureId, HttpEntity entity)
      throws EnvironmentException {
    return post(envId, featureId, entity, MAXIMUM_TIMEOUT_MS);
  }

  @Override
  public void close() throws IOException {
    httpClient.close();
  }

  private HttpResponse post(Long envId, String featureId, HttpEntity entity, int timeoutMs) throws EnvironmentException {
    ConnectedEnvironment env = getConnectedEnvironment(envId);
    HttpPost post = new HttpPost(uri(env, CE_PATH + "/" + featureId));
    post.setEntity(entity);
    LOG.debug("POST {} to {}", post.getURI(), env.getName());
    return execute(env, post, Math.min(timeoutMs, CONNECT_TIMEOUT_MS), timeoutMs);
  }

  private Map<String,List<String>> readFeatures(ConnectedEnvironment env) throws EnvironmentException {
    HttpResponse response = execute(env, new HttpGet(uri(env, CE_PATH)), CONNECT_TIMEOUT_MS, CONNECT_TIMEOUT_MS);
    int status = response.getStatusLine().getStatusCode();
    try {
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      if (status != 200) {
        throw new EnvironmentCommunicationException("The features of " + env.getName() + " are not available (HTTP "
            + status + "): " + body);
      }
      Map<String,List<String>> features = new Gson().fromJson(body, FEATURES_TYPE);
      if (features == null) {
        throw new EnvironmentCommunicationException("The features of " + env.getName() + " are empty");
      }
      return features;
    } catch (IOException | JsonParseException e) {
      throw new EnvironmentCommunicationException("The features of " + env.getName() + " cannot be read", e);
    }
  }

  /** Sends the request; the returned response holds its body in memory (readable after the connection is gone). */
  private HttpResponse execute(ConnectedEnvironment env, HttpRequestBase request, int connectTimeoutMs, int timeoutMs)
      throws EnvironmentException {
    request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeoutMs)
        .setConnectionRequestTimeout(connectTimeoutMs).setSocketTimeout(timeoutMs).build());
    if (localUrl != null) {
      request.setHeader(ENVIRONMENT_URL_HEADER, localUrl);
    }
    try (CloseableHttpResponse response = httpClient.execute(request)) {
      BasicHttpResponse copy = new BasicHttpResponse(response.getStatusLine());
      copy.setHeaders(response.getAllHeaders());
      if (response.getEntity() != null) {
        copy.setEntity(new BufferedHttpEntity(response.getEntity()));
      }
      return copy;
    } catch (InterruptedIOException e) {
      throw new EnvironmentTimeoutException("The request " + request.getURI() + " to " + env.getName()
          + " timed out", e);
    } catch (IOException e) {
      throw new EnvironmentCommunicationException("The request " + request.getURI() + " to " + env.getName()
          + " failed: " + e.getMessage(), e);
    }
  }

  private static URI uri(ConnectedEnvironment env, String path) throws EnvironmentException {
    try {
      return URI.create(normalize(env.getUrl()) + path);
    } catch (IllegalArgumentException e) {
      throw new EnvironmentCommunicationException("Invalid url of " + env.getName() + ": " + env.getUrl(), e);
    }
  }

  private static String normalize(String url) {
    String u = url.trim();
    while (u.endsWith("/")) {
      u = u.substring(0, u.length() - 1);
    }
    return u;
  }
}
