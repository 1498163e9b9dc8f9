/*
 * Runs a consumer-side test of a stream service through the Kafka consumer API. Topics named
 * <streamName><index>:topic<i> are subscribed or assigned and polled until two consecutive polls
 * come back empty, and each record's key is parsed and checked against its topic, its partition
 * and a per-partition sequence. runWithException owns the main flow. It feeds every poll batch to
 * VerifyAndAddStats, whose per-partition state VerifyPollingEnd then checks, and it goes on to
 * test commit, seek, topic delete/recreate and unsubscribe. runLGTest instead checks group
 * rebalancing across up to three consumers, using RebCb as a monitor over assigned partitions, and
 * an optional TedThread deletes a stream or edits permissions while polling runs.
 */
package com.galvitor.streams.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.admin.CursorInfo;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.Assert;

/**
 * Runnable so that main can run one test on its own thread; the static runTest helpers call
 * runWithException directly on the caller's thread and report through status.
 */
public class Listener implements Runnable {
  /**
   * Prefix for topic names: topic i is topicIntial + i. NumExpectedMsgs parses the index back out
   * by stripping this prefix.
   */
  public static String topicIntial = new String("topic");
  private Configuration conf;
  private Admin madmin;
  private String streamName;
  private int numStreams = 2;
  private int numTopics = 2;
  /**
   * Slow topics take indices numTopics to numTopics+numSlowTopics-1 and expect only
   * numExpectedMsgs/1000 messages each.
   */
  private int numSlowTopics = 2;
  private int numPartitions = 4;
  private int numExpectedMsgs = 1000;
  /**
   * Upper bound on the bytes one partition may deliver in one poll. It is passed to
   * max.partition.fetch.bytes and also enforced by VerifyAndAddStats.
   */
  private int maxPartitionFetchSize = 64*1024;
  /**
   * Only runTestWithPollOptions changes this value and maxPollRecords from their defaults, before
   * running.
   */
  private int fetchMaxBytes = 50 * 1024 * 1024;
  private int maxPollRecords = 500;
  /**
   * When false, keys are not parsed, so neither the sequence checks, the fetch-size check nor
   * VerifyPollingEnd run.
   */
  private boolean verifyKeys = true;
  /**
   * Selects the verification mode: ordered keeps the last seq per partition, while unordered keeps
   * a seen-flag array per partition.
   */
  private boolean keysInOrder = false;
  /**
   * Consulted only in unordered mode.
   */
  private boolean allowDuplicateKeys = false;
  private boolean isTracingEnabled = false;
  private boolean printStats = true;
  private TED_ACTION action;
  private boolean topicSubscription = false;
  private String groupId = null;
  /**
   * Last sequence number seen per partition; allocated only when keysInOrder is true.
   */
  private Hashtable<PartitionInfo, Integer> partitionSeqMap;
  /**
   * Seen flags indexed by seq, each array sized numExpectedMsgs; allocated only when keysInOrder
   * is false.
   */
  private Hashtable<PartitionInfo, boolean[]> partitionBArrayMap;
  /**
   * Set false at the start of runWithException and true once polling and end-of-poll verification
   * have passed; callers read it after the run returns.
   */
  public boolean status;

  /**
   * Calls System.exit(1), so a bad argument or an empty stream name ends the whole JVM, including
   * when reached from runWithException.
   */
  public static void usage() {
    System.err.println("Listener -path <stream-intialname> [-nstreams <num streams> -ntopics <num topics> " +
                        "-nslowtopics <num topics> -npart <numpartitions per topic> -nmsgs <num messages per topicfeed>]");
    System.exit(1);
  }

  /**
   * These defaults differ from the field defaults; for example keysInOrder is true here.
   * printStats is always true for command-line runs.
   */
  public static void main(String[] args) throws Exception {
    String streamName = null;
    int numStreams = 2;
    int numTopics = 2;
    int numSlowTopics = 2;
    int numPartitions = 4;
    int numExpectedMsgs = 1000;
    boolean verifyKeys = true;
    boolean keysInOrder = true;
    boolean allowDuplicateKeys = false;
    boolean isTracingEnabled = false;
    TED_ACTION action = TED_ACTION.kNone;
    boolean topicSubscription = false;
    String groupId = null;
    int maxPartitionFetchSize = 64 * 1024;

    // Each flag takes exactly one following value. The pre-increment skips to that value, and when
    // it runs past the end the run goes to usage(). Unknown flags also go to usage().
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-path")) {
        if (++i >= args.length) usage();
        streamName = args[i];
      } else if (args[i].equals("-nstreams")) {
        if (++i >= args.length) usage();
        numStreams = Integer.parseInt(args[i]);
      } else if (args[i].equals("-ntopics")) {
        if (++i >= args.length) usage();
        numTopics = Integer.parseInt(args[i]);
      } else if (args[i].equals("-nslowtopics")) {
        if (++i >= args.length) usage();
        numSlowTopics = Integer.parseInt(args[i]);
      } else if (args[i].equals("-npart")) {
        if (++i >= args.length) usage();
        numPartitions = Integer.parseInt(args[i]);
      } else if (args[i].equals("-nmsgs")) {
        if (++i >= args.length) usage();
        numExpectedMsgs = Integer.parseInt(args[i]);
      } else if (args[i].equals("-verifykeys")) {
        if (++i >= args.length) usage();
        verifyKeys = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-keysinorder")) {
        if (++i >= args.length) usage();
        keysInOrder = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-debug")) {
        if (++i >= args.length) usage();
        isTracingEnabled = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-allowduplicates")) {
        if (++i >= args.length) usage();
        allowDuplicateKeys = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-tedaction")) {
        if (++i >= args.length) usage();
        // Codes 0, 1 and 2 map to kNone, kDeleteStream and kChangePerm; any other value falls back
        // to kNone.
        action = TED_ACTION.parseTedAction(Integer.parseInt(args[i]));
        System.out.println("Setting tedaction to " + action);
      } else if (args[i].equals("-topicsubscr")) {
        if (++i >= args.length) usage();
        topicSubscription = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-groupid")) {
        if (++i >= args.length) usage();
        groupId = args[i];
      } else if (args[i].equals("-maxfetchsize")) {
        if (++i >= args.length) usage();
        maxPartitionFetchSize = Integer.parseInt(args[i]);
      } else {
        usage();
      }
    }

    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions, numExpectedMsgs, verifyKeys, keysInOrder, allowDuplicateKeys, 
        isTracingEnabled, true, action, topicSubscription, groupId, maxPartitionFetchSize);
    // run() prints an IOException rather than rethrowing it, so after the join the exit code
    // depends only on status.
    Thread lt = new Thread(lp);
    lt.start();
    lt.join();
    if (!lp.status) {
      System.out.println("Listener test failed.");
      System.exit(1);
    }
  }

  /**
   * Checks rebalancing among consumers that share one callback. L1 alone must get every partition,
   * and adding L2 must split them. Doubling the partitions and adding L3 must spread them again,
   * removing L2 must hand its share back, and deleting then recreating the topics must revoke and
   * reassign all of them. Each step blocks on RebCb and returns false on the first count outside
   * its bounds. Only numTopics topics per stream are used here; there are no slow topics.
   */
  public static boolean runLGTest(String streamName, int numStreams, int numTopics, int numPartitions, 
      boolean isTracingEnabled, String groupId) {
    KafkaConsumer l1 = null;
    KafkaConsumer l2 = null;
    KafkaConsumer l3 = null;
    List<TopicPartition> partitions = new ArrayList<TopicPartition>();
    List<String> topicList = new ArrayList<String>();
    try {
      int totalNumTopics = numTopics;
      Admin madmin = null;
      Configuration conf = new Configuration();
      // If admin creation fails the error is only printed and madmin stays null.
      try {
        madmin = Streams.newAdmin(conf);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Builds the expected TopicPartition list in stream, topic, partition order, and RebCb
      // tracks exactly these entries. For example, 2 streams, 2 topics and 4 partitions give 4
      // topics and 16 partitions.
      for (int sIdx = 0; sIdx < numStreams; sIdx++) {
        for (int i = 0; i < totalNumTopics; i++) {
          String streamTopicName = streamName + sIdx + ":" + topicIntial + i;
          topicList.add(streamTopicName);
          for (int j = 0; j < numPartitions; j++) {
            partitions.add(new TopicPartition(streamTopicName, j));
          }
        }
      }
      Properties props = new Properties();
      props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      // Start from the earliest offset when there is no committed position.
      props.put("auto.offset.reset", "earliest");
      props.put("max.partition.fetch.bytes", 64 * 1024);
      if (groupId != null) {
        props.put("group.id", groupId);
      }
      ByteArrayDeserializer keyD = new ByteArrayDeserializer();
      ByteArrayDeserializer valueD = new ByteArrayDeserializer();

      l1 = new KafkaConsumer(props, keyD, valueD);
      // The same callback instance is passed to every consumer, so its flags record the union of
      // all consumers' assignments.
      RebCb cb = new RebCb(partitions);
      cb.addConsumer(l1);
      // The subscription is made before the topics are created, and the wait below returns only
      // once assignment callbacks have marked every tracked partition.
      l1.subscribe(topicList, cb);
      System.out.println("Creating topics");
      for (String topic : topicList) {
        try {
          // split(':') yields exactly the stream and topic tokens only when streamName itself
          // contains no colon.
          String[] tokens = topic.split(":");
          madmin.createTopic(tokens[0], tokens[1], numPartitions);
        } catch (Exception e) {
          System.out.println("Topic create failed");
        }
      }
      System.out.println("Waiting for topic subscriptions");
      // Blocks with no timeout until every tracked partition has been assigned to some consumer.
      cb.WaitForAllSubscribed();
      Set<TopicPartition> subscribedl1 = l1.assignment();
      Set<String> subscribedTopicsl1 = l1.subscription();
      System.out.println("All subscribed: L1, partitions " + subscribedl1.size() + ", topics " +
          subscribedTopicsl1.size());

      // With a single consumer, every partition and every topic must belong to L1.
      if (subscribedl1.size() != (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("All subscribed through L1, expected " + 
            (numStreams * totalNumTopics * numPartitions) + " but got " + subscribedl1.size());
        return false;
      }
      if (subscribedTopicsl1.size() != (numStreams * totalNumTopics)) {
        System.out.println("All subscribed through L1, expected " + (numStreams * totalNumTopics) +
            " but got " + subscribedTopicsl1.size());
        return false;
      }
      l2 = new KafkaConsumer(props, keyD, valueD);
      cb.addConsumer(l2);
      l2.subscribe(topicList, cb);

      // The second subscribe is followed by two waits. The first lasts until some partition has
      // been revoked, which clears allSubscribed; the second lasts until every partition is
      // assigned again across both consumers.
      cb.WaitForRevoke();
      cb.WaitForAllSubscribed();
      subscribedl1 = l1.assignment();
      subscribedTopicsl1 = l1.subscription();
      Set<TopicPartition> subscribedl2 = l2.assignment();
      Set<String> subscribedTopicsl2 = l2.subscription();


      System.out.println("Two listeners: " + "L1 (partitions " + subscribedl1.size() +
          ", topics " + subscribedTopicsl1.size() + "), " +
          "L2 (partitiosn " + subscribedl2.size() +
          ", topics " + subscribedTopicsl2.size() + ")" );

      if ((subscribedl1.size() + subscribedl2.size()) != 
      (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " + 
            (numStreams * totalNumTopics * numPartitions) + " found:" +
            (subscribedl1.size() + subscribedl2.size()));
        return false;
      }

      // Both consumers subscribe to the same topic list, so their topic sets are merged in a
      // HashSet and the union must still equal every topic.
      Set<String> totalSubscription = new HashSet<String>();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      if (totalSubscription.size() != (numStreams * totalNumTopics)) {
        System.out.println("Expected total subscriptions " + 
            (numStreams * totalNumTopics) + " found:" + totalSubscription.size());
        return false;
      }

      // Each of two consumers must hold about half. With 2 streams, 2 topics and 4 partitions, min
      // is 2*4 = 8 and max is 3*4 = 12 of the 16; the +1 per topic leaves room for an uneven
      // split.
      int maxPartitions = (numPartitions/2 + 1) * (numStreams * numTopics);
      int minPartitions = (numPartitions/2) * (numStreams * numTopics);
      //Allow some stickiness in the assignment.
      if ((subscribedl1.size() < minPartitions) || (subscribedl1.size() > maxPartitions) ||
          (subscribedl2.size() < minPartitions) || (subscribedl2.size() > maxPartitions)) {
        System.out.println("l1 subscription size " +  subscribedl1.size());
        System.out.println("l2 subscription size " +  subscribedl2.size());
        return false;
      }

      //Now lets change topic partitions. Double partitions.
      numPartitions = numPartitions * 2;
      // Rebuilds the list with the doubled count. With 4 partitions per topic before, each topic
      // now lists 8, and the first 4 equal the old entries.
      List<TopicPartition> newPartitions = new ArrayList<TopicPartition>();
      for (int sIdx = 0; sIdx < numStreams; sIdx++) {
        for (int i = 0; i < totalNumTopics; i++) {
          String streamTopicName = streamName + sIdx + ":" + topicIntial + i;
          for (int j = 0; j < numPartitions; j++) {
            newPartitions.add(new TopicPartition(streamTopicName, j));
          }
        }
      }
      // RebCb gets the new list before the topics are edited, so callbacks for the added
      // partitions find a slot. Existing flags carry over, and the added ones start unassigned.
      cb.Reallocate(newPartitions);
      for (String topic : topicList) {
        try {
          String[] tokens = topic.split(":");
          madmin.editTopic(tokens[0], tokens[1], numPartitions);
        } catch (Exception e) {
          System.out.println("Topic edit failed");
        }
      }
      // There is no revoke wait here, because Reallocate already cleared allSubscribed; this waits
      // for the added partitions to be assigned.
      cb.WaitForAllSubscribed();
      System.out.println("Checking subscriptions after partition change");
      subscribedl1 = l1.assignment();
      subscribedTopicsl1 = l1.subscription();
      subscribedl2 = l2.assignment();
      subscribedTopicsl2 = l2.subscription();
      System.out.println("Partition change: " + "L1 (partitions " + 
          subscribedl1.size() + ", topics " +
          subscribedTopicsl1.size() + "), " +
          "L2 (partitiosn " + subscribedl2.size() +
          ", topics " + subscribedTopicsl2.size() + ")" );

      if ((subscribedl1.size() + subscribedl2.size()) !=
      (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " +
            (numStreams * totalNumTopics * numPartitions) + " found:" +
            (subscribedl1.size() + subscribedl2.size()));
        return false;
      }

      totalSubscription.clear();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      if (totalSubscription.size() != (numStreams * totalNumTopics)) {
        System.out.println("Expected total subscriptions " +
            (numStreams * totalNumTopics) + " found:" + totalSubscription.size());
        return false;
      }

      // Same bounds on the doubled count: with 8 partitions per topic across 4 topics, each
      // consumer needs 16 to 20 of the 32.
      maxPartitions = (numPartitions/2 + 1) * (numStreams * numTopics);
      minPartitions = (numPartitions/2) * (numStreams * numTopics);
      //Allow some stickiness in the assignment.
      if ((subscribedl1.size() < minPartitions) || (subscribedl1.size() > maxPartitions) ||
          (subscribedl2.size() < minPartitions) || (subscribedl2.size() > maxPartitions)) {
        System.out.println("l1 subscription size " +  subscribedl1.size());
        System.out.println("l2 subscription size " +  subscribedl2.size());
        return false;
      }
      l3 = new KafkaConsumer(props, keyD, valueD);
      cb.addConsumer(l3);
      l3.subscribe(topicList, cb);
      cb.WaitForRevoke();
      cb.WaitForAllSubscribed();
      subscribedl1 = l1.assignment();
      subscribedl2 = l2.assignment();
      Set<TopicPartition> subscribedl3 = l3.assignment();
      subscribedTopicsl1 = l1.subscription();
      subscribedTopicsl2 = l2.subscription();
      Set<String> subscribedTopicsl3 = l3.subscription();
      System.out.println("New listener L3 added: " + 
          "L1 (partitions " + subscribedl1.size() + ", topics " + subscribedTopicsl1.size() + "), " +
          "L2 (partitiosn " + subscribedl2.size() + ", topics " + subscribedTopicsl2.size() + "), " +
          "L3 (partitions " + subscribedl3.size() + ", topics " + subscribedTopicsl3.size() + ")");
      if ((subscribedl1.size() + subscribedl2.size() + subscribedl3.size()) != 
      (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " + 
            (numStreams * totalNumTopics * numPartitions) + " found:" +
            (subscribedl1.size() + subscribedl2.size() + subscribedl3.size()));
        return false;
      }
      totalSubscription.clear();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      totalSubscription.addAll(subscribedTopicsl3);
      if (totalSubscription.size() != (numStreams * totalNumTopics)) {
        System.out.println("Expected total subscriptions " + 
            (numStreams * totalNumTopics) + " found:" + totalSubscription.size());
        return false;
      }
      // Three consumers: numPartitions/3 per topic, e.g. 8/3 = 2, so each consumer needs between
      // 2*4 = 8 and 3*4 = 12 of the 32 partitions.
      maxPartitions = (numPartitions/3 + 1) * (numStreams * numTopics);
      minPartitions = (numPartitions/3) * (numStreams * numTopics);
      //Allow some stickiness in the assignment.
      if ((subscribedl1.size() < minPartitions) || (subscribedl1.size() > maxPartitions) ||
          (subscribedl2.size() < minPartitions) || (subscribedl2.size() > maxPartitions) ||
          (subscribedl3.size() < minPartitions) || (subscribedl3.size() > maxPartitions)) {
        System.out.println("l1 subscription size " +  subscribedl1.size());
        System.out.println("l2 subscription size " +  subscribedl2.size());
        System.out.println("l3 subscription size " +  subscribedl3.size());
        return false;
      }

      // L2's partitions must move to L1 and L3. Its subscription, emptied by unsubscribe(), adds
      // nothing to the union below.
      l2.unsubscribe();
      cb.WaitForRevoke();
      cb.WaitForAllSubscribed();
      subscribedl1 = l1.assignment();
      subscribedl2 = l2.assignment();
      subscribedl3 = l3.assignment();
      subscribedTopicsl1 = l1.subscription();
      subscribedTopicsl2 = l2.subscription();
      subscribedTopicsl3 = l3.subscription();
      System.out.println("L2 unsubscribed: " + 
          "L1 (partitions " + subscribedl1.size() + ", topics " + subscribedTopicsl1.size() + "), " +
          "L2 (partitiosn " + subscribedl2.size() + ", topics " + subscribedTopicsl2.size() + "), " +
          "L3 (partitions " + subscribedl3.size() + ", topics " + subscribedTopicsl3.size() + ")");

      if ((subscribedl1.size() + subscribedl3.size()) != 
      (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " + 
            (numStreams * totalNumTopics * numPartitions) + " found:" +
            (subscribedl1.size() + subscribedl3.size()));
        return false;
      }
      totalSubscription.clear();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      totalSubscription.addAll(subscribedTopicsl3);
      if (totalSubscription.size() != (numStreams * totalNumTopics)) {
        System.out.println("Expected total subscriptions " + 
            (numStreams * totalNumTopics) + " found:" + totalSubscription.size());
        return false;
      }
      // Back to two active consumers, so the halves bounds apply again, on the doubled partition
      // count.
      maxPartitions = (numPartitions/2 + 1) * (numStreams * numTopics);
      minPartitions = (numPartitions/2) * (numStreams * numTopics);
      //Allow some stickiness in the assignment.
      if ((subscribedl1.size() < minPartitions) || (subscribedl1.size() > maxPartitions) ||
          (subscribedl3.size() < minPartitions) || (subscribedl3.size() > maxPartitions)) {
        System.out.println("l1 subscription size " +  subscribedl1.size());
        System.out.println("l2 subscription size " +  subscribedl3.size());
        return false;
      }
      //Now delete all topics and let onRevoke get called
      System.out.println("Delete all the topics and make sure all the partitions get unsubscribed");
      // Deleting every topic must revoke all partitions. WaitForAllUnsubscribed returns once no
      // tracked flag is set.
      for (String topic : topicList) {
        try {
          String[] tokens = topic.split(":");
          madmin.deleteTopic(tokens[0], tokens[1]);
        } catch (Exception e) {
          System.out.println("Topic delete failed");
        }
      }
      cb.WaitForAllUnsubscribed();
      System.out.println("Recreating all topics");
      for (String topic : topicList) {
        try {
          String[] tokens = topic.split(":");
          // Recreated topics use the doubled count, which matches the list RebCb holds after
          // Reallocate.
          madmin.createTopic(tokens[0], tokens[1], numPartitions);
        } catch (Exception e) {
          System.out.println("Topic recreate failed");
        }
      }
      System.out.println("Waiting for all subscriptions to come back");
      cb.WaitForAllSubscribed();
      System.out.println("Unsubscribing all");
      l1.unsubscribe();
      l3.unsubscribe();
      cb.WaitForAllUnsubscribed();
    } finally {
      if (l1 != null) l1.close();
      if (l2 != null) l2.close();
      if (l3 != null) l3.close();
    }
    return true;
  }

  /**
   * Like runTest, but overrides fetch.max.bytes and max.poll.records before running. It also
   * passes maxPartitionFetchSize through, and VerifyAndAddStats enforces that value per poll.
   */
  public static boolean runTestWithPollOptions(String streamName, int numStreams, int numTopics,
      int numSlowTopics, int numPartitions, int numExpectedMsgs, int maxPartitionFetchSize,
      int fetchMaxBytes, int maxPollRecords) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions, numExpectedMsgs, 
        true, true, false, false, false, TED_ACTION.kNone, false, null, maxPartitionFetchSize);
    lp.fetchMaxBytes = fetchMaxBytes;
    lp.maxPollRecords = maxPollRecords;
    lp.runWithException();
    return lp.status;
  }

  /**
   * The runTest overloads verify keys, disallow duplicates, turn off tracing and stats, and run on
   * the caller's thread. Failures surface as an IOException or as status left false.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics,
      int numSlowTopics, int numPartitions, int numExpectedMsgs) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions, numExpectedMsgs, 
        true, true, false, false, false, TED_ACTION.kNone, false, null, 64 * 1024);
    lp.runWithException();
    return lp.status;
  }

  /**
   * Adds a group id. A group id enables the committed-cursor check against listCursors when a
   * stream has fewer than 10 topics.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics,
      int numSlowTopics, int numPartitions, int numExpectedMsgs, String lgGrp) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions, numExpectedMsgs, 
        true, true, false, false, false, TED_ACTION.kNone, false, lgGrp, 64 * 1024);
    lp.runWithException();
    return lp.status;
  }

  /**
   * Starts a TedThread with the given action while polling runs.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics,
      int numSlowTopics, int numPartitions, int numExpectedMsgs, TED_ACTION action) 
      throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions, numExpectedMsgs, 
        true, true, false, false, false, action, false, null, 64 * 1024);
    lp.runWithException();
    return lp.status;
  }

  /**
   * Lets the caller choose subscribe() over assign() and unordered verification. Subscribe with a
   * group id also waits on RebCb.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics,
      int numSlowTopics, int numPartitions, int numExpectedMsgs, 
      boolean topicSubscription, boolean keysInOrder, String groupId) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions, numExpectedMsgs, 
        true, keysInOrder, false, false, false, TED_ACTION.kNone, topicSubscription, groupId, 64 * 1024);
    lp.runWithException();
    return lp.status;
  }


  /**
   * Stores every option and creates the admin client. A failure there is only printed and leaves
   * madmin null.
   */
  public Listener(String streamName, int numStreams, int numTopics, int numSlowTopics, int numPartitions, 
      int numExpectedMsgs, boolean verifyKeys, boolean keysInOrder, boolean allowDuplicateKeys, 
      boolean isTracingEnabled, boolean printStats, TED_ACTION action, boolean topicSubscription, 
      String groupId, int maxPartitionFetchSize) {
    this.streamName = streamName;
    this.numStreams = numStreams;
    this.numTopics = numTopics;
    this.numSlowTopics = numSlowTopics;
    this.numPartitions = numPartitions;
    this.numExpectedMsgs = numExpectedMsgs;
    this.verifyKeys = verifyKeys;
    this.keysInOrder = keysInOrder;
    this.allowDuplicateKeys = allowDuplicateKeys;
    this.isTracingEnabled = isTracingEnabled;
    this.printStats = printStats;
    this.action = action;
    this.topicSubscription = topicSubscription;
    this.groupId = groupId;
    this.maxPartitionFetchSize = maxPartitionFetchSize;

    conf = new Configuration();
    try {
      madmin = Streams.newAdmin(conf);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runnable entry point: an IOException is printed, not rethrown, and status tells callers
   * whether verification passed.
   */
  public void run() {
    try {
      runWithException();
    } catch (IOException e) {
      System.out.println(e);
    }
  }
 
  /**
   * Main flow, in order: subscribe or assign every partition, rewind, then poll until two empty
   * polls in a row while verifying each batch. It then verifies completeness and commits, and
   * checks the committed offsets, the seeks, a topic delete/recreate, a recreate with half the
   * partitions, and unsubscribe. Any mismatch throws an IOException. The consumer is closed and
   * any TED thread joined on every exit.
   */
  public void runWithException() throws IOException {
    KafkaConsumer listener = null;
    List<TopicPartition> partitions = new ArrayList<TopicPartition>();
    List<String> topicList = new ArrayList<String>();
    Thread tt = null;

    try {
      int pollsWithMissingMsgs = 0;
      // Reset first so that a failure in this run leaves status false.
      status = false;
      // usage() exits the JVM, so an empty name ends the process rather than throwing.
      if (streamName == null || streamName.length() == 0) {
        System.err.println("stream name cannot be empty.");
        usage();
      }
      // Only the map for the chosen mode is allocated; VerifyAndAddStats and VerifyPollingEnd pick
      // the same map from keysInOrder.
      if (keysInOrder) {
        partitionSeqMap = new Hashtable<PartitionInfo, Integer>();
      } else {
        partitionBArrayMap = new Hashtable<PartitionInfo, boolean[]>();
      }
      // Normal and slow topics share one index range: 0 to numTopics-1 are normal and the rest are
      // slow. With 2 streams, 2+2 topics and 4 partitions, partitions holds 2*4*4 = 32 entries in
      // stream, topic, partition order, and the cursor check below relies on that order.
      int totalNumTopics = numTopics + numSlowTopics;
      for (int sIdx = 0; sIdx < numStreams; sIdx++) {
        for (int i = 0; i < totalNumTopics; i++) {
          String streamTopicName = streamName + sIdx + ":" + topicIntial + i;
          topicList.add(streamTopicName);
          for (int j = 0; j < numPartitions; j++) {
            partitions.add(new TopicPartition(streamTopicName,j));
            if (isTracingEnabled) System.out.println("Creating a subscription for " 
                + streamTopicName + " feed:" + j);
          }
        }
      }
      Properties props = new Properties();
      Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
      props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      props.put("max.partition.fetch.bytes", maxPartitionFetchSize);
      props.put("fetch.max.bytes", fetchMaxBytes);
      props.put("max.poll.records", maxPollRecords);
      // The property key is read from the default MarlinConfigDefaults instance instead of being
      // written out, and its value is set to 100.
      props.put(cdef.getMetadataMaxAge(), 100);
      if (groupId != null) {
        props.put("group.id", groupId);
      }
      ByteArrayDeserializer keyD = new ByteArrayDeserializer();
      ByteArrayDeserializer valueD = new ByteArrayDeserializer();

      listener = new KafkaConsumer(props, keyD, valueD);
      // Only the subscribe-with-group path registers this callback and waits on it; the assign
      // path and the subscribe path without a group never fire it.
      RebCb cb = new RebCb(partitions);
      cb.addConsumer(listener);

      if (topicSubscription) {
        // Without a group id, subscribe() is called without the callback and nothing waits for
        // assignment here.
        if (groupId != null) {
          listener.subscribe(topicList, cb);
          cb.WaitForAllSubscribed();
        } else {
          listener.subscribe(topicList);
        }
        Set<String> subscribedTopics = listener.subscription();
        System.out.println("Using subscribe() api, got " + subscribedTopics.size() + " from subscription()");
        if (subscribedTopics.size() != (numStreams * totalNumTopics)) {
          throw new IOException("Subscription failed. Expected:" + (numStreams * totalNumTopics) + 
              " found:" +  subscribedTopics.size());
        }
      } else {
        // The same list is assigned twice; the check below still expects exactly one assigned
        // entry per partition.
        listener.assign(partitions);
        listener.assign(partitions);
        Set<String> subscribedTopics = listener.subscription();
        System.out.println("Using assign() api, got " + subscribedTopics.size() + " from subscription()");
        // assign() must not create a topic subscription.
        if (subscribedTopics.size() !=  0) {
          throw new IOException ("Subscription failed.  Should not have topic subscription when using assign() api");
        }
      }
      Set<TopicPartition> subscribed = listener.assignment();
      // Both paths must end with one assigned entry per expected partition, e.g. 32 in the example
      // above.
      if (subscribed.size() != (numStreams * totalNumTopics * numPartitions)) {
        throw new IOException("Subscription failed. Expected:" + (numStreams * totalNumTopics * numPartitions) + 
            " found:" +  subscribed.size());
      }
      System.out.println("Subscription successful:" + subscribed.size());
      // position() is read only for tracing; each partition is then rewound so that polling starts
      // from its beginning.
      for (TopicPartition p : subscribed) {
        long position = listener.position(p);

        if (isTracingEnabled) System.out.println("Subscribed to " + p.topic() + " partition:" +
            p.partition() + " position:" + position +
            "(" + numExpectedMsgs +")");
        listener.seekToBeginning(p);
      }

      PerfStats stats = new PerfStats();
      //Start a Thread which does ted action
      if (action != TED_ACTION.kNone) {
        // The TED thread runs alongside polling and is joined in the finally block.
        TedThread ttp = new TedThread(action, this);
        tt = new Thread(ttp);
        tt.start();
      }
      // Polls of 1000 ms repeat until two in a row return nothing, and any non-empty batch resets
      // the counter. Every batch, empty or not, goes through VerifyAndAddStats.
      do {
        if (isTracingEnabled) {
          System.out.println("pollsWithMissingMsgs " + pollsWithMissingMsgs);
        }
        ConsumerRecords<byte[],byte[]> recs = listener.poll(1000);
        if (recs.count() == 0) {
          pollsWithMissingMsgs++;
        } else {
          pollsWithMissingMsgs = 0;
        }
        VerifyAndAddStats(recs, stats);
      } while (pollsWithMissingMsgs < 2);
      // Completeness is checked only after polling has stopped.
      if (verifyKeys) {
        VerifyPollingEnd();
      }
      if (printStats) {
        stats.printReport();
      }
      status = true;
      System.out.println("committing offsets");
      // Commit after *all* poll. The committed value stored in
      // listener should be the same after this. 
      listener.commitSync();
      System.out.println("returning from commit offset");
      // Runs only with a group id and fewer than 10 topics per stream. For each stream and topic,
      // listCursors must return one entry per partition, and each entry's cursor must equal
      // committed() for that partition.
      if ((groupId != null) && (totalNumTopics < 10)) {
        // Ensure that the consumer commit worked properly.
        // Read the cursor values from disk and verify that subsequent reads of these
        // cursors are successful
        System.out.println("verifying list cursors");
        for (int sIdx = 0; sIdx < numStreams; sIdx++) {
          for (int i = 0; i < totalNumTopics; i++) {
            // The cast requires the admin from Streams.newAdmin to be a MarlinAdminImpl; any other
            // type throws ClassCastException.
            MarlinAdminImpl admin = (MarlinAdminImpl) madmin;
            List <CursorInfo> ci = admin.listCursors(streamName + sIdx, groupId, topicIntial + i, -1);
            if (ci.size() != numPartitions) {
              throw new IOException("Expected " + numPartitions + " cursorInfo structure returned "
                  + ci.size());
            }
            for (CursorInfo c : ci) {
              // Finds the TopicPartition by the build order above: stream block, then topic block,
              // then feedId. With 4 topics of 4 partitions, stream 1, topic 2, feed 3 gives 1*16 +
              // 2*4 + 3 = 27.
              TopicPartition p = partitions.get(sIdx * (totalNumTopics * numPartitions)
                  + i * numPartitions + c.feedId());
              long committedOffset = listener.committed(p).offset();
              if (committedOffset != c.cursor()) {
                throw new IOException("read offset from disk:" + c.cursor() + " queryied:" + committedOffset);
              }
            }
          }
        }
        System.out.println("verifying list cursors done");
      }
      // committed[] is filled in the iteration order of the assignment set and read back in the
      // same order in the seekToEnd loop, so both loops must walk the same unchanged set.
      long[] committed = new long[subscribed.size()];
      int i = 0;
      for (TopicPartition p : subscribed) {
        committed[i] = listener.committed(p).offset();
        long position = listener.position(p);
        // After draining and committing, each partition's position must equal its committed
        // offset.
        if (position != committed[i]) {
          System.out.println("Postion is :" + position + " committed:" + committed[i]);
          throw new IOException("position is not what was expected");
        }
        listener.seekToBeginning(p);
        // The test expects every partition's beginning offset to be 0.
        if (listener.position(p) != 0) {
          throw new IOException("seekToBeginning failed");
        }
        i++;
      }
      TopicPartition[] partsToSeek = new TopicPartition[partitions.size()];
      partitions.toArray(partsToSeek);
      // seekToEnd gets the full expected list; afterwards no position may be behind the offset
      // committed earlier.
      listener.seekToEnd(partsToSeek);
      i = 0;
      for (TopicPartition p : subscribed) {
        long position = listener.position(p);
        if (position < committed[i++]) {
          System.out.println("Postion after seekToEnd is :" + position + " committed:" + committed[i - 1]);
          throw new IOException("position is not what was expected, after seekToEnd");
        }
      }
      // Deleting the topics must drop them from the assignment. The loop below rereads
      // assignment() up to 5 times at 150 ms intervals, about 750 ms in all, without polling.
      for (String topic : topicList) {
        String[] tokens = topic.split(":");
        madmin.deleteTopic(tokens[0], tokens[1]);
      }
      int sleepMaxTries = 5;

      while(sleepMaxTries > 0) {
        try {
          Thread.sleep(150);
        } catch (Exception e) {
        }
        subscribed = listener.assignment();

        if (subscribed.size() == 0) {
          break;
        }
        sleepMaxTries--;
      }
      subscribed = listener.assignment();
      if (subscribed.size() != 0) {
        throw new IOException("Found subscription after topic delete");
      }
      // Recreated topics must come back with every partition assigned, again within 5 tries of 150
      // ms.
      for (String topic : topicList) {
        String[] tokens = topic.split(":");
        madmin.createTopic(tokens[0], tokens[1], numPartitions);
      }
      sleepMaxTries = 5; 
      while(sleepMaxTries > 0) {
        try {
          Thread.sleep(150);
        } catch (Exception e) {
        }
        subscribed = listener.assignment();
        if (subscribed.size() == (numStreams * totalNumTopics * numPartitions)) {
          break;
        }
        sleepMaxTries--;
      }
      subscribed = listener.assignment();
      if (subscribed.size() !=  (numStreams * totalNumTopics * numPartitions)) {
        throw new IOException("Found subscription after topic delete");
      }
      // A recreated topic must not carry the old committed offset: null or 0 from committed()
      // passes. A KafkaException from committed() is ignored, but the IOException thrown inside is
      // not a KafkaException and still escapes.
      for (TopicPartition p : subscribed) {
        try {
          OffsetAndMetadata offset = listener.committed(p);
          long c = 0;
          if (offset != null) {
            c = listener.committed(p).offset();
          }
          if (c != 0) {
            throw new IOException("Cursor found for a recreated topic");
          }
        } catch (KafkaException e) {
        }
      }
      for (String topic : topicList) {
        String[] tokens = topic.split(":");
        madmin.deleteTopic(tokens[0], tokens[1]);
      }
      // Only the group-subscription path has rebalance callbacks to wait on.
      if (topicSubscription && (groupId != null)) {
        cb.WaitForAllUnsubscribed();
      }
      //Now create half the partitions and make sure the listener gets triggered
      for (String topic : topicList) {
        String[] tokens = topic.split(":");
        // Half the partitions, by integer division, so 4 becomes 2 and 5 also becomes 2. The
        // assignment must shrink to match.
        madmin.createTopic(tokens[0], tokens[1], numPartitions / 2);
      }
      // Same bounded retry as above. Any exception in the wait is swallowed, and the count is
      // checked once more afterwards.
      try {
        sleepMaxTries = 5; 
        while(sleepMaxTries > 0) {
          try {
            Thread.sleep(150);
          } catch (Exception e) {
          }
          subscribed = listener.assignment();
          if (subscribed.size() == (numStreams * totalNumTopics * (numPartitions/2))) {
            break;
          }
          sleepMaxTries--;
        }
      } catch (Exception e) {
      }
      subscribed = listener.assignment();
      if (subscribed.size() !=  (numStreams * totalNumTopics * (numPartitions / 2))) {
        throw new IOException("Found " + subscribed.size() + " subscription after " +
            "topic delete" + " Expected:" + (numStreams * totalNumTopics * (numPartitions /2)));
      }
      System.out.println("Unsubscribing");
      // With a group id the subscribe path waits for revocation through RebCb; the assign path
      // checks right away that assignment() is empty.
      if (topicSubscription) {
        listener.unsubscribe();
        if (groupId != null) {
          cb.WaitForAllUnsubscribed();
        }
      } else {
        listener.unsubscribe();
        Set<TopicPartition> subscribedEnd = listener.assignment();
        if (subscribedEnd.size() !=  0) {
          throw new IOException("Unsubscribe failed");
        }
      }
      System.out.println("The test completed successfully");
    } finally {
      // Close runs first; the join then waits for the TED thread to finish its sleep and action.
      if (listener != null) listener.close();
      try {
        if (tt != null) {
          tt.join();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Deletes only the stream with index 0. A failure is printed, not rethrown.
   */
  public void DeleteStream() {
    try {
      madmin.deleteStream(streamName + 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Makes two separate editStream calls on stream index 0, each with a fresh descriptor carrying
   * one field: first the consume permission expression, then the admin one. Both share one try, so
   * a failure in the first skips the second.
   */
  public void ChangePerm() {
    try {
      StreamDescriptor sdesc = Streams.newStreamDescriptor();
      System.out.println("Change listen perms for " + streamName + 0);
      sdesc.setConsumePerms("u:0 | g:0");
      madmin.editStream(streamName + 0, sdesc);
      sdesc = Streams.newStreamDescriptor();
      System.out.println("Change admin perms for " + streamName + 0);
      sdesc.setAdminPerms("u:0 | g:0");
      madmin.editStream(streamName + 0, sdesc);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks one poll batch. It sums key plus value bytes for the stats. When verifyKeys is set, it
   * also parses each key as stream:topic:partition:seq, matches the key to the record's topic and
   * partition, and runs the ordered or unordered sequence check. Finally it checks that no
   * partition delivered more than maxPartitionFetchSize bytes in this batch. For example, with
   * streamName s, key s1:topic0:3:17 from topic s1:topic0, partition 3, is valid when numStreams
   * is at least 2.
   */
  private void VerifyAndAddStats(ConsumerRecords<byte[],byte[]> recs, PerfStats stats) throws IOException {
    Iterator iter = recs.iterator();
    long numBytes = 0;
    long recSize = 0;
    // Created on each call, so the fetch-size limit applies to each poll batch separately.
    Hashtable<PartitionInfo, Long> partitionMsgBytesMap = null;
    
    //Check that we don't fetch more than the max bytes.
    if (verifyKeys) {
      partitionMsgBytesMap = new Hashtable<PartitionInfo, Long>();
    }
    while (iter.hasNext()) {
      ConsumerRecord<byte[],byte[]> rec = (ConsumerRecord<byte[],byte[]>)iter.next();
      if (isTracingEnabled) {
        System.out.println(rec);
      }
      byte[] key = null;
      byte[] value = null;
      try {
        key = rec.key();
        value = rec.value();
      } catch (Exception e) {
        //Verify it is deserializable as byte arrays
        throw new IOException("ConsumerRecord Exception");
      }
      // Size counts only the key and value bytes, not headers or other record overhead.
      recSize = key.length + value.length;
      numBytes += recSize;
      if (verifyKeys) {
        String keyStr = new String(key, "UTF-8");
        String[] tokens = keyStr.split(":");
        if (tokens.length != 4) {
          throw new IOException("Key " + keyStr + " not of correct format");
        }
        int partition = Integer.parseInt(tokens[2]);
        int seq = Integer.parseInt(tokens[3]);
        if (isTracingEnabled) System.out.println("Key " + keyStr + " ntokens " + tokens.length);
        // The stream token must be streamName plus exactly one character whose value is below
        // numStreams, so only stream indices 0 to 9 can pass. A non-numeric suffix throws
        // NumberFormatException rather than IOException.
        if (!((tokens[0].length() == streamName.length() + 1) && tokens[0].startsWith(streamName)) ||
            (Integer.parseInt(tokens[0].substring(streamName.length())) >= numStreams)) {
          throw new IOException("StreamName in key " + tokens[0] + " didnot match intial " +
              streamName + " and numstreams " + numStreams);
        }
        String recTopic = rec.topic();
        String[] recTopicTokens = recTopic.split(":");
        // Only the topic part of the record's topic is compared. The stream token was checked
        // against streamName above, not against rec.topic().
        if (!((recTopicTokens.length == 2) && tokens[1].equals(recTopicTokens[1]))) {
          throw new IOException("Topic in key " + tokens[1] + " mismatched. Expected " + recTopicTokens[1]);
        }
        if (partition != rec.partition()) {
          throw new IOException("Partition in key " + partition + " mismatched. Expected " + rec.partition());
        }
        if (keysInOrder) {
          VerifyPollingOrderedKey(tokens[0], tokens[1], partition, seq);
        } else {
          VerifyPollingUnorderedKey(tokens[0], tokens[1], partition, seq);
        }
        // Bytes are tallied per partition only when keys are verified.
        AddPerPartitonRecs(partitionMsgBytesMap, tokens[0],tokens[1], partition, recSize);
      }
    }
    if (verifyKeys) {
      for (Long size : partitionMsgBytesMap.values()) {
        // Only strictly greater fails; a batch of exactly maxPartitionFetchSize bytes is allowed.
        if (size > (maxPartitionFetchSize)) {
          System.out.println("Total msgbytes fetched " + size + " is greater than " + 
              (maxPartitionFetchSize));
          throw new IOException("Total msgbytes fetched " + size + " is greater than " + 
              (maxPartitionFetchSize));
        }
      }
    }
    stats.report(numBytes, recs.count());
  }

  /**
   * Requires each partition's seqs to arrive as 0, 1, 2, ... with no gaps or repeats. The first
   * seq must be 0, and each later one must be the stored value plus one; stored 4 means 5 is
   * required. allowDuplicateKeys is not consulted here, so a repeated seq fails.
   */
  private void VerifyPollingOrderedKey(String stName, String tpName, int partition, int seq) 
      throws IOException {
    PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
    Integer mappedSeq = partitionSeqMap.get(pinfo);

    int expSeq = 0;
    if (mappedSeq != null) {
      expSeq = mappedSeq.intValue() + 1;
    } 

    if (seq != expSeq) {
      throw new IOException("Current Seq " + seq + " for Stream " + stName + " Topic " + tpName + 
          " partition " + partition + " mismatched. Expected " + expSeq);
    }
    // Stored only after the check passes.
    partitionSeqMap.put(pinfo, seq);
  }

  /**
   * Accumulates this batch's bytes per partition; a partition's first record starts from recSize.
   */
  private void AddPerPartitonRecs(Hashtable<PartitionInfo, Long> pMap, String stName, String tpName, 
      int partition, long recSize) {
    PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
    Long oldSize = pMap.get(pinfo);
    long updatedSize = recSize;
    if (oldSize != null) {
      updatedSize += oldSize;
    }
    pMap.put(pinfo, updatedSize);

  }

  /**
   * Marks seq as seen in a per-partition flag array created on first use with numExpectedMsgs
   * slots. seq must therefore lie in 0 to numExpectedMsgs-1 for every topic, slow ones included; a
   * value out of range raises ArrayIndexOutOfBoundsException. A repeated seq throws unless
   * allowDuplicateKeys is set.
   */
  private void VerifyPollingUnorderedKey(String stName, String tpName, int partition, int seq) 
      throws IOException {
    PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
    boolean[] bitArray = partitionBArrayMap.get(pinfo);
    if (bitArray == null) {
      bitArray = new boolean[numExpectedMsgs];
      partitionBArrayMap.put(pinfo, bitArray);
    }
    if (bitArray[seq] && (!allowDuplicateKeys)) {
      throw new IOException("Duplicate key for Stream " + stName + " Topic " + tpName + 
          " partition " + partition + ". seq is " + seq);
    }
    bitArray[seq] = true;
  }

  /**
   * Parses the topic index after the prefix. Indices below numTopics are normal topics and expect
   * numExpectedMsgs; the rest are slow and expect numExpectedMsgs/1000 by integer division, e.g.
   * 1000 gives 1 and 500 gives 0.
   */
  private int NumExpectedMsgs(String topicName) {
    if (Integer.parseInt(topicName.substring(topicIntial.length())) < numTopics) {
      return numExpectedMsgs;
    } else {
      return (numExpectedMsgs / 1000);
    }
  }

  /**
   * The map must hold exactly one entry per expected partition. An entry appears only when a key
   * for that partition arrived, so every partition must have delivered at least one record.
   */
  private void VerifyPollingEnd() throws IOException {
    //Verify that we have sequence numbers for each expected partitions
    int totalNumTopics = numTopics + numSlowTopics;
    int totalPartitions = numStreams * totalNumTopics * numPartitions;

    if (keysInOrder) {
      if (partitionSeqMap.size() != totalPartitions) {
        throw new IOException("Total entries in hashmap " + partitionSeqMap.size() + 
            ", expected " + (totalPartitions));
      }
      Set<Map.Entry<PartitionInfo, Integer>> set = partitionSeqMap.entrySet();
      for (Map.Entry<PartitionInfo, Integer> entry : set) {
        // Ordered mode checks only the last seq, since the ordered check already ruled out gaps.
        // With 1000 expected the last must be 999; a slow topic expecting 1 must end at 0.
        int lastExpectedSeq = NumExpectedMsgs(entry.getKey().topicName()) - 1;
        if (entry.getValue().intValue() != (lastExpectedSeq)) {
          throw new IOException(entry.getKey() + ", Last seq received " + entry.getValue() +
              ", expected " + lastExpectedSeq);
        }
      }
    } else {
      if (partitionBArrayMap.size() != totalPartitions) {
        throw new IOException("Total entries in hashmap " + partitionBArrayMap.size() + ", expected " 
            + (totalPartitions));
      }
      Set<Map.Entry<PartitionInfo, boolean[]>> set = partitionBArrayMap.entrySet();
      for (Map.Entry<PartitionInfo, boolean[]> entry : set) {
        boolean[] barray = entry.getValue();
        // In this mode every slot up to the partition's expected count must be set: numExpectedMsgs
        // for normal topics and numExpectedMsgs/1000 for slow ones.
        for (int i = 0; i < NumExpectedMsgs(entry.getKey().topicName()); i ++) {
          if (!barray[i]) {
            throw new IOException("Message with seq " + i + " missing");
          }
        }
      }
    }
  }

  /**
   * Shared rebalance monitor: subscribed is the expected partition list, and actuallySubscribed is
   * a parallel flag array. Assigned and Revoked flip flags and recompute two latches,
   * allSubscribed when every flag is set and allUnsubscribed when none is. They then call
   * notifyAll so that the Wait methods, which block with no timeout, check again.
   */
  private final static class RebCb implements ConsumerRebalanceListener {
    List<TopicPartition> subscribed;
    boolean[] actuallySubscribed;
    /**
     * Starts false and is set only when every flag is true. It is cleared by any revoke of a
     * tracked partition or by Reallocate.
     */
    boolean allSubscribed = false;
    /**
     * Starts true because nothing is assigned yet; any assignment of a tracked partition clears
     * it.
     */
    boolean allUnsubscribed = true;
    /**
     * Consumers that onPartitionsRevoked polls briefly once nothing tracked is assigned.
     */
    List<Consumer<?,?>> consumers;

    RebCb(List<TopicPartition> partitions) {
      consumers = new ArrayList<Consumer<?,?>>();
      // Holds the caller's list itself, and the flag indexes refer to positions in that list.
      subscribed = partitions;
      actuallySubscribed =  new boolean[partitions.size()];
      for (int i = 0; i < actuallySubscribed.length; i++) {
        actuallySubscribed[i] = false;
      }
    }

    public void addConsumer(Consumer<?,?> consumer) {
      consumers.add(consumer);
    }

    /**
     * Maps flags onto a new list by equality: entries present in both lists keep their state, and
     * new ones start false. allSubscribed is cleared so that the next WaitForAllSubscribed waits
     * for the new partitions; allUnsubscribed is left unchanged.
     */
    public void Reallocate(List<TopicPartition> partitions) {
      boolean[] newArr =  new boolean[partitions.size()];
      for (int i = 0; i < partitions.size(); i++) {
        for (int j = 0; j < subscribed.size(); j++) {
          if (partitions.get(i).equals(subscribed.get(j))) {
            newArr[i] = actuallySubscribed[j];
          }
        }
      }
      subscribed = partitions;
      actuallySubscribed =  newArr;
      allSubscribed = false;
    }

    /**
     * Returns once allSubscribed is false, so it returns at once if a revoke already happened or
     * if not every partition was ever assigned.
     */
    public synchronized void WaitForRevoke() {
      while(AllSubscribed()) {
        try {
          wait();
        } catch (Exception e) {
        }
      }
    }

    public synchronized void WaitForAllSubscribed() {
      while(!AllSubscribed()) {
        try {
          wait();
        } catch (Exception e) {
        }
      }
    }

    public synchronized void WaitForAllUnsubscribed() {
      while(!AllUnsubscribed()) {
        try {
          wait();
        } catch (Exception e) {
        }
      }
    }

    public synchronized boolean AllSubscribed() {
      return allSubscribed;
    }

    public synchronized boolean AllUnsubscribed() {
      return allUnsubscribed;
    }

    /**
     * With an empty list the loop finds no unset flag and sets the latch at once.
     */
    public synchronized void setAllSubscribed() {
      for (int i = 0; i < actuallySubscribed.length; i++) {
        if (!actuallySubscribed[i]) {
          return;
        }
      }
      System.out.println("setting subscribed to true");
      allSubscribed = true;
    }

    public synchronized void setAllUnsubscribed() {
      for (int i = 0; i < actuallySubscribed.length; i++) {
        if (actuallySubscribed[i]) {
          return;
        }
      }
      System.out.println("setting unsubscribed to true");
      allUnsubscribed = true;
    }

    /**
     * Called by the consumer during a rebalance; it delegates so that the work runs under the
     * monitor.
     */
    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
      //Create an acutally assigned partitions. Check that all of them
      //should match the set of subscribed partitions in AllSubscribed
      Assigned(partitions);
    }

    /**
     * Partitions not in the tracked list are ignored. The assertion throws an AssertionError when
     * a tracked partition is assigned again with no revoke in between, for example when two
     * consumers get it at once.
     */
    public synchronized void Assigned(Collection<TopicPartition> partitions) {
      for (TopicPartition partition : partitions) {
        for (int i = 0; i < subscribed.size(); i++) {
          if (partition.equals(subscribed.get(i))) {
            Assert.assertTrue(!actuallySubscribed[i]);
            actuallySubscribed[i] = true;
            allUnsubscribed = false;
            break;
          }
        }
      }
      setAllSubscribed();
      notifyAll();
    }

    /**
     * After the synchronized update, if nothing tracked is still assigned, it polls each
     * registered consumer for 10 ms. It only prints a message if records arrive and does not fail
     * the test.
     */
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
      //Mark the revoked partitions as no longer subscribed
      Revoked(partitions);
      if (allUnsubscribed) {
        //when we got to 0 partitionsassigned;  lets check that the consumers
        //do not get messages
        for (Consumer<?,?> consumer : consumers) {
          ConsumerRecords<?,?> recs = consumer.poll(10);
          if (recs.count() != 0) {
            System.out.println("Got messages after all revoked");
          }

        }
      }
    }

    /**
     * Mirror of Assigned: revoking an untracked partition is ignored, and revoking one not marked
     * assigned fails the assertion.
     */
    public synchronized void Revoked(Collection<TopicPartition> partitions) {
      for (TopicPartition partition : partitions) {
        for (int i = 0; i < subscribed.size(); i++) {
          if (partition.equals(subscribed.get(i))) {
            Assert.assertTrue(actuallySubscribed[i]);
            actuallySubscribed[i] = false;
            allSubscribed = false;
            break;
          }
        } 
      }
      setAllUnsubscribed();
      notifyAll();
    }
  }

  /**
   * Accumulates bytes and message counts across polls; elapsed time runs from construction to
   * printReport.
   */
  private final class PerfStats{
    private long startTime;
    private long endTime = -1;
    private long totalBytes = 0;
    private long totalMsgs = 0;

    public PerfStats() {
      startTime = System.currentTimeMillis();
    }

    public synchronized void report(long bytes, long numMsgs) {
      totalBytes += bytes;
      totalMsgs += numMsgs;
    }

    /**
     * Rates use whole kilobytes per elapsed millisecond, times 1000: 2,048,000 bytes is 2000 KB,
     * which over 4000 ms prints 500 KB/s. The arithmetic is done in double, so zero elapsed ms
     * prints Infinity or NaN instead of throwing.
     */
    public synchronized void printReport() {
      endTime = System.currentTimeMillis();

      System.out.println("Total time (ms): " + (endTime - startTime));
      System.out.println("Total bytes received: " + totalBytes);
      System.out.println("Total messages received: " + totalMsgs);
      long bytesInKb = totalBytes/1024;
      System.out.println("Average nKBs/sec: " +  bytesInKb * 1.0/(endTime - startTime) * 1000);
      System.out.println("Average nMsgs/sec: " +  totalMsgs * 1.0/(endTime - startTime) * 1000);
    }
  }

  /**
   * Map key for per-partition verification state, built from the key's stream and topic tokens
   * plus the partition.
   */
  private class PartitionInfo {
    private final String streamName;
    private final String topicName;
    private final int partitionId;

    public  PartitionInfo(String streamName, String topicName, int partitionId) {
      this.streamName = streamName;
      this.topicName = topicName;
      this.partitionId = partitionId;
    }
    /**
     * Indicates if two <code>PartitionInfo</code> are the same
     * 
     * @param anObject
     *            a <code>PartitionInfo</code>.
     * @return <code>true</code> if the streamName, tpName and partitionid match
     */
    public boolean equals(Object anObject) {
      if (this == anObject) {
        return true;
      }
      if (anObject instanceof PartitionInfo) {
        PartitionInfo pinfo = (PartitionInfo)anObject;

        if (streamName.equals(pinfo.streamName()) && topicName.equals(pinfo.topicName()) &&
            (partitionId == pinfo.partitionId())) {
          return true;
        }
      }
      return false;
    }

    /**
     * Returns a hashcode for this PartitionInfo. The hashcode is computed
     * from topicName and partitionId.
     * 
     * @return the hash code for this PartitionInfo.
     */

    public int hashCode() {
      // Leaves out streamName, so the same topic and partition in different streams share a hash;
      // equals still tells them apart.
      return topicName.hashCode() + partitionId; 
    }

    public String toString() {
      return "Stream: " + streamName + " Topic: " + topicName + " Partition: " + partitionId;
    }

    public String streamName() {
      return streamName;
    }

    public String topicName() {
      return topicName;
    }

    public int partitionId() {
      return partitionId;
    }
  }

  /**
   * The numeric codes are the values accepted by -tedaction.
   */
  public enum TED_ACTION {
    kNone(0),
    kDeleteStream(1),
    kChangePerm(2);

    private final int val;

    private TED_ACTION(int val) {
      this.val = val;
    }

    public int getValue() {
      return val;
    }

    static TED_ACTION parseTedAction(int val) {
      switch(val) {
        case 0: return kNone;
        case 1: return kDeleteStream;
        case 2: return kChangePerm;
      }
      System.out.println("Invalid ted action " + val);
      return kNone;
    }
  }

  private class TedThread implements Runnable {
    private TED_ACTION action;
    private Listener listener;

    public TedThread(TED_ACTION action, Listener listener) {
      this.action = action;
      this.listener = listener;
    }

    public void run() {
      try {
        Random randomGenerator = new Random();
        // nextInt(10) yields 0 to 9, so the delay is 5 to 14 tenths of a second.
        int numTenthsOfSec = 5 + randomGenerator.nextInt(10);
        try {
          //Sleep for 500 to 1400 ms before waking up
          Thread.sleep(numTenthsOfSec * 100);
        } catch (Exception e) {}
        // kNone does nothing here; runWithException starts this thread only for other actions.
        if (action == TED_ACTION.kDeleteStream) {
          System.out.println("Ted Action DeleteStream");
          listener.DeleteStream();
        } else if (action == TED_ACTION.kChangePerm) {
          System.out.println("Ted Action ChangePerm");
          listener.ChangePerm();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
