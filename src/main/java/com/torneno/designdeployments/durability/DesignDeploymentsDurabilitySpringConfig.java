/*
 * Wires five deployment message flows into Spring: import, status, inspect (under the "external"
 * qualifier), export from manual, and export from the external API. Each flow gets a topic bean, a
 * sender bean that registers itself with the message agent, and a consumer bean that registers
 * with the Kafka topic manager while it is constructed. Import, status and inspect consumers use
 * the plain synchronous executor. Both export consumers use the pooled export executor. The
 * external API export flow also gets a controller that reads its queue backlog, and one monitoring
 * configuration bean feeds the thresholds of every consumer.
 */
package com.torneno.designdeployments.durability;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.appian.kafka.KafkaTopologyProvider;
import com.torneno.common.monitoring.MonitoringSharedSpringConfig;
import com.torneno.common.topology.AppianTopologySpringConfig;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.messaging.transit.DesignDeploymentsTransitSpringConfig;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianTopologySpringConfig.class,
    DesignDeploymentsObserverSpringConfig.class,
    DesignDeploymentsTransitSpringConfig.class,
    KafkaInAeSpringConfig.class,
    MonitoringSharedSpringConfig.class
})
public class DesignDeploymentsDurabilitySpringConfig {
    // Each shared tag marks exactly one topic bean. The external-export tag also marks one
    // consumer bean, so injection by type plus qualifier still finds a single match.
    private static final String MANUAL_ASYNC_EXPORT_TAG = "manual-export";
    private static final String EXTERNAL_EXPORT_TAG = "external-export";

    // There are five DeploymentKafkaTopic beans. This qualifier is how the import sender below
    // selects this topic among them.
    @Bean
    @Qualifier("import")
    public DeploymentKafkaTopic deploymentImportTopic(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        return new DeploymentKafkaTopic(DeploymentMessageSender.MessageType.DEPLOYMENT_IMPORT_TOPIC_V1, deploymentVersionedTransitMarshaller);
    }

    // Registering with the agent is a side effect of creating the bean, so the agent learns of
    // this sender as soon as Spring builds it. The same pattern repeats for every sender below.
    @Bean
    public DeploymentMessageSender deploymentImportMessageSender(@Qualifier("import") final DeploymentKafkaTopic deploymentImportTopic,
                                                                 final KafkaTopicManager kafkaTopicManager,
                                                                 final DeploymentMessageAgent deploymentMessageAgent) {
        final DeploymentMessageSender deploymentImportMessageSender = new DeploymentMessageSender(deploymentImportTopic, kafkaTopicManager);
        deploymentMessageAgent.registerMessageSender(deploymentImportMessageSender);
        return deploymentImportMessageSender;
    }

    // The consumer does not take the topic bean. Instead it builds its own new executor for the
    // same message type, and its constructor registers the queue consumer with the topic manager.
    // Creating this bean is therefore what registers consumption of the import topic.
    @Bean
    public DeploymentKafkaConsumer deploymentImportKafkaConsumer(final DeploymentMessageAgent deploymentMessageAgent,
                                                                 final KafkaTopicManager kafkaTopicManager,
                                                                 final DeploymentMonitoringConfiguration deploymentConfiguration) {
        final DeploymentMessageSender.MessageType messageType = DeploymentMessageSender.MessageType.DEPLOYMENT_IMPORT_TOPIC_V1;
        final DeploymentKafkaExecutor deploymentKafkaExecutor = new DeploymentKafkaExecutor(deploymentMessageAgent, messageType);
        return new DeploymentKafkaConsumer(deploymentKafkaExecutor, kafkaTopicManager, deploymentConfiguration);
    }

    // Topic for the status message type, selected by the status sender through its qualifier.
    @Bean
    @Qualifier("status")
    public DeploymentKafkaTopic deploymentStatusTopic(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        return new DeploymentKafkaTopic(DeploymentMessageSender.MessageType.DEPLOYMENT_STATUS_TOPIC_V1, deploymentVersionedTransitMarshaller);
    }

    @Bean
    public DeploymentMessageSender deploymentStatusMessageSender(@Qualifier("status") final DeploymentKafkaTopic deploymentStatusTopic,
                                                                 final KafkaTopicManager kafkaTopicManager,
                                                                 final DeploymentMessageAgent deploymentMessageAgent) {
        final DeploymentMessageSender deploymentStatusMessageSender = new DeploymentMessageSender(deploymentStatusTopic, kafkaTopicManager);
        deploymentMessageAgent.registerMessageSender(deploymentStatusMessageSender);
        return deploymentStatusMessageSender;
    }

    // Status messages are handled synchronously by the plain executor, as import messages are.
    @Bean
    public DeploymentKafkaConsumer deploymentStatusKafkaConsumer(final DeploymentMessageAgent deploymentMessageAgent,
                                                                 final KafkaTopicManager kafkaTopicManager,
                                                                 final DeploymentMonitoringConfiguration deploymentConfiguration) {
        final DeploymentMessageSender.MessageType messageType = DeploymentMessageSender.MessageType.DEPLOYMENT_STATUS_TOPIC_V1;
        final DeploymentKafkaExecutor deploymentKafkaExecutor = new DeploymentKafkaExecutor(deploymentMessageAgent, messageType);
        return new DeploymentKafkaConsumer(deploymentKafkaExecutor, kafkaTopicManager, deploymentConfiguration);
    }

    // The "external" qualifier here selects the inspect message type. The external API export type
    // uses the external-export tag instead.
    @Bean
    @Qualifier("external")
    public DeploymentKafkaTopic deploymentExternalTopic(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        return new DeploymentKafkaTopic(DeploymentMessageSender.MessageType.DEPLOYMENT_INSPECT_TOPIC_V1, deploymentVersionedTransitMarshaller);
    }

    @Bean
    public DeploymentMessageSender deploymentExternalMessageSender(@Qualifier("external") final DeploymentKafkaTopic deploymentExternalTopic,
                                                                   final KafkaTopicManager kafkaTopicManager,
                                                                   final DeploymentMessageAgent deploymentMessageAgent) {
        final DeploymentMessageSender deploymentExternalMessageSender = new DeploymentMessageSender(deploymentExternalTopic, kafkaTopicManager);
        deploymentMessageAgent.registerMessageSender(deploymentExternalMessageSender);
        return deploymentExternalMessageSender;
    }

    // The inspect consumer also uses the plain synchronous executor.
    @Bean
    public DeploymentKafkaConsumer deploymentExternalKafkaConsumer(final DeploymentMessageAgent deploymentMessageAgent,
                                                                   final KafkaTopicManager kafkaTopicManager,
                                                                   final DeploymentMonitoringConfiguration deploymentConfiguration) {
        final DeploymentMessageSender.MessageType messageType = DeploymentMessageSender.MessageType.DEPLOYMENT_INSPECT_TOPIC_V1;
        final DeploymentKafkaExecutor deploymentKafkaExecutor = new DeploymentKafkaExecutor(deploymentMessageAgent, messageType);
        return new DeploymentKafkaConsumer(deploymentKafkaExecutor, kafkaTopicManager, deploymentConfiguration);
    }

    // This consumer carries no qualifier, unlike the external API export consumer, because no bean
    // method in this class injects it. Its export executor starts with two core threads because of
    // its message type.
    @Bean
    public DeploymentKafkaConsumer deploymentManualExportKafkaConsumer(final DeploymentMessageAgent deploymentMessageAgent,
                                                                       final KafkaTopicManager kafkaTopicManager,
                                                                       final DeploymentMonitoringConfiguration deploymentConfiguration) {
        final DeploymentMessageSender.MessageType messageType = DeploymentMessageSender.MessageType.DEPLOYMENT_EXPORT_FROM_MANUAL_TOPIC_V1;
        final DeploymentKafkaExportExecutor deploymentKafkaExecutor = new DeploymentKafkaExportExecutor(deploymentMessageAgent, messageType);
        return new DeploymentKafkaConsumer(deploymentKafkaExecutor, kafkaTopicManager, deploymentConfiguration);
    }

    // Tagged so that the manual export sender below can select it among the five topic beans.
    @Bean
    @Qualifier(MANUAL_ASYNC_EXPORT_TAG)
    public DeploymentKafkaTopic deploymentManualExportTopic(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        return new DeploymentKafkaTopic(DeploymentMessageSender.MessageType.DEPLOYMENT_EXPORT_FROM_MANUAL_TOPIC_V1, deploymentVersionedTransitMarshaller);
    }

    @Bean
    public DeploymentMessageSender deploymentManualExportMessageSender(@Qualifier(MANUAL_ASYNC_EXPORT_TAG) final DeploymentKafkaTopic deploymentExportTopic,
                                                                       final KafkaTopicManager kafkaTopicManager,
                                                                       final DeploymentMessageAgent deploymentMessageAgent) {
        final DeploymentMessageSender deploymentManualExportMessageSender = new DeploymentMessageSender(deploymentExportTopic, kafkaTopicManager);
        deploymentMessageAgent.registerMessageSender(deploymentManualExportMessageSender);
        return deploymentManualExportMessageSender;
    }

    // Qualified so that the controller below receives this consumer rather than one of the other
    // four DeploymentKafkaConsumer beans. Its export executor starts with one core thread.
    @Bean
    @Qualifier(EXTERNAL_EXPORT_TAG)
    public DeploymentKafkaConsumer deploymentExternalExportKafkaConsumer(final DeploymentMessageAgent deploymentMessageAgent,
                                                                         final KafkaTopicManager kafkaTopicManager,
                                                                         final DeploymentMonitoringConfiguration deploymentConfiguration) {
        final DeploymentMessageSender.MessageType messageType = DeploymentMessageSender.MessageType.DEPLOYMENT_EXPORT_FROM_EXTERNAL_API_TOPIC_V1;
        final DeploymentKafkaExportExecutor deploymentKafkaExecutor = new DeploymentKafkaExportExecutor(deploymentMessageAgent, messageType);
        return new DeploymentKafkaConsumer(deploymentKafkaExecutor, kafkaTopicManager, deploymentConfiguration);
    }

    @Bean
    @Qualifier(EXTERNAL_EXPORT_TAG)
    public DeploymentKafkaTopic deploymentExternalExportTopic(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        return new DeploymentKafkaTopic(DeploymentMessageSender.MessageType.DEPLOYMENT_EXPORT_FROM_EXTERNAL_API_TOPIC_V1, deploymentVersionedTransitMarshaller);
    }

    @Bean
    public DeploymentMessageSender deploymentExternalExportMessageSender(@Qualifier(EXTERNAL_EXPORT_TAG) final DeploymentKafkaTopic deploymentExportTopic,
                                                                         final KafkaTopicManager kafkaTopicManager,
                                                                         final DeploymentMessageAgent deploymentMessageAgent) {
        final DeploymentMessageSender deploymentExternalExportMessageSender = new DeploymentMessageSender(deploymentExportTopic, kafkaTopicManager);
        deploymentMessageAgent.registerMessageSender(deploymentExternalExportMessageSender);
        return deploymentExternalExportMessageSender;
    }

    // The topic and the consumer must share the external-export tag and message type. The
    // controller reads the latest offset from the topic's partition 0 and the committed offset
    // under the consumer's group name, so a mismatch would compare unrelated counters.
    @Bean
    public ExternalLoadKafkaController externalLoadKafkaController(final KafkaTopologyProvider kafkaTopologyProvider,
                                                                   @Qualifier(EXTERNAL_EXPORT_TAG) final DeploymentKafkaTopic kafkaTopic,
                                                                   @Qualifier(EXTERNAL_EXPORT_TAG) final DeploymentKafkaConsumer kafkaConsumer) {
        return new ExternalLoadKafkaController(kafkaTopologyProvider.getKafkaTopology(), kafkaTopic, kafkaConsumer);
    }

    // A single instance is injected into every consumer bean, so all five consumers share the same
    // thresholds.
    @Bean
    public DeploymentMonitoringConfiguration deploymentMonitoringConfiguration() {
        return new DeploymentMonitoringConfiguration();
    }
}
