package com.galvitor.streams.tests.producer;

import java.util.Map;
import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;

/**
 * Places records by their key: a key that starts with a digit goes to partition 1, any other key
 * to partition 0 ("abc" to 0, "123456789" to 1).
 */
public class KeyBasedPartitioner implements Partitioner {
  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes,
      Cluster cluster) {
    return keyBytes != null && keyBytes.length > 0 && Character.isDigit(keyBytes[0]) ? 1 : 0;
  }

  @Override
  public void close() {
  }
}
