/*
 * Converts DeploymentAuditInfo to and from a six-element list tagged "DAI2" for GET_AUDIT_INFO
 * messages at version V2. The list holds the status, timestamp, details URL, audit UUID, UUID and
 * deployment type. On the way out, rep passes the type through the injected
 * DeploymentTypeSanitizerV2 and the status through DeploymentUserFriendlyStatusV2Handler before
 * building the list. The list can therefore carry values different from the object's own. On the
 * way in, fromRep needs only the first three elements and fills defaults for any missing trailing
 * ones. Both mappings are public statics so other code can reuse them.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class DeploymentAuditInfoV2Handler implements DeploymentVersionedHandler<DeploymentAuditInfo, List<?>> {

    private static final String DEPLOYMENT_AUDIT_INFO_V2_TAG = "DAI2";

    /**
     * The first three positions are required. The last three are optional on input, which is why
     * they come last.
     */
    private static final int STATUS_INDEX = 0;
    private static final int TIME_STAMP_INDEX = 1;
    private static final int URL_INDEX = 2;
    private static final int AUDIT_UUID_INDEX = 3;
    private static final int UUID_INDEX = 4;
    private static final int TYPE_INDEX = 5;

    /**
     * Written into both UUID fields when the incoming list is too short to carry them.
     */
    private static final String NOT_APPLICABLE = "N/A";

    private final DeploymentTypeSanitizerV2 deploymentTypeSanitizer;

    public DeploymentAuditInfoV2Handler(DeploymentTypeSanitizerV2 deploymentTypeSanitizer) {
        this.deploymentTypeSanitizer = deploymentTypeSanitizer;
    }

    @Override
    public String getTag() {
        return DEPLOYMENT_AUDIT_INFO_V2_TAG;
    }

    @Override
    public String tag(DeploymentAuditInfo o) {
        return DEPLOYMENT_AUDIT_INFO_V2_TAG;
    }

    @Override
    public Class<?> getHandledClass() {
        return DeploymentAuditInfo.class;
    }

    @Override
    public double getVersion() {
        return V2;
    }

    @Override
    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.GET_AUDIT_INFO);
    }

    @Override
    public DeploymentAuditInfo fromRep(final List<?> list) {
        return mapListToAuditInfo(list);
    }

    public static DeploymentAuditInfo mapListToAuditInfo(List<?> list) {
        DeploymentAuditInfo deploymentAuditInfo = new DeploymentAuditInfo();
        // Position 0 must be a Deployment.Status constant name, or valueOf throws
        // IllegalArgumentException.
        deploymentAuditInfo.setDeploymentStatus(Deployment.Status.valueOf((String) list.get(STATUS_INDEX)));
        deploymentAuditInfo.setTimeStamp((Long) list.get(TIME_STAMP_INDEX));
        deploymentAuditInfo.setDeploymentDetailsUrl((String) list.get(URL_INDEX));
        // Each size check fills defaults for missing trailing fields. Example: a four-element list
        // keeps its audit UUID, gets "N/A" as UUID and gets INCOMING as type. A three-element list
        // gets "N/A" for both UUIDs.
        if (list.size() > AUDIT_UUID_INDEX) {
            deploymentAuditInfo.setAuditUuid((String) list.get(AUDIT_UUID_INDEX));
        } else {
            deploymentAuditInfo.setAuditUuid(NOT_APPLICABLE);
        }
        if (list.size() > UUID_INDEX) {
            deploymentAuditInfo.setUuid((String) list.get(UUID_INDEX));
        } else {
            deploymentAuditInfo.setUuid(NOT_APPLICABLE);
        }
        if (list.size() > TYPE_INDEX) {
            deploymentAuditInfo.setDeploymentType(Deployment.Type.valueOf((String) list.get(TYPE_INDEX)));
        } else {
            deploymentAuditInfo.setDeploymentType(Deployment.Type.INCOMING);
        }
        return deploymentAuditInfo;
    }

    @Override
    public List<?> rep(final DeploymentAuditInfo deploymentAuditInfo) {
        // Whatever the sanitizer returns is written by name, so a null result would throw at
        // type.name().
        Deployment.Type type = deploymentTypeSanitizer.sanitizeType(deploymentAuditInfo.getDeploymentType());
        String status = DeploymentUserFriendlyStatusV2Handler.getV2SupportedDeploymentStatus(deploymentAuditInfo.getDeploymentStatus());
        return mapAuditInfoToList(deploymentAuditInfo, status, type.name());
    }

    /**
     * ImmutableList.of throws NullPointerException for any null argument, so the timestamp, URL,
     * both UUIDs, status and type must all be non-null.
     */
    public static List<Object> mapAuditInfoToList(DeploymentAuditInfo deploymentAuditInfo, String status, String deploymentType) {
        return ImmutableList.of(status,
            deploymentAuditInfo.getTimeStamp(),
            deploymentAuditInfo.getDeploymentDetailsUrl(),
            deploymentAuditInfo.getAuditUuid(),
            deploymentAuditInfo.getUuid(),
            deploymentType);
    }

}
