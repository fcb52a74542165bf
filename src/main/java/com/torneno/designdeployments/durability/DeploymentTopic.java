/*
 * Publishes deployment message tokens to a Kafka topic and owns the consumer-side runner for that
 * topic. The constructor builds the producer settings and one KafkaDeploymentMessageHandler, which
 * it shares with the KafkaConsumerListenerRunner. Each send checks that the runner is running,
 * converts the token to bytes, publishes it with a short-lived producer and waits for the broker
 * acknowledgement.
 */
package com.torneno.designdeployments.durability;

import com.appian.komodo.topology.AppianTopology;
import com.appian.komodo.util.kafka.KafkaUtils;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point to send to and receive messages from a kafka topic.
 * 
 * Also manages the thread that listens for changes on the topic and routes them to the {@link KafkaDeploymentMessageHandler}
 *
 */
public abstract class DeploymentTopic implements DeploymentMessageSender
{
	private static final Logger log = LoggerFactory.getLogger(DeploymentTopic.class);
	/**
	 * Shared with the consumer runner; here it only turns outgoing tokens into Kafka message
	 * values.
	 */
	private final KafkaDeploymentMessageHandler dataConverter;
	private final String topicName;
	private final KafkaConsumerListenerRunner consumerListenerRunner;
	private final Properties produceProperties;
	private final MessageType messageType;

	protected DeploymentTopic(TopicManager topicManager,
			AppianTopology appianTopology,
			String topicName,
			String consumerGroup,
			MonitoringConfiguration monitoringConfiguration,
			DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
			DeploymentMessageAgent deploymentMessageSubject,
			int requestTimeout,
			MessageType messageType) {
		this.topicName = topicName;
		// Computed once here, so the bootstrap servers are resolved at construction rather than on
		// each send.
		this.produceProperties = createProducerProperties(appianTopology);
		this.dataConverter = new KafkaDeploymentMessageHandler(deploymentVersionedTransitMarshaller);
		this.messageType = messageType;
		// The topic name is passed twice, and the handler used for sending is the same instance
		// the consumer side gets.
		this.consumerListenerRunner = new KafkaConsumerListenerRunner(topicName,
				monitoringConfiguration,
				consumerGroup,
				appianTopology,
				topicManager,
				deploymentMessageSubject,
				topicName,
				requestTimeout,
				dataConverter,
				messageType);
	}

	String getTopicName()
	{
		return topicName;
	}

	@Override
	public MessageType getMessageType()
	{
		return messageType;
	}

	@Override
	public void sendDeploymentMessage(DeploymentMessageToken deploymentToken) throws Exception
	{
		sendDeploymentMessage(deploymentToken, getTopicName());
	}

	/**
	 * Sends to any named topic with this topic's running check and producer settings; the public
	 * overload passes this topic's own name.
	 */
	void sendDeploymentMessage(DeploymentMessageToken deploymentToken, String deploymentTopic) throws Exception
	{
		// Sends are refused until the consumer runner is running, so it must be started first; the
		// error carries the topic name.
		if (!consumerListenerRunner.isRunning())
		{
			throw new AppianRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR, topicName);
		}
		Thread currentThread = Thread.currentThread();
		ClassLoader originalClassLoader = currentThread.getContextClassLoader();
		KafkaProducer<Void, byte[]> kafkaProducer = null;
		try
		{
			currentThread.setContextClassLoader(null); // No context class loader while the producer is in use; restored in finally
			// A new producer for each message, closed in finally whether the send succeeds or
			// throws.
			kafkaProducer = new KafkaProducer<>(produceProperties);
			byte[] kafkaMessageValue = dataConverter.toKafkaMessageValue(deploymentToken);
			// No key is given, so the key is null and the producer's partitioner picks the
			// partition.
			ProducerRecord<Void, byte[]> kafkaRecord = new ProducerRecord<>(deploymentTopic, kafkaMessageValue);
			// get() blocks until the broker acknowledges; with acks=all that means all in-sync
			// replicas have the record, and a failed send throws from here.
			RecordMetadata metadata = kafkaProducer.send(kafkaRecord).get();
			log.debug(		"Kafka Record sent for {} to partition {} in topic {} with offset {}",
					deploymentToken,
					metadata.partition(),
					deploymentTopic,
					metadata.offset());
		}
		finally
		{
			currentThread.setContextClassLoader(originalClassLoader);
			// Stays null when the KafkaProducer constructor throws, leaving nothing to close.
			if (kafkaProducer != null)
			{
				kafkaProducer.close();
			}
		}
	}

	protected final Properties createProducerProperties(AppianTopology topology)
	{
		Properties producerProperties = new Properties();
		producerProperties.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaUtils.getBootstrapServersWithDefaultRetry(topology));
		producerProperties.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, VoidSerializer.class.getName());
		producerProperties.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
		producerProperties.setProperty(ProducerConfig.ACKS_CONFIG, "all");
		return producerProperties;
	}

	public KafkaConsumerListenerRunner getConsumerListenerRunner()
	{
		return consumerListenerRunner;
	}

}
