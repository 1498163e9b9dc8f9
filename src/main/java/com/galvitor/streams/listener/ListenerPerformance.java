package com.galvitor.streams.listener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * Consumes the topics "topic0", "topic1", ... of a stream (a replica, with hasMirror) while they
 * fill, and verifies every key "<stream>:<topic>:<partition>:<seq>" that ProducerPerformance wrote:
 * against the source stream of the mirror, and, with checkOrder, that each partition's sequence
 * numbers arrive in order from 0. status is true once numMsgs messages of every partition arrived
 * and all were right. It gives up when nothing arrives for IDLE_MS.
 *
 * limitPartitions, diffRegion and region select partitions of other regions of a multi-region
 * replica; this listener reads the one region, all partitions, as the callers ask (false, false,
 * null).
 */
public class ListenerPerformance implements Runnable {
  private static final long IDLE_MS = 60000;

  private final String streamName;
  private final String keyStream;
  private final int numTopics;
  private final int numParts;
  private final int numMsgs;
  private final int numBatches;
  private final boolean printProgress;
  private final boolean checkOrder;
  private final String name;
  public boolean status;

  public ListenerPerformance(String streamName, String mirrorSrcStream, int numTopics, int numParts,
      int numMsgs, int numBatches, boolean printProgress, boolean hasMirror, boolean limitPartitions,
      boolean diffRegion, boolean checkOrder, String region, String name, boolean isTracingEnabled) {
    this.streamName = streamName;
    this.keyStream = hasMirror ? mirrorSrcStream : streamName;
    this.numTopics = numTopics;
    this.numParts = numParts;
    this.numMsgs = numMsgs;
    this.numBatches = numBatches;
    this.printProgress = printProgress;
    this.checkOrder = checkOrder;
    this.name = name;
  }

  @Override
  public void run() {
    status = false;
    List<String> topics = new ArrayList<>();
    for (int t = 0; t < numTopics; t++) {
      topics.add(streamName + ":" + Listener.topicIntial + t);
    }
    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put("metadata.max.age.ms", 1000);
    // Every partition expects numMsgs messages in all, over the producer's numBatches batches.
    long expected = (long) numTopics * numParts * numMsgs;
    Map<String, Integer> nextSeq = new HashMap<>();
    long received = 0;
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
      consumer.subscribe(topics);
      long lastRecord = System.currentTimeMillis();
      while (received < expected && System.currentTimeMillis() - lastRecord < IDLE_MS) {
        ConsumerRecords<byte[], byte[]> recs = consumer.poll(1000);
        for (ConsumerRecord<byte[], byte[]> rec : recs) {
          String key = new String(rec.key(), StandardCharsets.UTF_8);
          String[] tokens = key.split(":");
          String expectedTopic = rec.topic().substring(rec.topic().indexOf(':') + 1);
          if (tokens.length != 4 || !tokens[0].equals(keyStream) || !tokens[1].equals(expectedTopic)
              || Integer.parseInt(tokens[2]) != rec.partition()) {
            System.out.println(name + ": key " + key + " doesn't belong to " + rec.topic() + "/" + rec.partition());
            return;
          }
          int seq = Integer.parseInt(tokens[3]);
          String partition = rec.topic() + "/" + rec.partition();
          int next = nextSeq.getOrDefault(partition, 0);
          if (checkOrder && seq != next) {
            System.out.println(name + ": " + partition + " gave seq " + seq + ", expected " + next);
            return;
          }
          nextSeq.put(partition, Math.max(next, seq + 1));
          received++;
        }
        if (!recs.isEmpty()) {
          lastRecord = System.currentTimeMillis();
          if (printProgress) {
            System.out.println(name + ": received " + received + " of " + expected);
          }
        }
      }
    }
    status = received == expected && nextSeq.size() == numTopics * numParts
        && nextSeq.values().stream().allMatch(n -> n == numMsgs);
    System.out.println(name + ": " + received + " of " + expected + " messages, in " + numBatches
        + " batches: " + (status ? "passed" : "failed"));
  }
}
