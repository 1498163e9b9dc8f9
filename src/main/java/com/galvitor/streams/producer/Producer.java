package com.galvitor.streams.producer;

import com.galvitor.streams.Admin;
import com.galvitor.streams.Streams;
import com.galvitor.streams.TopicDescriptor;
import java.io.IOException;
import org.apache.hadoop.conf.Configuration;

/**
 * Fills numStreams streams named streamName plus an index, each with numTopics topics
 * "topic0", ... and numSlowTopics slow topics after them, all of numPartitions partitions, for the
 * Listener to verify: numMsgs records to each partition of a topic, numMsgs / 1000 to each
 * partition of a slow topic, keyed "stream:topic:partition:seq" with seq from 0 in each partition
 * (see ProducerPerformance).
 */
public class Producer {
  /** The value size when none is given. */
  private static final int DEFAULT_MSG_SIZE = 10;

  public static boolean runTest(String streamName, int numStreams, int numTopics, int numSlowTopics,
      int numPartitions, int numMsgs, boolean multiFlushers) throws IOException {
    return runTest(streamName, numStreams, numTopics, numSlowTopics, numPartitions, numMsgs, multiFlushers,
        DEFAULT_MSG_SIZE, false);
  }

  /**
   * As above, with values of msgSize bytes, and with the headers "partition" and "seq" on each
   * record when headers is set. With multiFlushers, offsets need not follow send order.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics, int numSlowTopics,
      int numPartitions, int numMsgs, boolean multiFlushers, int msgSize, boolean headers)
      throws IOException {
    Admin admin = Streams.newAdmin(new Configuration());
    try {
      for (int s = 0; s < numStreams; s++) {
        for (int t = 0; t < numTopics + numSlowTopics; t++) {
          ensureTopic(admin, streamName + s, "topic" + t, numPartitions);
        }
      }
    } finally {
      admin.close();
    }
    boolean ok = true;
    for (int s = 0; s < numStreams; s++) {
      ok &= new ProducerPerformance(streamName + s, numTopics, numSlowTopics, numPartitions, true,
          multiFlushers, false, false, false, headers, msgSize, ProducerPerformance.props(multiFlushers))
          .run(numMsgs * numPartitions, numMsgs / 1000 * numPartitions, 1, 0);
    }
    return ok;
  }

  /** Creates the topic with the partitions, or adds partitions up to them. */
  private static void ensureTopic(Admin admin, String stream, String topic, int partitions)
      throws IOException {
    TopicDescriptor desc;
    try {
      desc = admin.getTopicDescriptor(stream, topic);
    } catch (IOException e) {
      admin.createTopic(stream, topic, partitions);
      return;
    }
    if (desc.getPartitions() < partitions) {
      admin.editTopic(stream, topic, partitions);
    }
  }
}
