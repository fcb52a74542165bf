/*
 * Measures the backlog of one Kafka topic partition for one consumer group. The constructor fixes
 * the broker address and partition 0 of the topic. Each call of getUndeliveredMessageCount opens a
 * short-lived admin client and compares the partition's latest offset with the group's committed
 * offset.
 */
package com.torneno.designdeployments.durability;

import com.appian.komodo.topology.AppianTopology;
import com.appian.komodo.util.kafka.KafkaUtils;

import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

public class ExternalLoadKafkaController {
    private static final Logger LOG = Logger.getLogger(ExternalLoadKafkaController.class);

    private final Properties kafkaProperties = new Properties();
    private final TopicPartition topicPartition;
    private final DeploymentKafkaConsumer kafkaConsumer;

    public ExternalLoadKafkaController(final AppianTopology kafkaTopology,
                                       final DeploymentKafkaTopic deploymentKafkaTopic,
                                       final DeploymentKafkaConsumer kafkaConsumer) {
        String bootstrapServers = KafkaUtils.getBootstrapServersWithDefaultRetry(kafkaTopology);
        // An empty result falls back to the topology's broker list joined with commas, so brokers
        // "b1:9092" and "b2:9092" become "b1:9092,b2:9092".
        if (bootstrapServers.isEmpty()) {
            bootstrapServers = String.join(",", kafkaTopology.getKafkaBrokers());
        }
        kafkaProperties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        this.topicPartition = new TopicPartition(deploymentKafkaTopic.getTopicName(), 0);
        this.kafkaConsumer = kafkaConsumer;
    }

    public long getUndeliveredMessageCount() {
        // try-with-resources closes the client on every exit, including the returns of -1.
        try (AdminClient adminClient = AdminClient.create(kafkaProperties)) {
            final ListOffsetsResult offsetsResult = adminClient.listOffsets(
                    Collections.singletonMap(topicPartition, OffsetSpec.latest())
            );

            final OffsetAndMetadata topicOffset = adminClient.listConsumerGroupOffsets(kafkaConsumer.getGroupName())
                    .partitionsToOffsetAndMetadata()
                    .get().get(topicPartition);
            // A value of -1 marks an unknown backlog, here because the group has no committed
            // offset for the partition. Callers must not read it as a count.
            if (topicOffset == null) {
                return -1;
            }

            final long committedOffset = topicOffset.offset();
            final long latestOffset = offsetsResult.partitionResult(topicPartition).get().offset();
            // The backlog is the gap between the two offsets; for example, latest 120 and
            // committed 115 give 5 messages the group has not yet committed.
            return latestOffset - committedOffset;
        } catch (final Exception error) {
            // Any failure, such as a broker error surfacing through a future's get, is logged and
            // also yields -1.
            LOG.error("Cannot obtain the information about how messages are queued in the Kafka Topic '" +
                    topicPartition.toString() + "': " + error.getMessage(), error);
            return -1;
        }
    }
}
