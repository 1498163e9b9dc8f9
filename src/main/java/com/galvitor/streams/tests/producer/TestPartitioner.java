package com.galvitor.streams.tests.producer;

import java.util.Map;
import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;

/**
 * Gives partition 1 to the first record, 2 to the second, and so on, whatever the record.
 */
public class TestPartitioner implements Partitioner {
  private int next = 1;

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public synchronized int partition(String topic, Object key, byte[] keyBytes, Object value,
      byte[] valueBytes, Cluster cluster) {
    return next++;
  }

  @Override
  public void close() {
  }
}
