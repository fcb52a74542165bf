/*
 * Drives an external-system deployment to a failed portal step and checks what the FINISHED status
 * message then does. It stores the deployment with a successful REVIEWED event performed by the
 * admin, adds an available PORTAL_PUBLISHED event, and calls the portal action's failure handler
 * with that event. A FINISHED token on the status topic is then handed to the notifier, which must
 * answer SUCCESS while the stored deployment stays FAILED rather than completed.
 */
package com.torneno.designdeployments.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.torneno.designdeployments.actions.portal.DeploymentPortalEventActionV2;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender.MessageType;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.MessageObserver.UpdateStatus;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.host.TestEnvironment;
import com.torneno.security.auth.SpringSecurityContextHelper;

/** The end of the pipeline, on the source environment's context. */
class PortalStepFailureTest {
  private final ApplicationContext context = TestEnvironment.source();
  private final DeploymentService deployments = context.getBean(DeploymentService.class);

  /** A deployment whose source does not know the portal event (here an external system), failing to publish. */
  @Test
  void failedPortalStepStoresTheFinishedEventItReportsToTheSource() {
    Deployment d = new Deployment.DeploymentBuilder().setName("portal step").setType(Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM)
        .setRemoteEnvId(Deployment.EXTERNAL_SYSTEM_ID).setVersionId(2).build();
    DeploymentEvent portal = DeploymentEvent.availableEventBuilder(EventName.PORTAL_PUBLISHED, d).build();
    SpringSecurityContextHelper.runAsAdmin(() -> {
      deployments.createDeploymentAndEvent(d, DeploymentEvent.successEventBuilder(EventName.REVIEWED, d)
          .setEventPerformerUuid(SpringSecurityContextHelper.getCurrentUserUuid()).build());
      deployments.createDeploymentEvent(d, portal);
      context.getBean(DeploymentPortalEventActionV2.class).onFailure(d, portal, new IllegalStateException("publish"));
    });

    DeploymentMessageToken finished = new DeploymentMessageToken(d.getUuid(), d.getName(), EventName.FINISHED.name(), 2,
        DeploymentHandlerType.STATUS_HANDLER_ID);
    // The notifier runs as admin like the setup, and it must accept the FINISHED message even
    // though the portal step failed.
    assertEquals(UpdateStatus.SUCCESS, SpringSecurityContextHelper.runAsAdmin(() -> context.getBean(DeploymentNotifier.class)
        .processDeploymentMessage(finished, MessageType.DEPLOYMENT_STATUS_TOPIC_V1)));
    assertEquals(Deployment.Status.FAILED, deployments.get(d.getId()).getStatus());
  }
}
