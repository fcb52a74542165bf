package com.torneno.designdeployments.durability;

/**
 * T is the raw Kafka value type and V is the domain type. Both directions may throw, and in the
 * listener a throw from fromKafkaMessageValue makes a record count as not processed.
 */
public interface KafkaMessageHandler<T, V> {
    /**
     * Take custom object and transform it to what will be inserted in {@link org.apache.kafka.clients.producer.ProducerRecord}
     *
     * @param message
     * @return Byte array that will eventually be transformed with {@link org.apache.kafka.common.serialization.Serializer}
     * @throws Exception any exception that occurs during transformation
     */
    T toKafkaMessageValue(V message) throws Exception;

    /**
     * Take Byte array from {@link org.apache.kafka.clients.consumer.ConsumerRecords} and transform it to custom object
     *
     * @param kafkaMessageValue
     * @return Custom object
     * @throws Exception any exception that occurs during transformation
     */
    V fromKafkaMessageValue(T kafkaMessageValue) throws Exception;

}
