/*
 * Stand-in for the forked Kafka client's KafkaConsumer (see the README). It shadows the class of
 * kafka-clients 2.1.1 and hands each call to the project's consumer, MarlinListener, which works
 * on the stream server; no bootstrap.servers is needed for stream topics ("/stream:topic").
 */
package org.apache.kafka.clients.consumer;

import com.galvitor.streams.impl.listener.MarlinListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Hands every call straight to one MarlinListener, built in the constructor from the properties
 * and any deserializers given, so the subscription, assignment, positions, pauses and commits all
 * live in that listener and this class keeps no state of its own. The varargs seek, pause and
 * resume overloads only wrap their arguments in a list. Unlike the Apache KafkaConsumer, which has
 * no such overload, listTopics can also take a stream.
 */
public class KafkaConsumer<K, V> implements Consumer<K, V> {
  private final MarlinListener<K, V> listener;

  public KafkaConsumer(Properties properties) {
    this(properties, null, null);
  }

  public KafkaConsumer(Properties properties, Deserializer<K> keyDeserializer, Deserializer<V> valueDeserializer) {
    this.listener = new MarlinListener<>(new ConsumerConfig(
        ConsumerConfig.addDeserializerToConfig(properties, keyDeserializer, valueDeserializer)),
        keyDeserializer, valueDeserializer);
  }

  public Set<TopicPartition> assignment() {
    return listener.assignment();
  }

  public Set<String> subscription() {
    return listener.subscription();
  }

  public void subscribe(Collection<String> topics) {
    listener.subscribe(topics, null);
  }

  public void subscribe(Collection<String> topics, ConsumerRebalanceListener callback) {
    listener.subscribe(topics, callback);
  }

  public void subscribe(Pattern pattern) {
    listener.subscribe(pattern, null);
  }

  public void subscribe(Pattern pattern, ConsumerRebalanceListener callback) {
    listener.subscribe(pattern, callback);
  }

  public void assign(Collection<TopicPartition> partitions) {
    listener.assign(partitions);
  }

  public void unsubscribe() {
    listener.unsubscribe();
  }

  @Override
  public ConsumerRecords<K, V> poll(long timeoutMs) {
    return listener.poll(timeoutMs);
  }

  public void commitSync() {
    listener.commitSync();
  }

  public void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets) {
    listener.commitSync(offsets);
  }

  public void commitAsync() {
    listener.commitAsync(null, null);
  }

  public void commitAsync(OffsetCommitCallback callback) {
    listener.commitAsync(null, callback);
  }

  public void commitAsync(Map<TopicPartition, OffsetAndMetadata> offsets, OffsetCommitCallback callback) {
    listener.commitAsync(offsets, callback);
  }

  public OffsetAndMetadata committed(TopicPartition partition) {
    return listener.committed(partition);
  }

  public long position(TopicPartition partition) {
    return listener.position(partition);
  }

  public void seek(TopicPartition partition, long offset) {
    listener.seek(partition, offset);
  }

  public void seekToBeginning(Collection<TopicPartition> partitions) {
    listener.seekToBeginning(partitions);
  }

  public void seekToBeginning(TopicPartition... partitions) {
    listener.seekToBeginning(Arrays.asList(partitions));
  }

  public void seekToEnd(Collection<TopicPartition> partitions) {
    listener.seekToEnd(partitions);
  }

  public void seekToEnd(TopicPartition... partitions) {
    listener.seekToEnd(Arrays.asList(partitions));
  }

  public void pause(Collection<TopicPartition> partitions) {
    listener.pause(partitions);
  }

  public void pause(TopicPartition... partitions) {
    listener.pause(Arrays.asList(partitions));
  }

  public void resume(Collection<TopicPartition> partitions) {
    listener.resume(partitions);
  }

  public void resume(TopicPartition... partitions) {
    listener.resume(Arrays.asList(partitions));
  }

  public Set<TopicPartition> paused() {
    return listener.paused();
  }

  public List<PartitionInfo> partitionsFor(String topic) {
    return listener.partitionsFor(topic);
  }

  public Map<String, List<PartitionInfo>> listTopics() {
    return listener.listTopics();
  }

  public Map<String, List<PartitionInfo>> listTopics(String stream) {
    return listener.listTopics(stream);
  }

  public Map<String, List<PartitionInfo>> listTopics(Pattern pattern) {
    return listener.listTopics(pattern);
  }

  public Map<TopicPartition, Long> beginningOffsets(Collection<TopicPartition> partitions) {
    return listener.beginningOffsets(partitions);
  }

  public Map<TopicPartition, Long> endOffsets(Collection<TopicPartition> partitions) {
    return listener.endOffsets(partitions);
  }

  public Map<TopicPartition, OffsetAndTimestamp> offsetsForTimes(Map<TopicPartition, Long> timestamps) {
    return listener.offsetsForTimes(timestamps);
  }

  public void wakeup() {
    listener.wakeup();
  }

  @Override
  public void close() {
    listener.close();
  }

  public void close(long timeout, TimeUnit unit) {
    listener.close(timeout, unit);
  }
}
