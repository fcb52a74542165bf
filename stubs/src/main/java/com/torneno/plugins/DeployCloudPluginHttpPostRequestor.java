// Host stand-in: the platform's request to the cloud plug-in deployer (posts a plug-in jar).
package com.torneno.plugins;

import com.torneno.host.Settings;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Posts a jar (multipart part {@code plugin}) to the URL in the setting {@code plugin.cloud.deploy.url}. */
public class DeployCloudPluginHttpPostRequestor {
  private static final Logger LOG = LoggerFactory.getLogger(DeployCloudPluginHttpPostRequestor.class);

  /** Fails when no deployer is configured or it does not answer 2xx. */
  public void post(File jar, String filename) throws IOException {
    String url = Settings.get().value("plugin.cloud.deploy.url");
    if (url == null || url.isBlank()) {
      throw new IOException("No cloud plug-in deployer is configured (setting plugin.cloud.deploy.url)");
    }
    HttpPost post = new HttpPost(url.trim());
    post.setEntity(MultipartEntityBuilder.create()
        .addBinaryBody("plugin", jar, ContentType.APPLICATION_OCTET_STREAM, filename)
        .build());
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      HttpResponse response = client.execute(post);
      int status = response.getStatusLine().getStatusCode();
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
      if (status < 200 || status >= 300) {
        throw new IOException("The cloud plug-in deployer answered " + status + " for " + filename + ": " + body);
      }
      LOG.info("Posted plug-in {} to the cloud plug-in deployer {}", filename, url);
    }
  }
}
