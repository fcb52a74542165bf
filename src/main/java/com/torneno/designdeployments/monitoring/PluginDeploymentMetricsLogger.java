/*
 * Gathers usage statistics about the enabled plugins and returns them as one PluginDeploymentStats
 * value. getDeploymentStats reads the enabled plugin list once, derives category counts and a
 * combined driver name string from it, and checks each plugin's version against a
 * plugin-key-to-version map built by getAppMarketPluginKeyToVersionMap. That map comes from two
 * XML documents fetched through DeployablePluginInfoProvider, keeping only components that
 * DeployPluginFunctions reports as supported on the running version. If fetching or parsing fails,
 * the map comes back empty or partly filled, and the version counts are computed against whatever
 * it holds.
 */
package com.torneno.designdeployments.monitoring;

import com.torneno.expr.server.scriptingfunctions.DeployPluginFunctions;
import com.torneno.features.FeatureToggleClient;
import com.torneno.plugins.ComparePluginVersionFunction;
import com.torneno.plugins.DeployablePluginInfoProvider;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.type.cdt.PluginInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginDeploymentMetricsLogger {
  private static final Logger LOG = Logger.getLogger(PluginDeploymentMetricsLogger.class);

  private final DeployablePluginInfoProvider deployablePluginInfoProvider;

  private final DesignDeploymentConfiguration designDeploymentConfiguration;

  private final PluginConfigurationService pluginConfigurationService;

  private final SuiteConfiguration suiteConfiguration;

  private final FeatureToggleClient featureToggleClient;

  public PluginDeploymentMetricsLogger(DeployablePluginInfoProvider deployablePluginInfoProvider, DesignDeploymentConfiguration designDeploymentConfiguration, PluginConfigurationService pluginConfigurationService, SuiteConfiguration suiteConfiguration, FeatureToggleClient featureToggleClient) {
    this.deployablePluginInfoProvider = deployablePluginInfoProvider;
    this.designDeploymentConfiguration = designDeploymentConfiguration;
    this.pluginConfigurationService = pluginConfigurationService;
    this.suiteConfiguration = suiteConfiguration;
    this.featureToggleClient = featureToggleClient;
  }

  public PluginDeploymentStats getDeploymentStats(){
   List<PluginInfo> enabledPlugins = pluginConfigurationService.getEnabledPluginsInfo();
   long numberOfPlugins = enabledPlugins.size();

   // The category counts overlap: a plugin with both connected systems and components adds one to
   // each count, so they need not sum to numberOfPlugins.
   long numberOfConnectedSystemPlugins = enabledPlugins.stream().filter(pluginInfo -> pluginInfo.getConnectedSystems().size() > 0).count();
   long numberOfComponentPlugins = enabledPlugins.stream().filter(pluginInfo -> pluginInfo.getComponents().size() > 0).count();
   // A plugin that has both functions and smart services still counts once here, because the two
   // checks are joined with OR inside one filter.
   long numberOfFunctionAndSmartServicePlugins = enabledPlugins.stream().filter(pluginInfo -> (pluginInfo.getFunctions().size() > 0 || pluginInfo.getSmartServices().size() > 0)).count();

   boolean pluginDeploymentsEnabled = designDeploymentConfiguration.shouldAllowPluginDeployments();

   // Driver names of all plugins are flattened into one comma-separated string, e.g. plugin A with
   // [x, y] and plugin B with [z] give "x, y, z". Plugins without drivers are filtered out so they
   // add no empty segments, and the result is "" when no plugin has a driver.
   String pluginDriverClassnames = enabledPlugins.stream().filter(pluginInfo -> pluginInfo.getDriverNames().size() > 0).map(pluginInfo -> String.join(", ", pluginInfo.getDriverNames())).collect(Collectors.joining(", "));

    // The counters are AtomicLong because the forEach lambda below cannot reassign captured local
    // variables; a plain long would not compile.
    AtomicLong numberOfUpdateAvailablePlugins = new AtomicLong();
    AtomicLong numberOfMissingFromAppMarketPlugins = new AtomicLong();
    // When the metadata fetch fails, this map is empty and every enabled plugin is counted as
    // missing from the app market.
    Map<String, String> appMarketPluginKeyToVersionMap =  getAppMarketPluginKeyToVersionMap();
    enabledPlugins.stream().forEach(plugin -> {
      String pluginVersion = plugin.getVersion();
      // An absent key defaults to "", so a plugin the market does not list, or lists with an empty
      // version, is counted as missing rather than compared.
      String appMarketPluginVersion = appMarketPluginKeyToVersionMap.getOrDefault(plugin.getKey(), "");
      // The two outcomes are exclusive, so a missing plugin is never also counted as having an
      // update; a plugin whose versions compare equal adds to neither counter.
      if ("".equals(appMarketPluginVersion)) {numberOfMissingFromAppMarketPlugins.getAndIncrement();}
      else if (!ComparePluginVersionFunction.arePluginVersionsEqual(appMarketPluginVersion, pluginVersion)) {numberOfUpdateAvailablePlugins.getAndIncrement();}
        }
    );

    // Arguments are positional and must follow the PluginDeploymentStats constructor order
    // exactly, since several adjacent parameters share the Long type.
    return new PluginDeploymentStats(numberOfPlugins, numberOfConnectedSystemPlugins, numberOfComponentPlugins, numberOfFunctionAndSmartServicePlugins, pluginDeploymentsEnabled, numberOfUpdateAvailablePlugins.get(), numberOfMissingFromAppMarketPlugins.get(), pluginDriverClassnames);
  }

  private Map<String, String> getAppMarketPluginKeyToVersionMap() {
    Map<String, String> map = new HashMap<>();

    try {

      // The false and true fetches each yield a DOM document. Their supported entries go into the
      // same map, and entries from the second overwrite the first for a shared plugin key.
      Document document = deployablePluginInfoProvider.getFromCloudUrl(false);
      NodeList componentList = document.getElementsByTagName("component");
      for (int i = 0; i < componentList.getLength(); i++) {

        Node component = componentList.item(i);
        // Entries that are not elements are logged and skipped, so the other components are still
        // read.
        if (component.getNodeType() == Node.ELEMENT_NODE) {

          Element element = (Element) component;
          // The "key" child is only used for the support check; the map itself is keyed by the
          // separate "pluginkey" child.
          String key = getString(element, "key");
          if (DeployPluginFunctions.isSupportedVersion(suiteConfiguration.getAppianVersionMetadata(),
                  element.getElementsByTagName("supportedon").item(0), key)) {
            // A later component with the same plugin key replaces the earlier version, so the last
            // supported entry wins.
            map.put(getString(element, "pluginkey"), getString(element, "version"));
          }
        } else {
          LOG.warn(
                  "XML contains invalid entry for component. Expected an ELEMENT_NODE (1), got node type: " + component.getNodeType());
        }
      }

      document = deployablePluginInfoProvider.getFromCloudUrl(true);
      componentList = document.getElementsByTagName("component");
      for (int i = 0; i < componentList.getLength(); i++) {

        Node component = componentList.item(i);
        if (component.getNodeType() == Node.ELEMENT_NODE) {

          Element element = (Element) component;
          String key = getString(element, "key");
          if (DeployPluginFunctions.isSupportedVersion(suiteConfiguration.getAppianVersionMetadata(),
                  element.getElementsByTagName("supportedon").item(0), key)) {
            map.put(getString(element, "pluginkey"), getString(element, "version"));
          }
        } else {
          LOG.warn(
                  "XML contains invalid entry for component. Expected an ELEMENT_NODE (1), got node type: " + component.getNodeType());
        }
      }

    } catch (InvalidStateException ise) {
      // Entries collected before this exception stay in the map and are still returned.
      LOG.debug("No conf.plugin.metadata-url specified in custom.properties");
    } catch (Exception e) {
      // Any other failure also ends parsing at that point, and the entries gathered so far are
      // returned instead of propagating the error.
      LOG.error("Failed to retrieve plugin metadata from the Appian app market", e);
    }
    return map;
  }

  /**
   * Returns the text of the first descendant with the given tag. If there is no such child,
   * item(0) yields null and the call throws; the caller's catch-all absorbs it, stopping the rest
   * of the parse.
   */
  private String getString(Element element, String key) {
    return element.getElementsByTagName(key).item(0).getTextContent();
  }
}
