/*
 * Tells a connected environment which versions of the requested plugins are installed and enabled
 * here. The whole request runs in the security escalator's admin context. The message handler
 * reads the list of plugin keys, the enabled plugins are filtered to those keys and collected into
 * a key-to-version map, and the message handler writes that map back with the caller's environment
 * id. Requested keys with no enabled plugin are simply absent from the map. Only a failure while
 * writing the response is caught, logged and turned into HTTP 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PluginVersionMessageHandler;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.type.cdt.PluginInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginVersionConnEnvHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PluginVersionConnEnvHandler.class);
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.PLUGIN_VERSION_HANDLER_ID.getHandlerId()};
    private final PluginConfigurationService pluginConfigurationService;
    private final PluginVersionMessageHandler pluginVersionMessageHandler;
    private final SecurityEscalator securityEscalator;

    public PluginVersionConnEnvHandler(PluginConfigurationService pluginConfigurationService,
                                       PluginVersionMessageHandler pluginVersionMessageHandler,
                                       SecurityEscalator securityEscalator) {
        this.pluginConfigurationService = pluginConfigurationService;
        this.pluginVersionMessageHandler = pluginVersionMessageHandler;
        this.securityEscalator = securityEscalator;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.PLUGIN_VERSION_HANDLER_ID.getHandlerId();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return Arrays.copyOf(HANDLER_CAPABILITIES, HANDLER_CAPABILITIES.length);
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) {
        // Parsing, plugin lookup and the environment read all run inside this admin block, and
        // their exceptions are not caught by the inner try.
        securityEscalator.runAsAdmin(() -> {
                    List<String> keys = pluginVersionMessageHandler.processHttpRequest(request);

                    List<PluginInfo> pluginInfos = pluginConfigurationService.getEnabledPluginsInfo();
                    // For example, keys [a, c] with enabled plugins a at 1.0 and b at 2.0 give
                    // {a=1.0}. Collectors.toMap throws IllegalStateException on a repeated key and
                    // NullPointerException on a null version, both outside the try.
                    Map<String, String> pluginKeyVersionMap = pluginInfos.stream()
                            .filter(pluginInfo -> keys.contains(pluginInfo.getKey()))
                            .collect(Collectors.toMap(PluginInfo::getKey, PluginInfo::getVersion));

                    Long connectedEnvironmentId = authenticationContext.getConnectedEnvironment().getId();

                    try {
                        // The only step guarded by the try; the map and environment id are already
                        // computed when it runs.
                        pluginVersionMessageHandler.updateHttpResponse(response, pluginKeyVersionMap, connectedEnvironmentId);
                    } catch (Exception e) {
                        // Builds the log message, which needs the environment name, under admin
                        // again; the 500 status is set only after the message is logged.
                        securityEscalator.runAsAdmin(() -> {
                            LOG.error("Failed to retrieve plugin version information [" + pluginVersionMessageHandler.getHandlerId()
                                    + "] sent from the connected environment '" + authenticationContext.getConnectedEnvironment().getName()
                                    + "': " + e.getMessage(), e);
                            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        });
                    }
                }
        );
    }
}
