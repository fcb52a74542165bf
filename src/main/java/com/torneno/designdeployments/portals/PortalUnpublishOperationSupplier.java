/*
 * Starts the unpublish of one deployment portal in TO_BE_UNPUBLISHED status and hands back a
 * container that tracks it to completion. applyAction loads the portal, converts it to a
 * PortalDto, runs the unpublish reaction and inspects the returned dictionary. On success it
 * builds a PortalUnpublishOperationContainer polling the serverless webapp UUID taken from the
 * result. On any handled failure it logs, sets UNPUBLISH_ERRORED, counts the failure in the stats
 * and returns null instead of a container.
 */
package com.torneno.designdeployments.portals;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.publish.PublishObserver;
import com.torneno.portaldesigner.functions.publish.UnpublishPortalDesignObjectReaction;
import com.torneno.portals.LogAndStatusHelper;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.security.user.service.UserService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Optional;

public class PortalUnpublishOperationSupplier implements PortalOperationContainerSupplier {

  private final PortalService portalService;
  private final UserService userService;
  private final UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction;
  private final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry;

  public PortalUnpublishOperationSupplier(PortalService portalService, UserService userService,
                                          UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction,
                                          PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {
    this.portalService = portalService;
    this.userService = userService;
    this.unpublishPortalDesignObjectReaction = unpublishPortalDesignObjectReaction;
    this.publishingErrorTransformerRegistry = publishingErrorTransformerRegistry;
  }

  @Override
  public long getPriorityOrder() {
    // Fixed priority value reported for this supplier alongside its supported status.
    return 1L;
  }

  @Override
  public DeploymentPortalStatus getSupportedStatus() {
    return DeploymentPortalStatus.TO_BE_UNPUBLISHED;
  }

  @Override
  public PortalOperationContainer applyAction(PortalAdministrationService portalAdministrationService,
                                              DeploymentPortal deploymentPortal,
                                              LogAndStatusHelper logAndStatusHelper, PortalPublishingStats stats,
                                              Optional<String> productMetricsSourceKey, Optional<PublishObserver> publishObserver, String usernameForAuditLog
  ) {

    PortalDto portalDto;
    try {
      Portal portal = portalService.getByUuid(deploymentPortal.getPortalUuid());
      // Only privilege and not-found errors are handled here; any other exception from the lookup
      // or conversion propagates to the caller.
      portalDto = getPortalDto(portal, userService, publishingErrorTransformerRegistry);
    } catch(InsufficientPrivilegesException | ObjectNotFoundException e) {
      logAndStatusHelper.onFailure("deployAcrossEnvironments.log.autopublishOrUnpublish.error", e);
      // The portal is marked UNPUBLISH_ERRORED and a portal access error is logged with the portal
      // UUID and the exception message, in addition to the onFailure call above.
      logAndStatusHelper.logErrorAndSetStatusForError(e, deploymentPortal, DeploymentPortalStatus.UNPUBLISH_ERRORED,
              "deployAcrossEnvironments.log.autopublishOrUnpublish.portalAccessError",
              deploymentPortal.getPortalUuid(), e.getLocalizedMessage());
      stats.countOfFailedUnpublish++;
      // Null signals that there is nothing to poll; the failure has already been counted in stats.
      return null;
    }

    logAndStatusHelper.logMessageKey(Diagnostic.Level.INFO, "deployAcrossEnvironments.log.autopublishOrUnpublish.startUnpublishing", portalDto.getName());

    // The reaction's result value is cast to ImmutableDictionary; a result of another type would
    // throw ClassCastException, which is not caught here.
    ImmutableDictionary unpublishResult = (ImmutableDictionary) unpublishPortalDesignObjectReaction.unpublishPortal(
      portalDto,
      logAndStatusHelper.getLocale(),
      productMetricsSourceKey,
      usernameForAuditLog
    ).getValue();

    // wasRunSuccessful decides the branch from the result dictionary; the success branch expects a
    // portalPublishInfo record and the failure branch expects an errorMessage string.
    if (wasRunSuccessful(unpublishResult)) {
      Record portalPublishInfo = (Record)unpublishResult.get("portalPublishInfo").getValue();
      // This UUID is the identifier the container later passes to getPortal while polling, not the
      // portal UUID stored on deploymentPortal.
      String serverlessWebappUuid = portalPublishInfo.get("serverlessWebappUuid").toString();
      // The method reference adapts logAndStatusHelper to the PortalLogger the container uses for
      // its status and final messages.
      return new PortalUnpublishOperationContainer(portalAdministrationService, deploymentPortal, portalDto.getName(), serverlessWebappUuid, logAndStatusHelper::logMessageKey);
    } else {
      String errorMessage = (String) unpublishResult.get("errorMessage").getValue();
      // The error is logged with the portal's UUID, name and the message returned by the reaction,
      // and the portal is marked UNPUBLISH_ERRORED.
      logAndStatusHelper.logErrorAndSetStatus(deploymentPortal, DeploymentPortalStatus.UNPUBLISH_ERRORED,
        "deployAcrossEnvironments.log.autopublishOrUnpublish.unpublishError",
        portalDto.getUuid(), portalDto.getName(), errorMessage);
      // Counted here because no container is returned, so no final call will count this portal.
      stats.countOfFailedUnpublish++;
      return null;
    }
  }
}
