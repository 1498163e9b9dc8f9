package com.galvitor.streams.tests.producer;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Sends numMsgsPerPartition records to each partition of a topic through one producer, each with
 * the callback given. Every record carries the same key and value arrays of kvSize bytes (null
 * for kvSize 0). run() flushes before it returns, so every callback has fired by then, and closes
 * the producer when asked to; it does not wait on the callback's count.
 */
public class SendMessagesToProducer implements Runnable {
  private final KafkaProducer producer;
  private final ProducerMultiTest.CountCallback cb;
  private final String topic;
  private final int numParts;
  private final int numMsgsPerPartition;
  private final int kvSize;
  private final boolean shouldClose;

  public SendMessagesToProducer(KafkaProducer p, ProducerMultiTest.CountCallback cb, String topic,
      int numParts, int numMsgsPerPartition) {
    this(p, cb, topic, numParts, numMsgsPerPartition, 20);
  }

  public SendMessagesToProducer(KafkaProducer p, ProducerMultiTest.CountCallback cb, String topic,
      int numParts, int numMsgsPerPartition, int kvSize) {
    this(p, cb, topic, numParts, numMsgsPerPartition, kvSize, true);
  }

  public SendMessagesToProducer(KafkaProducer p, ProducerMultiTest.CountCallback cb, String topic,
      int numParts, int numMsgsPerPartition, int kvSize, boolean shouldClose) {
    this.producer = p;
    this.cb = cb;
    this.topic = topic;
    this.numParts = numParts;
    this.numMsgsPerPartition = numMsgsPerPartition;
    this.kvSize = kvSize;
    this.shouldClose = shouldClose;
  }

  /** The record to send; subclasses may set more of it. */
  protected ProducerRecord<byte[], byte[]> getProducerRecord(String topic, int partition, byte[] key,
      byte[] value) {
    return new ProducerRecord<byte[], byte[]>(topic, partition, key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    byte[] key = kvSize == 0 ? null : new byte[kvSize];
    byte[] value = kvSize == 0 ? null : new byte[kvSize];
    for (int i = 0; i < numMsgsPerPartition; i++) {
      for (int p = 0; p < numParts; p++) {
        producer.send(getProducerRecord(topic, p, key, value), cb);
      }
    }
    producer.flush();
    if (shouldClose) {
      producer.close();
    }
  }
}
