/*
 * The AtomicIntegers keep increments made on the producer's threads from being lost; tests clear
 * both with resetCounters before sending and read them through the getters.
 */
package com.galvitor.streams.tests.producer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

// Test interceptor that counts onSend and onAcknowledgement calls.
// The counters are static so every instance, including ones the producer creates, shares them.
public class TestProducerInterceptor implements ProducerInterceptor<byte[],byte[]> {
  private static AtomicInteger onSendCount = new AtomicInteger(0);
  private static AtomicInteger onAckCount = new AtomicInteger(0);

  public void resetCounters() {
    onSendCount.set(0);
    onAckCount.set(0);
  }

  public int getOnSendCount() {
    return onSendCount.get();
  }

  public int getOnAckCount() {
    return onAckCount.get();
  }

  public void configure(Map<String, ?> configs) {
  }

  /**
   * Returns the record unchanged, so sends behave as they would without the interceptor.
   */
  public ProducerRecord<byte[], byte[]> onSend(ProducerRecord<byte[], byte[]> record) {
    onSendCount.getAndIncrement();
    return record;
  }

  /**
   * Counted whether or not exception is set, so a failed send also adds one.
   */
  public void onAcknowledgement(RecordMetadata metadata, Exception exception) {
    onAckCount.getAndIncrement();
  }

  public void close() {
  }
}
