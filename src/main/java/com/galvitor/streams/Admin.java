package com.galvitor.streams;

import java.io.IOException;

/**
 * Administration of streams and of their topics. Topics are named by stream path and bare topic
 * name. The calls act for the user that was current when the admin was made.
 */
public interface Admin {
  void createStream(String streamPath, StreamDescriptor desc) throws IOException;

  void editStream(String streamPath, StreamDescriptor desc) throws IOException;

  StreamDescriptor getStreamDescriptor(String streamPath) throws IOException;

  void deleteStream(String streamPath) throws IOException;

  boolean streamExists(String streamPath) throws IOException;

  int countTopics(String streamPath) throws IOException;

  /** Creates the topic with the stream's default number of partitions. */
  void createTopic(String streamPath, String topicName) throws IOException;

  void createTopic(String streamPath, String topicName, int partitions) throws IOException;

  void createTopic(String streamPath, String topicName, TopicDescriptor desc) throws IOException;

  /** Raises the number of partitions; it can't go down. */
  void editTopic(String streamPath, String topicName, int partitions) throws IOException;

  void editTopic(String streamPath, String topicName, TopicDescriptor desc) throws IOException;

  TopicDescriptor getTopicDescriptor(String streamPath, String topicName) throws IOException;

  void deleteTopic(String streamPath, String topicName) throws IOException;

  /** Starts log compaction of the topic's partitions; the stream must have compaction on. */
  void compactTopicNow(String streamPath, String topicName) throws IOException;

  void close();
}
