/*
 * Publishes each deployment portal whose status marks it for publishing, and returns a container
 * that the synchronous handler polls until the publish settles. The handler sorts suppliers by
 * ascending priority order and runs this one for every matching portal. It drops null results, so
 * a null return means that portal gets no follow-up polling. Failures are recorded on the portal's
 * status and in the shared stats object, but the successful-publish count is never incremented
 * here.
 */
package com.torneno.designdeployments.portals;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.designer.GetBrandingMap;
import com.torneno.portaldesigner.functions.publish.PortalPublishingManager;
import com.torneno.portaldesigner.functions.publish.PublishObserver;
import com.torneno.portals.LogAndStatusHelper;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.security.user.service.UserService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Optional;

public class PortalPublishOperationSupplier implements PortalOperationContainerSupplier {

    private final PortalService portalService;
    private final UserService userService;
    private final PortalPublishingManager portalPublishingManager;
    private final GetBrandingMap getBrandingMap;
    private final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry;

    public PortalPublishOperationSupplier(PortalService portalService,
                                          UserService userService,
                                          PortalPublishingManager portalPublishingManager,
                                          GetBrandingMap getBrandingMap,
                                          PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {
        this.portalService = portalService;
        this.userService = userService;
        this.portalPublishingManager = portalPublishingManager;
        this.getBrandingMap = getBrandingMap;
        this.publishingErrorTransformerRegistry = publishingErrorTransformerRegistry;
    }

    @Override
    public long getPriorityOrder() {
        // Used as the sort key in the handler's ascending sort, so this supplier runs after any
        // supplier returning a smaller value and before any returning a larger one.
        return 2;
    }

    @Override
    public DeploymentPortalStatus getSupportedStatus() {
        return DeploymentPortalStatus.TO_BE_PUBLISHED;
    }

    @Override
    public PortalOperationContainer applyAction(PortalAdministrationService portalAdministrationService,
                                                DeploymentPortal deploymentPortal,
                                                LogAndStatusHelper logAndStatusHelper,
                                                PortalPublishingStats stats,
                                                Optional<String> productMetricsSourceKey,
                                                Optional<PublishObserver> publishObserver,
                                                String usernameForAuditLog) {
        PortalDto portalDto;
        ImmutableDictionary rawBrandingMap;
        // If any of the three caught exceptions is thrown while loading the portal, building its
        // DTO or fetching branding, this portal stops here. The failure is logged, the status
        // becomes PUBLISH_ERRORED with the UUID and message as arguments, the failed count rises
        // by one, and no container is returned.
        try {
            Portal portal = portalService.getByUuid(deploymentPortal.getPortalUuid());
            portalDto = getPortalDto(portal, userService, publishingErrorTransformerRegistry);
            rawBrandingMap = getBrandingMap.getBranding(portalDto);
        } catch (InsufficientPrivilegesException | ObjectNotFoundException | ScriptException e) {
            logAndStatusHelper.onFailure(PortalSynchronousPublishingHandler.FAILED_FINISH_KEY, e);
            logAndStatusHelper.logErrorAndSetStatusForError(e,
                    deploymentPortal, DeploymentPortalStatus.PUBLISH_ERRORED,
                    PortalSynchronousPublishingHandler.PORTAL_ACCESS_ERROR_KEY,
                    new Object[]{deploymentPortal.getPortalUuid(), e.getLocalizedMessage()});
            stats.countOfFailedPublish++;
            return null;
        }
        logAndStatusHelper.logMessageKey(Diagnostic.Level.INFO,
                PortalSynchronousPublishingHandler.PORTAL_START_PUBLISH_OR_UPDATE_KEY, portalDto.getName());
        ImmutableDictionary portalDeployStatuses = null;
        // With no branding map nothing is published, no status is set and no counter changes, and
        // the method falls through to return null.
        if (rawBrandingMap != null) {
            // The publish runs with PublishReason.IMPORT, the helper's locale, and the optional
            // metrics key and observer passed in by the handler, and its result value is cast to a
            // dictionary of status entries.
            portalDeployStatuses = (ImmutableDictionary)
                    portalPublishingManager.publishPortal(portalDto,
                            rawBrandingMap,
                            logAndStatusHelper.getLocale(),
                            productMetricsSourceKey,
                            false,
                            null,
                            publishObserver,
                            usernameForAuditLog,
                            null,
                            PublishReason.IMPORT)
                            .getValue();
            // True only when the isFailWhale entry exists and equals Value.TRUE; a missing key or
            // any other value leaves it false.
            boolean isFailWhaleStatus = portalDeployStatuses.containsKey("isFailWhale") &&
                    portalDeployStatuses.get("isFailWhale").equals(Value.TRUE);
            // For example, if wasRunSuccessful is false but isFailWhale is true, the success
            // branch still runs, so the URL is stored and a container is returned, while the
            // status is set to PUBLISHED_FAIL_WHALE.
            boolean successfulPublish = wasRunSuccessful(portalDeployStatuses) || isFailWhaleStatus;
            if (successfulPublish) {
                // Clean and fail-whale publishes both read the full URL and serverless webapp UUID
                // from the portalPublishInfo record, and the URL is stored on the deployment
                // portal before any status change.
                com.torneno.core.data.Record portalPublishResult =
                        (com.torneno.core.data.Record) portalDeployStatuses.get("portalPublishInfo").getValue();
                String fullUrl = portalPublishResult.get("lastFullUrl").toString();
                deploymentPortal.setFullUrl(fullUrl);
                String serverlessWebappUuid = portalPublishResult.get("serverlessWebappUuid").toString();
                if (isFailWhaleStatus) {
                    String errorMessage = (String) portalDeployStatuses.get("errorMessage").getValue();
                    logAndStatusHelper.logErrorAndSetStatus(deploymentPortal,
                            DeploymentPortalStatus.PUBLISHED_FAIL_WHALE,
                            PortalSynchronousPublishingHandler.PORTAL_PUBLISH_ERROR_KEY,
                            new Object[]{portalDto.getUuid(), portalDto.getName(), errorMessage});
                    stats.countOfFailWhalePublish++;
                }
                // The status logger is passed as a method reference so later completion steps
                // write messages through the same helper.
                return new PortalPublishOperationContainer(portalAdministrationService, deploymentPortal, portalDto.getName(),
                        serverlessWebappUuid, logAndStatusHelper::logMessageKey);
            } else {
                // A run that is neither successful nor fail-whale marks the portal PUBLISH_ERRORED
                // with the returned error message, adds one to the failed count, and ends in the
                // null return.
                String errorMessage = (String) portalDeployStatuses.get("errorMessage").getValue();
                logAndStatusHelper.logErrorAndSetStatus(deploymentPortal,
                        DeploymentPortalStatus.PUBLISH_ERRORED,
                        PortalSynchronousPublishingHandler.PORTAL_PUBLISH_ERROR_KEY,
                        new Object[]{portalDto.getUuid(), portalDto.getName(), errorMessage});
                stats.countOfFailedPublish++;
            }
        }
        return null;
    }


}
