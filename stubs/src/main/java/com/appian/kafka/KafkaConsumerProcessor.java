// Host stand-in: the platform's callback for a queue consumer registered with KafkaTopicManager.
package com.appian.kafka;

import java.util.List;

public interface KafkaConsumerProcessor<T> {
  /** Processes the polled messages in order and returns how many of the first ones are done (0: retry them). */
  int processMessages(List<T> messages);

  /** Called with the messages given up after repeated failures; they are committed afterwards. */
  void onDeadLetteringDataItems(List<T> messages);

  Class<T> getSupportedMessageType();
}
