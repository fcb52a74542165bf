/*
 * Sends messages on the deployment topics through the broker and checks delivery and the limits on
 * external deployments. create stores a deployment from the external system, and send publishes a
 * token through the manager's sender for one topic. An Observer registered with the message agent
 * records messages of one deployment and, when asked, holds them. Holding messages ties up
 * consumer threads, so further messages stay undelivered and the controller's count can be driven
 * to the export limit, which await polls. Each test undoes what it adds: observers are removed and
 * created incoming deployments are completed, so the limits are free for later tests.
 */
package com.torneno.designdeployments.durability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.torneno.designdeployments.core.DeploymentMessageSender.MessageType;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.core.observer.MessageObserver;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.host.TestEnvironment;

/** The deployment topics on the broker and the limits of the external API. */
class DeploymentKafkaTest {
  private final ApplicationContext context = TestEnvironment.source();
  private final DeploymentManager manager = context.getBean(DeploymentManager.class);
  private final DeploymentService service = manager.getDeploymentService();

  private Deployment create(Deployment.Type type, Deployment.Status status) {
    String uuid = UUID.randomUUID().toString();
    // The UUID doubles as audit UUID and name suffix, keeping each deployment distinct.
    return service.create(new Deployment.DeploymentBuilder().setUuid(uuid).setAuditUuid(uuid).setName("K " + uuid).setType(type)
        .setDeploymentStatus(status).setRemoteEnvId(Deployment.EXTERNAL_SYSTEM_ID).setVersionId(2)
        .setCreatedTs(System.currentTimeMillis()).build());
  }

  private void send(MessageType type, Deployment d, String event) throws Exception {
    manager.getDeploymentMessageSender(type).sendDeploymentMessage(new DeploymentMessageToken(d.getUuid(), d.getName(), event, 2));
  }

  /** Records (and, until released, holds) the messages of one deployment; runs after the module's observers. */
  private static final class Observer implements MessageObserver {
    final String uuid;
    final MessageType type;
    /**
     * Completed by the first matching message; later completions have no effect on a future that
     * is already done.
     */
    final CompletableFuture<DeploymentMessageToken> first = new CompletableFuture<>();
    /**
     * Gains one permit per matching message, so a test can wait until a given number of deliveries
     * are inside the observer.
     */
    final Semaphore entered = new Semaphore(0);
    final CountDownLatch release;

    Observer(String uuid, MessageType type, boolean hold) {
      this.uuid = uuid;
      this.type = type;
      // A count of 0 lets await return at once, so a non-holding observer passes messages straight
      // through; a count of 1 holds each one until countDown.
      this.release = new CountDownLatch(hold ? 1 : 0);
    }

    @Override
    public UpdateStatus processDeploymentMessage(DeploymentMessageToken message, MessageType messageType) {
      // Messages of other deployments are skipped, so other traffic on the topic neither completes
      // the future nor adds permits.
      if (!uuid.equals(message.deploymentUuid)) {
        return UpdateStatus.SKIPPED;
      }
      first.complete(message);
      entered.release();
      try {
        // The timed wait caps a hold at 60 seconds; on timeout the message is still answered
        // SUCCESS.
        release.await(60, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the delivering thread can still see the interruption.
        Thread.currentThread().interrupt();
      }
      return UpdateStatus.SUCCESS;
    }

    @Override
    public Set<MessageType> getSupportedMessageTypes() {
      return Set.of(type);
    }

    @Override
    public DeliveryPriority getDeliveryPriority() {
      return DeliveryPriority.HIGH;
    }
  }

  /**
   * Polls up to 300 times at 200 ms, about 60 seconds, then asserts the last value seen, so a
   * timeout fails showing the actual count.
   */
  private static void await(LongSupplier value, long expected) throws InterruptedException {
    long seen = value.getAsLong();
    for (int i = 0; i < 300 && seen != expected; i++) {
      Thread.sleep(200);
      seen = value.getAsLong();
    }
    assertEquals(expected, seen);
  }

  @Test
  void messageSentOnADeploymentTopicReachesItsObserverThroughTheBroker() throws Exception {
    Deployment d = create(Deployment.Type.OUTGOING_MANUAL, Deployment.Status.COMPLETED);
    Observer observer = new Observer(d.getUuid(), MessageType.DEPLOYMENT_STATUS_TOPIC_V1, false);
    DeploymentMessageAgent agent = context.getBean(DeploymentMessageAgent.class);
    agent.addMessageObserver(observer);
    try {
      send(MessageType.DEPLOYMENT_STATUS_TOPIC_V1, d, "FINISHED");
      // The future completes only after the message has gone through the broker to the agent, and
      // the wait gives up after 60 seconds.
      DeploymentMessageToken received = observer.first.get(60, TimeUnit.SECONDS);
      assertEquals("FINISHED", received.deploymentEventName);
      assertEquals(d.getName(), received.deploymentName);
    } finally {
      agent.removeMessageObserver(observer);
    }
  }

  @Test
  void undeliveredExternalExportsAreCountedOnTheBrokerAndLimitNewExports() throws Exception {
    ExternalLoadKafkaController controller = context.getBean(ExternalLoadKafkaController.class);
    MessageType topic = MessageType.DEPLOYMENT_EXPORT_FROM_EXTERNAL_API_TOPIC_V1;
    // A message of an event the export pipeline does not run: the deployment fails, the message is delivered.
    Deployment d = create(Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM, Deployment.Status.IN_PROGRESS);
    send(topic, d, "REQUESTED");
    // Waiting for zero makes sure this first message is consumed before counting starts.
    await(controller::getUndeliveredMessageCount, 0);

    Observer observer = new Observer(d.getUuid(), topic, true);
    DeploymentMessageAgent agent = context.getBean(DeploymentMessageAgent.class);
    agent.addMessageObserver(observer);
    try {
      for (int i = 0; i < 5; i++) {
        send(topic, d, "REQUESTED");
      }
      // The five export threads are held; what comes next stays on the topic.
      assertTrue(observer.entered.tryAcquire(5, 60, TimeUnit.SECONDS));
      // With five consumers held, these 49 messages stay on the topic: 49 undelivered is still
      // under the limit, and the 50th sent next reaches it.
      for (int i = 0; i < 49; i++) {
        send(topic, d, "REQUESTED");
      }
      await(controller::getUndeliveredMessageCount, 49);
      assertFalse(manager.isLimitOfOutgoingExternalDeploymentsReached());
      send(topic, d, "REQUESTED");
      await(controller::getUndeliveredMessageCount, 50);
      assertTrue(manager.isLimitOfOutgoingExternalDeploymentsReached());
      TestEnvironment.console().execute("login admin");
      // With the limit reached, a new external export task is refused at the console rather than
      // accepted.
      assertTrue(TestEnvironment.console().execute("task EXTERNAL_EXPORT(\"\", [\"x\"])").startsWith("refused:"));
    } finally {
      // Releasing the latch frees the held threads even when an assertion failed, so the backlog
      // drains and the final wait can see zero.
      observer.release.countDown();
      agent.removeMessageObserver(observer);
    }
    await(controller::getUndeliveredMessageCount, 0);
  }

  @Test
  void moreThanTwentyActiveExternalDeploymentsRefuseAnother() {
    TestEnvironment.console().execute("login admin");
    List<Deployment> created = new ArrayList<>();
    try {
      // Fills up to 20 active deployments, counting any already present, so the check holds
      // whatever earlier tests left behind.
      while (service.getActiveExternalDeploymentsCount() < 20) {
        created.add(create(Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM, Deployment.Status.IN_PROGRESS));
      }
      assertFalse(manager.isLimitOfIncomingExternalDeploymentsReached());
      // A PENDING_REVIEW deployment counts as active too: 21 active reach the limit that 20 did
      // not.
      created.add(create(Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM, Deployment.Status.PENDING_REVIEW));
      assertTrue(manager.isLimitOfIncomingExternalDeploymentsReached());
      assertTrue(TestEnvironment.console().execute("task EXTERNAL_DEPLOYMENT(name: \"over\")").startsWith("refused:"));
    } finally {
      for (Deployment d : created) {
        // Completing every created deployment takes it out of the active count, so the limit is
        // free again afterward and for other tests.
        d.setStatus(Deployment.Status.COMPLETED);
        service.update(d);
      }
    }
    assertFalse(manager.isLimitOfIncomingExternalDeploymentsReached());
  }
}
