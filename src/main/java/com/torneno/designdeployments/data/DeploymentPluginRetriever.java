/*
 * Looks up plugin versions on a connected remote environment and stamps each plugin of a
 * deployment with the locally enabled version and a change status. getRemotePluginKeyVersionMap
 * checks that the plugin-version feature is enabled on the remote environment, has the message
 * handler build the request, sends it through the connected-environments service and parses the
 * reply into a key-to-version map. calculatePluginVersionAndStatusForDeployment uses only the
 * local enabled-plugin list and updates the deployment's plugins in place.
 */
package com.torneno.designdeployments.data;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PluginVersionMessageHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.ix.Haul;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.type.cdt.PluginInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentPluginRetriever {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentPluginRetriever.class);

    private final ConnectedEnvironmentsService ces;
    private final PluginVersionMessageHandler pluginVersionMessageHandler;
    private final PluginConfigurationService pluginService;

    public DeploymentPluginRetriever(
            ConnectedEnvironmentsService ces,
            PluginVersionMessageHandler pluginVersionMessageHandler,
            PluginConfigurationService pluginService) {
        this.ces = ces;
        this.pluginVersionMessageHandler = pluginVersionMessageHandler;
        this.pluginService = pluginService;
    }

    /**
     * Returns an empty map when the feature is off, when keys is empty, or when any step throws;
     * the exception is only logged as a warning, so callers cannot tell these cases apart. Because
     * the feature check runs first, an empty key list still costs one feature lookup.
     */
    public Map<String, String> getRemotePluginKeyVersionMap(Long remoteEnvId, List<String> keys) {
        try {
            if (ces.isFeatureEnabledOnEnvironment(remoteEnvId, DeploymentHandlerType.PLUGIN_VERSION_HANDLER_ID.getHandlerId()) && !keys.isEmpty()) {
                HttpEntity httpRequest = pluginVersionMessageHandler.createHttpRequest(keys, remoteEnvId);
                HttpResponse httpResponse = ces.makeFeatureRequest(
                        remoteEnvId,
                        DeploymentHandlerType.PLUGIN_VERSION_HANDLER_ID.getHandlerId(),
                        httpRequest);
                return pluginVersionMessageHandler.processHttpResponse(httpResponse);
            }
        } catch (Exception e) {
            String message = String.format("Failed to retrieve the targetVersion from the remote environment: %s", remoteEnvId);
            LOG.warn(message, e);
        }
        return Collections.emptyMap();
    }

    public void calculatePluginVersionAndStatusForDeployment(Deployment deployment) {
        Set<DeploymentPlugin> deploymentPlugins = deployment.getDeploymentPlugins();

        // Collectors.toMap throws IllegalStateException if two enabled plugins share a key and
        // NullPointerException if a version is null; neither is caught here.
        Map<String, String> localPluginToVersionMap = pluginService.getEnabledPluginsInfo().stream()
                .collect(Collectors.toMap(PluginInfo::getKey, PluginInfo::getVersion));

        for (DeploymentPlugin deploymentPlugin : deploymentPlugins) {
            // A plugin that is not enabled locally yields a null localVersion, which is passed to
            // calculateChangeStatus and stored as the target version.
            String localVersion = localPluginToVersionMap.get(deploymentPlugin.getKey());
            Haul.ImportChangeStatus changeStatus = DeploymentPluginPackager.calculateChangeStatus(
                    deploymentPlugin.getVersion(),
                    localVersion);

            // The objects in the deployment's own set are changed; nothing is saved here.
            deploymentPlugin.setTargetVersion(localVersion);
            deploymentPlugin.setChangeStatus(changeStatus);
        }
    }
}
