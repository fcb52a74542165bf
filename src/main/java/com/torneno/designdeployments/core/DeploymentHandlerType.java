/*
 * Enumerates the handlers a deployment message can be routed to, each tied to the string id that
 * getHandlerId returns. Every constant carries a distinct id, so the string identifies exactly one
 * constant. No lookup from string back to constant is defined here. Most ids are plain camelCase
 * words, but some are not, such as "dod:inspect" with its colon, so ids must be compared exactly
 * as written.
 */
package com.torneno.designdeployments.core;

/**
 * Identifies the handler of a deployment message.
 * Please see {@link DeploymentMessageToken} for more information.
 *
 */
public enum DeploymentHandlerType {

    ARE_DEPLOYMENTS_TRUSTED_HANDLER_ID("deploymentAreDeploymentsTrusted"),
    REQUEST_HANDLER_ID("deploymentRequest"),
    STATUS_HANDLER_ID("deploymentStatus"),
    UPDATE_HANDLER_ID("deploymentUpdate"),
    UPDATE_WITH_CONTENT_HANDLER_ID("deploymentUpdateWithContent"),
    UUID_TO_DISPLAY_NAME_HANDLER_ID("deploymentUserUuidToDisplayName"),
    /**
     * The four inspect handlers differ only by id. The legacy and current async forms are separate
     * constants, so each id remains routable on its own.
     */
    INSPECT_HANDLER_ID("dodInspect"),
    LEGACY_ASYNC_INSPECT_HANDLER_ID("dodAsyncInspect"),
    ASYNC_INSPECT_HANDLER_ID("dodAsyncInspectMultipart"),
    LEGACY_INSPECT_HANDLER_ID("dod:inspect"),
    UUID_TO_USER_NAME_BATCH_HANDLER_ID("deploymentUuidToUsernameBatch"),
    UUID_TO_USER_NAME_HANDLER_ID("deploymentUuidToUsername"),
    UUID_TO_USER_EMAIL_HANDLER_ID("deploymentUuidToUserEmail"),
    UUID_TO_STATUS_HANDLER_ID("deploymentUuidToStatus"),
    ARE_DDLS_PERMITTED_HANDLER_ID("deploymentDdlsPermitted"),
    PLUGIN_VERSION_HANDLER_ID("deploymentPluginVersion"),
    /**
     * DeploymentMessageToken's four-argument constructor uses this as the default when no handler
     * is given.
     */
    NONE_HANDLER_ID("none"),
    ARE_PLUGINS_PERMITTED_HANDLER_ID("deploymentPluginsPermitted"),
    GET_AUDIT_INFO_HANDLER_ID("deploymentGetAuditInfo"),
    PUSH_ASYNC_INSPECT_RESULTS_HANDLER_ID("deploymentAsyncInspectResults"),
    GET_REMOTE_DESIGN_OBJECT_COMPARISON_STATUS("rdoComparisonStatus"),
    PORTALS_FETCH_HANDLER_ID("portalsMonitoringInformation"),
    PORTALS_ERROR_LOGS_HANDLER_ID("portalsErrorLogs"),
    PORTALS_ERROR_LOGS_DOWNLOAD_HANDLER_ID("portalsErrorLogsDownload");

    /**
     * The field is set once in the constructor and has no setter, so each constant's id is fixed.
     */
    private String handlerId;

    DeploymentHandlerType(String handlerId) {
        this.handlerId = handlerId;
    }

    public String getHandlerId() {
        return handlerId;
    }

}
