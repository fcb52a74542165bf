// Host stand-in: the platform's reader of the plug-in market listing (an XML document at a configured URL).
package com.torneno.plugins;

import com.torneno.host.Settings;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the listing from the URL (http, https or file) in the setting {@code plugin.metadata.url},
 * or, for the second listing, {@code plugin.metadata.url.secondary}.
 */
public class DeployablePluginInfoProvider {
  private static final int TIMEOUT_MS = 10_000;

  /** Fails with InvalidStateException when that listing's URL is not configured. */
  public Document getFromCloudUrl(boolean secondary)
      throws InvalidStateException, IOException, ParserConfigurationException, SAXException {
    String key = secondary ? "plugin.metadata.url.secondary" : "plugin.metadata.url";
    String url = Settings.get().value(key);
    if (url == null || url.isBlank()) {
      throw new InvalidStateException("No plug-in listing is configured (setting " + key + ")");
    }
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    URLConnection connection = new URL(url.trim()).openConnection();
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    try (InputStream in = connection.getInputStream()) {
      return builder.parse(in);
    }
  }
}
