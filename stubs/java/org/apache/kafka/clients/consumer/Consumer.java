/*
 * Stand-in for the forked Kafka client's Consumer interface (see the README). It shadows the
 * interface of kafka-clients 2.1.1 with only the members that are called through it.
 */
package org.apache.kafka.clients.consumer;

import java.io.Closeable;

public interface Consumer<K, V> extends Closeable {
  ConsumerRecords<K, V> poll(long timeoutMs);

  @Override
  void close();
}
