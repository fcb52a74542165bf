package com.torneno.designdeployments.durability;

import com.appian.komodo.topology.AppianTopology;
import com.appian.komodo.util.kafka.KafkaUtils;
import com.appian.komodo.util.kafka.SingleTopicPartitionConsumer;
import com.appian.komodo.util.kafka.TopicManager;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

public class KafkaConsumerFactory
{
	private static final int MAX_PARTITION_FETCH_BYTES = 1024 * 1024;

	// Maximum amount of time the server will block before answering the fetch request for change events if there isn't
	// sufficient data to immediately satisfy the requirement given by fetch.min.bytes.
	// default for this value is 500ms and if fetch.min.bytes is reached before 500ms then time buffer stops.
	private static final int FETCH_MAX_WAIT_MS = 500;

	private final String consumerGroup;
	private final int requestTimeout;
	private final AppianTopology appianTopology;
	private final TopicPartition topicPartition;
	private final TopicManager topicManager;
	private final int pollTimeoutMs;

	KafkaConsumerFactory(String consumerGroup, int requestTimeout, AppianTopology appianTopology, TopicPartition topicPartition, TopicManager topicManager, int pollTimeoutMs) {
		this.consumerGroup = consumerGroup;
		this.requestTimeout = requestTimeout;
		this.appianTopology = appianTopology;
		this.topicPartition = topicPartition;
		this.topicManager = topicManager;
		this.pollTimeoutMs = pollTimeoutMs;

	}

	Consumer<Void, byte[]> createKafkaConsumer() {

		// One record per poll keeps the work between polls to a single message.
		int pollRecords = 1;

		int maxPollInterval = requestTimeout;

		// Clamps the request timeout into a range before slack is added, so the final value lies
		// between 20000 and 290000 ms. Example: 3000 becomes 10000 then 20000; 400000 becomes
		// 280000 then 290000; 100000 becomes 110000.
		if (maxPollInterval > 280000) {
			// Maximum time to allow between poll in ms, otherwise Kafka kicks out the consumer thread for inactivity.
			// 300000ms = 5min is the default setting for max.poll.interval.ms
			// Capping max.poll.interval.ms at 4min and 40 sec to leave some buffer.
			maxPollInterval = 280000;
		} else if (maxPollInterval < 6000){
			// Poll intervals below 6 sec are raised to 10 sec
			maxPollInterval = 6000 + 4000;
		}

		// Adding 10 seconds of slack time
		maxPollInterval = maxPollInterval + 10000;

		// Setting other time configs to same
		int requestTimeoutToUse = maxPollInterval;

		Properties consumerProperties = new Properties();
		consumerProperties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaUtils.getBootstrapServersWithDefaultRetry(appianTopology));
		consumerProperties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup);
		// Offsets are committed explicitly, so the auto-commit interval below does not take
		// effect.
		consumerProperties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, String.valueOf(false)); // disable auto commit
		consumerProperties.setProperty(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, String.valueOf(pollTimeoutMs * 10));
		consumerProperties.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, String.valueOf(requestTimeoutToUse));
		consumerProperties.setProperty(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, String.valueOf(requestTimeoutToUse));
		// Poll interval, request timeout and session timeout all share the same clamped value.
		consumerProperties.setProperty(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, String.valueOf(requestTimeoutToUse));
		consumerProperties.setProperty(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, String.valueOf(MAX_PARTITION_FETCH_BYTES));
		consumerProperties.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, String.valueOf(FETCH_MAX_WAIT_MS));
		consumerProperties.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, String.valueOf(pollRecords)); // one record per poll
		consumerProperties.setProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
		// With "none", a group that has no committed offset gets an error instead of silently
		// starting at the earliest or latest record.
		consumerProperties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "none");

		// Keys are read as Void and values as raw bytes, matching the producer's serializers.
		Consumer<Void, byte[]> consumer = new KafkaConsumer<>(consumerProperties, VoidDeserializer.VOID_DESERIALIZER, VoidSerializer.BYTE_ARRAY_DESERIALIZER);

		return consumer;
	}

	/**
	 * Binds the given consumer to this factory's single topic partition.
	 */
	SingleTopicPartitionConsumer createSingleTopicPartitionConsumer(Consumer<Void, byte[]> consumer) {
		return SingleTopicPartitionConsumer.fromExistingTopicWithRebalance(topicPartition, consumer, topicManager);
	}


}
