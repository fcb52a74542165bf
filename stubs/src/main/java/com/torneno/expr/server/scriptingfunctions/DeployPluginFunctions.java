// Host stand-in: the platform's plug-in functions (whether a market listing supports this platform version).
package com.torneno.expr.server.scriptingfunctions;

import com.torneno.common.AppianVersion;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public final class DeployPluginFunctions {
  private static final Logger LOG = LoggerFactory.getLogger(DeployPluginFunctions.class);

  private DeployPluginFunctions() {
  }

  /**
   * Whether a listing's {@code <supportedon>} block names the platform version. The block holds
   * versions as child elements or as comma-separated text: {@code 24} (any 24.x), {@code 24.1}
   * (exactly 24.1), or {@code 23.3+} (23.3 and later). A missing block supports nothing.
   */
  public static boolean isSupportedVersion(AppianVersion platformVersion, Node supportedOn, String key) {
    if (supportedOn == null) {
      LOG.warn("The plug-in listing {} has no supportedon block", key);
      return false;
    }
    for (String entry : entries(supportedOn)) {
      try {
        if (matches(platformVersion, entry)) {
          return true;
        }
      } catch (IllegalArgumentException e) {
        LOG.warn("The plug-in listing {} names an unreadable version: {}", key, entry);
      }
    }
    return false;
  }

  private static List<String> entries(Node supportedOn) {
    List<String> entries = new ArrayList<>();
    boolean hasElements = false;
    for (Node child = supportedOn.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        hasElements = true;
        addEntries(entries, child.getTextContent());
      }
    }
    if (!hasElements) {
      addEntries(entries, supportedOn.getTextContent());
    }
    return entries;
  }

  private static void addEntries(List<String> entries, String text) {
    for (String entry : text.split("[,\\s]+")) {
      if (!entry.isEmpty()) {
        entries.add(entry);
      }
    }
  }

  private static boolean matches(AppianVersion platformVersion, String entry) {
    boolean andLater = entry.endsWith("+");
    String versionText = andLater ? entry.substring(0, entry.length() - 1) : entry;
    AppianVersion listed = AppianVersion.parseVersion(versionText);
    boolean minorGiven = versionText.contains(".");
    if (andLater) {
      return platformVersion.getMajor() > listed.getMajor()
          || (platformVersion.getMajor() == listed.getMajor() && platformVersion.getMinor() >= listed.getMinor());
    }
    return platformVersion.getMajor() == listed.getMajor()
        && (!minorGiven || platformVersion.getMinor() == listed.getMinor());
  }
}
