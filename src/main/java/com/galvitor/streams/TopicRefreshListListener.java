package com.galvitor.streams;

import java.util.Set;
import org.apache.kafka.common.TopicPartition;

/**
 * Told which of the watched topics exist, each time that or their partition counts change: one
 * TopicPartition per topic, whose partition is the topic's number of partitions. An empty set
 * when the watch ends.
 */
public interface TopicRefreshListListener {
  void updatedTopics(Set<TopicPartition> topicFeeds);
}
