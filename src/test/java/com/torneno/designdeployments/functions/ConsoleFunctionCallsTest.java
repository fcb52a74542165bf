/*
 * Calls deployment functions through the source console as text commands and checks the printed
 * answers. Tests switch between users, and the after-each step logs the admin back in so the next
 * test starts as admin. Deployments that the functions need are stored directly through the
 * deployment service, run as admin.
 */
package com.torneno.designdeployments.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.host.Main;
import com.torneno.host.TestEnvironment;
import com.torneno.security.auth.SpringSecurityContextHelper;

/** Functions as a user calls them at the source environment's console (the target runs as the peer). */
class ConsoleFunctionCallsTest {
  private final ApplicationContext context = TestEnvironment.source();
  private final Main console = TestEnvironment.console();

  @AfterEach
  void loginAdmin() {
    console.execute("login admin");
  }

  @Test
  void manualInspectResultsBindByKeyword() {
    // The inspect id is bound by keyword, and an unknown id prints null.
    assertEquals("null", console.execute("dpl_ix_queryManualInspectResults(inspectId: \"none\")").trim());
  }

  @Test
  void pendingReviewCountsIncomingDeploymentsForReviewersOnly() {
    Deployment d = new Deployment.DeploymentBuilder().setName("waits").setType(Deployment.Type.INCOMING)
        .setRemoteEnvId(2L).setVersionId(2).build();
    DeploymentService deployments = context.getBean(DeploymentService.class);
    // The stored deployment gets an available REVIEWED event, which is what makes it pending
    // review.
    SpringSecurityContextHelper.runAsAdmin(() -> deployments.createDeploymentEvent(deployments.create(d),
        DeploymentEvent.availableEventBuilder(EventName.REVIEWED, d).build()));
    // Clearing the cache first keeps an answer cached by an earlier call from hiding the new
    // deployment.
    console.execute("dpl_clearDeploymentsPendingReviewCache()");
    console.execute("login rita.reviewer");
    // The same stored state answers true for the reviewer login and false for the designer login.
    assertEquals("true", console.execute("dpl_api_areDeploymentsPendingReview()").trim());
    console.execute("login dana.designer");
    assertEquals("false", console.execute("dpl_api_areDeploymentsPendingReview()").trim());
  }

  @Test
  void optionalArgumentsMayBeLeftOff() {
    assertEquals("[]", console.execute("dpl_app_getObjectTypeFilterChoices()").trim());
    // Trailing arguments given as null still bind, and the call answers a JSON failure rather than
    // a console error.
    assertTrue(console.execute("dpl_app_sendDesignDeploymentRequest(99, null, \"n\", \"d\", null, null, null, null)")
        .contains("\"success\": false"));
    Deployment original = new Deployment.DeploymentBuilder().setName("original").setType(Deployment.Type.OUTGOING)
        .setRemoteEnvId(99L).setVersionId(2).build();
    SpringSecurityContextHelper.runAsAdmin(() -> context.getBean(DeploymentService.class).create(original));
    // Reuse of a stored outgoing deployment is called with only four arguments, leaving the
    // optional ones off, and also answers success false.
    assertTrue(console.execute("dpl_app_sendDesignDeploymentReuse(99, \"" + original.getUuid() + "\", \"n\", \"d\")")
        .contains("\"success\": false"));
  }

  @Test
  void inspectOfAMissingPackageAnswersAnError() throws Exception {
    TestEnvironment.startTarget();
    // Package 999999 does not exist on the target, and the answer is a JSON failure instead of a
    // console error.
    String printed = console.execute("dpl_app_inspectConnectedEnvironment(2, 999999)");
    assertFalse(printed.startsWith("error:"), printed);
    assertTrue(printed.contains("\"success\": false"), printed);
  }
}
