/*
 * Checks two inputs of the reviewer mail: the requester shown when the source does not know the
 * requester's UUID, and how many new objects are counted as coming from design object packages.
 */
package com.torneno.designdeployments.actions.requested;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.designdeployments.actions.requested.DeploymentRequestedOnTargetEventAction.CountsForEmailProperties;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.features.FeatureToggleClient;
import com.torneno.host.TestEnvironment;
import com.torneno.security.auth.SpringSecurityContextHelper;

/** The mail that asks the reviewers of the receiving environment to review a deployment. */
class ReviewerMailTest {
  private final ApplicationContext context = TestEnvironment.source();

  @Test
  void requesterUnknownToTheSourceAndNewObjectsWithoutTheirAdminShare() throws Exception {
    TestEnvironment.startTarget();
    Deployment incoming = new Deployment.DeploymentBuilder().setName("reviewer mail").setType(Deployment.Type.INCOMING)
        .setRemoteEnvId(2L).setRequesterUuid("no-such-user").setVersionId(2).build();
    // getEmailProperties is called as admin on an unstored version-2 deployment; an unknown
    // requester yields N/A instead of a failure.
    Map<String,Object> mail = SpringSecurityContextHelper.runAsAdminWithException(
        () -> context.getBean(DeploymentRequestedOnTargetEventActionV2.class).getEmailProperties(incoming));
    assertEquals("N/A", mail.get(DeploymentRequestedOnTargetEventAction.EMAIL_REQUESTER));

    // Of 5 new objects, 2 come from admin packages, so 5 - 2 = 3 are counted as coming from design
    // object packages.
    JsonObject inspectResults = JsonParser.parseString("{\"numNew\": 5, \"numNewFromAdminPackages\": 2}").getAsJsonObject();
    assertEquals(3, new CountsForEmailProperties(context.getBean(FeatureToggleClient.class), inspectResults)
        .numNewFromDesignObjectPackages);
  }
}
