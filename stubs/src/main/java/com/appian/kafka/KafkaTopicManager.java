// Host stand-in: the platform's Kafka topic manager (producer and queue consumers over kafka-clients on the topology's brokers).
package com.appian.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

import com.appian.komodo.topology.AppianTopology;
import com.appian.komodo.util.kafka.KafkaUtils;

/**
 * Sends messages serialised by their topic's handler and runs every registered queue consumer on its own thread.
 * Consumers start delivering once the Spring context has refreshed; the handlers come from the
 * {@link RegisteredKafkaTopic} beans of that context (or {@link #registerTopic}).
 */
public class KafkaTopicManager implements ApplicationListener<ContextRefreshedEvent>, AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaTopicManager.class);

  private static final Duration POLL_TIMEOUT = Duration.ofMillis(500);
  private static final long SEND_TIMEOUT_SECONDS = 60;
  private static final int MAX_FAILED_ATTEMPTS = 3;
  private static final int MAX_EMPTY_ATTEMPTS = 20;
  private static final long RETRY_BACKOFF_MS = 1000;
  private static final long RECREATE_PAUSE_MS = 5000;
  private static final int MIN_MAX_POLL_INTERVAL_MS = 300_000;

  private static final KafkaMetricsCollector NO_METRICS = new KafkaMetricsCollector() {
    @Override
    public void incrementConsumerRecreation(String topicName) {
    }

    @Override
    public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
    }
  };

  private final String bootstrapServers;
  private final Map<String,RegisteredKafkaTopic<?>> topics = new ConcurrentHashMap<>();
  private final Set<String> existingTopics = ConcurrentHashMap.newKeySet();
  private final List<QueueConsumer<?>> consumers = Collections.synchronizedList(new ArrayList<>());
  private final AtomicBoolean started = new AtomicBoolean();
  private volatile boolean closed;
  private volatile ApplicationContext applicationContext;
  private KafkaProducer<byte[],byte[]> producer;
  private AdminClient adminClient;

  public KafkaTopicManager(AppianTopology topology) {
    this.bootstrapServers = KafkaUtils.getBootstrapServersWithDefaultRetry(topology);
  }

  public void registerTopic(RegisteredKafkaTopic<?> topic) {
    topics.put(topic.getTopicName(), topic);
  }

  /**
   * Registers a consumer of {@code topicName} in group {@code consumerGroup}; it gets its own thread, which starts
   * when the context has refreshed (at once if that has already happened).
   */
  public <T> void registerQueueConsumer(String topicName, String consumerName, int maxPolledRecords,
      LongSupplier countHighWaterMark, DoubleSupplier processingTimeHighWaterMarkMs, KafkaMetricsCollector metrics,
      KafkaConsumerProcessor<T> processor, String consumerGroup) {
    QueueConsumer<T> consumer = new QueueConsumer<>(topicName, consumerName, maxPolledRecords, countHighWaterMark,
        processingTimeHighWaterMarkMs, metrics, processor, consumerGroup);
    consumers.add(consumer);
    LOG.info("Registered Kafka consumer {} of topic {} (group {})", consumerName, topicName, consumerGroup);
    if (started.get() && !bootstrapServers.isEmpty()) {
      consumer.start();
    }
  }

  /** Serialises the message with the handler of the topic and produces it; returns once the broker has it. */
  @SuppressWarnings("unchecked")
  public void sendMessage(Object message, String topicName) throws Exception {
    KafkaMessageHandler<Object> handler = (KafkaMessageHandler<Object>) handlerOf(topicName);
    byte[] value;
    if (handler != null) {
      value = handler.toKafkaMessageValue(message);
    } else if (message instanceof byte[]) {
      value = (byte[]) message;
    } else {
      throw new IllegalStateException("No message handler is registered for the Kafka topic " + topicName);
    }
    ensureTopic(topicName);
    try {
      producer().send(new ProducerRecord<>(topicName, value)).get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
    LOG.debug("Sent a message of {} bytes to the Kafka topic {}", value.length, topicName);
  }

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    if (applicationContext == null) {
      applicationContext = event.getApplicationContext();
    }
    if (!started.compareAndSet(false, true)) {
      return;
    }
    if (bootstrapServers.isEmpty()) {
      LOG.warn("No Kafka broker is configured (kafka.bootstrap): the Kafka consumers do not run");
      return;
    }
    collectTopics();
    List<QueueConsumer<?>> toStart;
    synchronized (consumers) {
      toStart = new ArrayList<>(consumers);
    }
    LOG.info("Starting {} Kafka consumers on {}", toStart.size(), bootstrapServers);
    toStart.forEach(QueueConsumer::start);
  }

  @Override
  public void close() {
    closed = true;
    List<QueueConsumer<?>> toStop;
    synchronized (consumers) {
      toStop = new ArrayList<>(consumers);
    }
    toStop.forEach(QueueConsumer::stop);
    synchronized (this) {
      if (producer != null) {
        producer.close(Duration.ofSeconds(5));
        producer = null;
      }
      if (adminClient != null) {
        adminClient.close(Duration.ofSeconds(5));
        adminClient = null;
      }
    }
  }

  @SuppressWarnings({"rawtypes"})
  private void collectTopics() {
    ApplicationContext context = applicationContext;
    if (context != null) {
      for (RegisteredKafkaTopic topic : context.getBeansOfType(RegisteredKafkaTopic.class).values()) {
        topics.putIfAbsent(topic.getTopicName(), topic);
      }
    }
  }

  private KafkaMessageHandler<?> handlerOf(String topicName) {
    RegisteredKafkaTopic<?> topic = topics.get(topicName);
    if (topic == null) {
      collectTopics();
      topic = topics.get(topicName);
    }
    return topic == null ? null : topic.getMessageHandler();
  }

  private Properties baseProperties() {
    if (bootstrapServers.isEmpty()) {
      throw new IllegalStateException("No Kafka broker is configured (kafka.bootstrap)");
    }
    Properties p = new Properties();
    p.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    return p;
  }

  private synchronized KafkaProducer<byte[],byte[]> producer() {
    if (closed) {
      throw new IllegalStateException("The Kafka topic manager is closed");
    }
    if (producer == null) {
      Properties p = baseProperties();
      p.setProperty(ProducerConfig.ACKS_CONFIG, "all");
      p.setProperty(ProducerConfig.MAX_BLOCK_MS_CONFIG, "30000");
      producer = new KafkaProducer<>(p, new ByteArraySerializer(), new ByteArraySerializer());
    }
    return producer;
  }

  private synchronized AdminClient adminClient() {
    if (adminClient == null) {
      Properties p = baseProperties();
      p.setProperty(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, "30000");
      adminClient = AdminClient.create(p);
    }
    return adminClient;
  }

  /** Creates the topic (one partition) when the broker does not have it yet. */
  private void ensureTopic(String topicName) throws Exception {
    if (existingTopics.contains(topicName)) {
      return;
    }
    AdminClient admin = adminClient();
    if (!admin.listTopics().names().get(30, TimeUnit.SECONDS).contains(topicName)) {
      try {
        admin.createTopics(List.of(new NewTopic(topicName, 1, (short) 1))).all().get(30, TimeUnit.SECONDS);
        LOG.info("Created the Kafka topic {}", topicName);
      } catch (ExecutionException e) {
        if (!(e.getCause() instanceof TopicExistsException)) {
          throw e;
        }
      }
    }
    existingTopics.add(topicName);
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** One registered consumer: its own thread, its own KafkaConsumer, manual commits. */
  private final class QueueConsumer<T> implements Runnable {
    private final String topicName;
    private final String consumerName;
    private final int maxPolledRecords;
    private final LongSupplier countHighWaterMark;
    private final DoubleSupplier processingTimeHighWaterMarkMs;
    private final KafkaMetricsCollector metrics;
    private final KafkaConsumerProcessor<T> processor;
    private final String consumerGroup;
    private volatile boolean running;
    private volatile KafkaConsumer<byte[],byte[]> consumer;
    private Thread thread;

    QueueConsumer(String topicName, String consumerName, int maxPolledRecords, LongSupplier countHighWaterMark,
        DoubleSupplier processingTimeHighWaterMarkMs, KafkaMetricsCollector metrics, KafkaConsumerProcessor<T> processor,
        String consumerGroup) {
      this.topicName = topicName;
      this.consumerName = consumerName;
      this.maxPolledRecords = Math.max(1, maxPolledRecords);
      this.countHighWaterMark = countHighWaterMark;
      this.processingTimeHighWaterMarkMs = processingTimeHighWaterMarkMs;
      this.metrics = metrics != null ? metrics : NO_METRICS;
      this.processor = processor;
      this.consumerGroup = consumerGroup;
    }

    synchronized void start() {
      if (thread != null || closed) {
        return;
      }
      running = true;
      thread = new Thread(this, "kafka-consumer-" + consumerName);
      thread.setDaemon(true);
      thread.start();
    }

    void stop() {
      running = false;
      KafkaConsumer<byte[],byte[]> c = consumer;
      if (c != null) {
        c.wakeup();
      }
      Thread t;
      synchronized (this) {
        t = thread;
      }
      if (t != null && t != Thread.currentThread()) {
        try {
          t.join(10_000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }

    @Override
    public void run() {
      while (running) {
        try {
          consume();
        } catch (WakeupException e) {
          // stop() was called
        } catch (Exception e) {
          LOG.error("Kafka consumer {} of topic {} failed; it is recreated in {} ms", consumerName, topicName,
              RECREATE_PAUSE_MS, e);
          sleep(RECREATE_PAUSE_MS);
        }
      }
      LOG.info("Kafka consumer {} of topic {} stopped", consumerName, topicName);
    }

    @SuppressWarnings("unchecked")
    private void consume() throws Exception {
      KafkaMessageHandler<T> handler = (KafkaMessageHandler<T>) handlerOf(topicName);
      if (handler == null) {
        throw new IllegalStateException("No message handler is registered for the Kafka topic " + topicName);
      }
      ensureTopic(topicName);
      Properties p = baseProperties();
      p.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup);
      p.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, consumerName);
      p.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
      p.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
      p.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, String.valueOf(maxPolledRecords));
      // Processing runs on this thread, so the group must tolerate a batch as long as the processing high-water mark.
      long maxPollInterval = Math.max(MIN_MAX_POLL_INTERVAL_MS, (long) (2 * processingTimeHighWaterMarkMs.getAsDouble()));
      p.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, String.valueOf(Math.min(maxPollInterval, Integer.MAX_VALUE)));
      try (KafkaConsumer<byte[],byte[]> c = new KafkaConsumer<>(p, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
        consumer = c;
        metrics.incrementConsumerRecreation(topicName);
        c.subscribe(List.of(topicName));
        while (running) {
          ConsumerRecords<byte[],byte[]> records = c.poll(POLL_TIMEOUT);
          if (records.isEmpty()) {
            continue;
          }
          for (TopicPartition partition : records.partitions()) {
            List<ConsumerRecord<byte[],byte[]>> batch = records.records(partition);
            recordQueueSize(c, partition, batch.size());
            deliver(c, partition, batch, handler);
          }
        }
      } finally {
        consumer = null;
      }
    }

    private void recordQueueSize(KafkaConsumer<byte[],byte[]> c, TopicPartition partition, int polled) {
      OptionalLong lag = c.currentLag(partition);
      if (lag.isPresent()) {
        long queued = lag.getAsLong() + polled;
        metrics.recordNumberInQueueMetric(queued, topicName);
        if (queued > countHighWaterMark.getAsLong()) {
          LOG.warn("Kafka topic {}: {} messages are queued for {}", topicName, queued, consumerGroup);
        }
      }
    }

    /** Hands the records over in order until all are processed or dead-lettered, committing as it goes. */
    private void deliver(KafkaConsumer<byte[],byte[]> c, TopicPartition partition,
        List<ConsumerRecord<byte[],byte[]>> records, KafkaMessageHandler<T> handler) {
      List<T> items = new ArrayList<>();
      List<Long> offsets = new ArrayList<>();
      for (ConsumerRecord<byte[],byte[]> record : records) {
        try {
          items.add(handler.fromKafkaMessageValue(record.value()));
          offsets.add(record.offset());
        } catch (Exception e) {
          LOG.error("Kafka topic {}: the message at offset {} cannot be read and is skipped", topicName,
              record.offset(), e);
        }
      }
      long lastOffset = records.get(records.size() - 1).offset();
      int failed = 0;
      int empty = 0;
      while (!items.isEmpty() && running) {
        int done;
        long start = System.currentTimeMillis();
        try {
          done = processor.processMessages(new ArrayList<>(items));
        } catch (RuntimeException e) {
          LOG.error("Kafka consumer {} failed to process {} messages of topic {}", consumerName, items.size(),
              topicName, e);
          done = -1;
        }
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed > processingTimeHighWaterMarkMs.getAsDouble()) {
          LOG.warn("Kafka consumer {} took {} ms to process {} messages of topic {}", consumerName, elapsed,
              items.size(), topicName);
        }
        if (done > 0) {
          done = Math.min(done, items.size());
          commit(c, partition, offsets.get(done - 1) + 1);
          items.subList(0, done).clear();
          offsets.subList(0, done).clear();
          failed = 0;
          empty = 0;
          continue;
        }
        if (done < 0) {
          failed++;
        } else {
          empty++;
        }
        if (failed >= MAX_FAILED_ATTEMPTS || empty >= MAX_EMPTY_ATTEMPTS) {
          LOG.warn("Kafka consumer {} gives up {} messages of topic {}", consumerName, items.size(), topicName);
          try {
            processor.onDeadLetteringDataItems(new ArrayList<>(items));
          } catch (RuntimeException e) {
            LOG.error("Kafka consumer {}: dead-lettering failed", consumerName, e);
          }
          items.clear();
          offsets.clear();
        } else {
          sleep(RETRY_BACKOFF_MS * Math.min(5, failed + empty));
        }
      }
      if (items.isEmpty()) {
        // Everything handed over is done or dead-lettered; unreadable records are skipped too.
        commit(c, partition, lastOffset + 1);
      }
      // Otherwise the consumer is stopping: the uncommitted rest is delivered again on the next start.
    }

    private void commit(KafkaConsumer<byte[],byte[]> c, TopicPartition partition, long nextOffset) {
      c.commitSync(Map.of(partition, new OffsetAndMetadata(nextOffset)));
    }
  }
}
