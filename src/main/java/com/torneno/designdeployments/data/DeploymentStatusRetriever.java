package com.torneno.designdeployments.data;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.DeploymentUuidToStatusMessageHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentStatusRetriever {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentStatusRetriever.class);

    private final ConnectedEnvironmentsService connectedEnvironmentsService;
    private final DeploymentUuidToStatusMessageHandler statusMessageHandler;

    public DeploymentStatusRetriever(
                ConnectedEnvironmentsService connectedEnvironmentsService,
                DeploymentUuidToStatusMessageHandler deploymentUuidToStatusMessageHandler
    ) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.statusMessageHandler = deploymentUuidToStatusMessageHandler;
    }

    /**
     * Returns uuid to status only for non-terminal deployments whose status could be fetched;
     * terminal or unresolved deployments are absent from the map.
     */
    public Map<String, Deployment.Status> getResults(List<DeploymentHistoryView> deployments) {
        Map<Long, List<String>> connEnvToDeploymentUuidMap = getConnEnvToDeploymentUuidMap(deployments);

        return getResults(connEnvToDeploymentUuidMap);
    }

    /*
     * Separate out deployments by ConnectedEnvironment id. Deployments to the same
     * ConnectedEnv, whether it be Local or Remote, can have the statuses retrieved
     * with a single lookup query/messages. Deployments with terminal statuses are
     * filtered out so that new lookups are not performed for the ones that have
     * already found and set to a terminal status.
     */
    Map<Long, List<String>> getConnEnvToDeploymentUuidMap(List<DeploymentHistoryView> deployments) {
        Map<Long, List<String>> connEnvToDeploymentUuidMap = new HashMap<>();

        for (DeploymentHistoryView deployment : deployments) {
            // A null environment id is kept as its own group, since HashMap accepts null keys; it
            // then goes to the remote branch.
            Long remoteEnvId = deployment.getRemoteEnvId();
            String deploymentUuid = deployment.getUuid();
            if (!deployment.getStatus().isTerminal()) {
                connEnvToDeploymentUuidMap.computeIfAbsent(remoteEnvId, v -> new ArrayList<>()).add(deploymentUuid);
            }
        }

        return connEnvToDeploymentUuidMap;
    }

    /**
     * Each environment group is queried independently, so a failure in one leaves the others'
     * results intact and simply omits that group's uuids.
     */
    Map<String, Deployment.Status> getResults(Map<Long, List<String>> connEnvToDeploymentUuidMap) {
        if (connEnvToDeploymentUuidMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // getResultsFromRemote, below, from the caller context of getResults, populates
        // a bulk map of results, and returns the same to the overall caller of getResults
        Map<String, Deployment.Status> deploymentUuidToStatusMap = new HashMap<>();
        
        connEnvToDeploymentUuidMap.forEach((connEnvId, uuids) -> {
            Map<String, Deployment.Status> results = new HashMap<String, Deployment.Status>();

            try {
                // Local, admin-console and external-system deployments are never queried here and
                // contribute no entries.
                if (!Deployment.LOCAL_ENVIRONMENT_ID.equals(connEnvId)
                        && !Deployment.LOCAL_ENVIRONMENT_ADMIN_CONSOLE_ID.equals(connEnvId)
                        && !Deployment.EXTERNAL_SYSTEM_ID.equals(connEnvId)
                ) {
                    results = getResultsFromRemote(connEnvId, uuids);
                }
            } catch (Exception e) {
                LOG.error("Failed to retrieve deployment statuses from connected environment id: " + connEnvId, e);
            }
            
            // Runs after the catch, so a failed group adds the empty map rather than stopping the
            // loop; uuids are assumed unique across groups, otherwise a later group overwrites the
            // earlier status.
            deploymentUuidToStatusMap.putAll(results);
        });
        return deploymentUuidToStatusMap;
    }

    /*
     * Query the ConnectedEnv for a deployment-uuid-to-status.  Returns an empty
     * map when the status lookup feature is not enabled on that environment.
     * This routine is called for each remote "connected env group" of deployments
     * inside the overall set of deployments for which a new status was requested.
     */
    public Map<String, Deployment.Status> getResultsFromRemote(Long connEnvId, List<String> deploymentUuids) throws Exception {
        if (connectedEnvironmentsService.isFeatureEnabledOnEnvironment(connEnvId, DeploymentHandlerType.UUID_TO_STATUS_HANDLER_ID.getHandlerId())) {
            HttpEntity httpRequest = statusMessageHandler.createHttpRequest(deploymentUuids, connEnvId);
            HttpResponse httpResponse = connectedEnvironmentsService.makeFeatureRequest(connEnvId, DeploymentHandlerType.UUID_TO_STATUS_HANDLER_ID.getHandlerId(), httpRequest);
            List<Deployment.Status> statuses = statusMessageHandler.processHttpResponse(httpResponse);

            // prepare the results map containing uuid to status where the
            // list of status objects met up one-1 with the respective
            // list of uuids passed into this function.
            Map<String, Deployment.Status> results = new HashMap<>();
            // Assumes statuses is at least as long as deploymentUuids and in the same order; a
            // shorter list throws IndexOutOfBoundsException, which the caller logs as a failure
            // for the whole environment. A null status leaves that uuid out of the result.
            for (int i = 0;  i < deploymentUuids.size();  i++) {
                if (statuses.get(i) != null) {
                    results.put(deploymentUuids.get(i), statuses.get(i));
                }
            }

            return results;
        } else {
            return Collections.emptyMap();
        }
    }
}
