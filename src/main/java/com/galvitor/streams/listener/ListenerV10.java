/*
 * Reads every partition of numStreams streams from the start and checks each record as it arrives.
 * verify records each sequence number in a per-partition BitSet in the shared seen map. Reading
 * stops after two empty polls in a row. A final pass over the assigned partitions then compares
 * each BitSet with the count that partition should hold.
 */
package com.galvitor.streams.listener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

/**
 * Consumes numStreams streams named streamName plus an index, as Listener does, with the record
 * API of the newer clients: besides every key "<stream>:<topic>:<partition>:<seq>", it checks that
 * no poll returns more than max.poll.records records and that the records carry headers, or none.
 */
public class ListenerV10 {

  /**
   * Returns true when every message of every partition arrived once, in order when keysInOrder,
   * within the poll limits; a failed check throws an IOException that says what was wrong.
   */
  public static boolean runTestWithPollOptions(String streamName, int numStreams, int numTopics,
      int numSlowTopics, int numPartitions, int numExpectedMsgs, int maxPartitionFetchSize,
      int fetchMaxBytes, int maxPollRecords, boolean keysInOrder, boolean withHeaders) throws IOException {
    List<TopicPartition> partitions = new ArrayList<>();
    for (int s = 0; s < numStreams; s++) {
      for (int t = 0; t < numTopics + numSlowTopics; t++) {
        for (int p = 0; p < numPartitions; p++) {
          // Slow topics follow the numTopics fast ones, so their indexes are numTopics and above.
          partitions.add(new TopicPartition(streamName + s + ":" + Listener.topicIntial + t, p));
        }
      }
    }
    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put("max.partition.fetch.bytes", maxPartitionFetchSize);
    props.put("fetch.max.bytes", fetchMaxBytes);
    props.put("max.poll.records", maxPollRecords);
    Map<TopicPartition, BitSet> seen = new HashMap<>();
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
      consumer.assign(partitions);
      // Manual assignment plus seekToBeginning makes reading start at the first offset of each
      // partition.
      consumer.seekToBeginning(partitions);
      int emptyPolls = 0;
      // A non-empty poll resets the counter, so reading ends only after two consecutive one-second
      // polls return nothing.
      while (emptyPolls < 2) {
        ConsumerRecords<byte[], byte[]> recs = consumer.poll(1000);
        emptyPolls = recs.isEmpty() ? emptyPolls + 1 : 0;
        // The poll-size limit is checked before any record of that poll is verified.
        if (recs.count() > maxPollRecords) {
          throw new IOException("Poll returned " + recs.count() + " records, max.poll.records is " + maxPollRecords);
        }
        for (ConsumerRecord<byte[], byte[]> rec : recs) {
          verify(rec, streamName, numStreams, keysInOrder, withHeaders, seen);
        }
      }
    }
    for (TopicPartition tp : partitions) {
      // Recovers the topic index from the part after the colon that follows the topicIntial
      // prefix.
      int topic = Integer.parseInt(tp.topic().substring(tp.topic().indexOf(':') + 1 + Listener.topicIntial.length()));
      // Slow topics expect a thousandth, by integer division: numExpectedMsgs 5000 gives 5, and
      // anything under 1000 gives 0.
      int expected = topic < numTopics ? numExpectedMsgs : numExpectedMsgs / 1000;
      // A partition that delivered nothing gets an empty BitSet, which passes only when 0 messages
      // are expected.
      BitSet got = seen.getOrDefault(tp, new BitSet());
      // Both tests together require exactly bits 0 to expected-1: with expected 3, the set {0,1,3}
      // has cardinality 3 but its first clear bit is 2, so it fails.
      if (got.cardinality() != expected || got.nextClearBit(0) != expected) {
        throw new IOException(tp + " delivered " + got.cardinality() + " messages, expected " + expected);
      }
    }
    return true;
  }

  private static void verify(ConsumerRecord<byte[], byte[]> rec, String streamName, int numStreams,
      boolean keysInOrder, boolean withHeaders, Map<TopicPartition, BitSet> seen) throws IOException {
    String key = new String(rec.key(), StandardCharsets.UTF_8);
    String[] tokens = key.split(":");
    // The stream token must be streamName followed by an index below numStreams.
    if (tokens.length != 4 || !tokens[0].startsWith(streamName)
        || Integer.parseInt(tokens[0].substring(streamName.length())) >= numStreams) {
      throw new IOException("Key " + key + " is not of the stream " + streamName);
    }
    TopicPartition tp = new TopicPartition(rec.topic(), rec.partition());
    if (!rec.topic().equals(tokens[0] + ":" + tokens[1]) || rec.partition() != Integer.parseInt(tokens[2])) {
      throw new IOException("Key " + key + " arrived from " + tp);
    }
    // Header presence must match withHeaders in both directions.
    if (withHeaders != (rec.headers().toArray().length > 0)) {
      throw new IOException("Record " + key + (withHeaders ? " has no headers" : " has headers"));
    }
    int seq = Integer.parseInt(tokens[3]);
    BitSet got = seen.computeIfAbsent(tp, k -> new BitSet());
    // A set bit means a duplicate. When keysInOrder, seq must equal length(), one past the highest
    // seq so far: after 0 and 1, only 2 is accepted.
    if (got.get(seq) || (keysInOrder && seq != got.length())) {
      throw new IOException("Key " + key + " arrived out of order or twice");
    }
    got.set(seq);
  }
}
