package com.galvitor.streams.tests.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ProducerAndListenerDefaultStream extends BaseTest {

  // ID to generate logging information with
  private static final Logger _logger = LoggerFactory.getLogger(ProducerAndListenerDefaultStream.class);
  // Stream names used during test
  private static final String     STREAM     = "/jtest-" + ProducerAndListenerDefaultStream.class.getSimpleName();
  private static final String     DEFAULTSTREAM     = "/jtest-DEFAULTSTREAM";
  private static final String     STREAMLISTTOPIC     = STREAM + "-listtopic";
  private static final String     DEFAULTSTREAMLISTTOPIC     = "/jtest-DEFAULTSTREAM-listtopic";
  // This is an administrative reference to the stream metadata
  private static Admin madmin;
  // Default number of partitions per topic in the stream
  // DO NOT INCREASE, the tests expect everything in partition 0
  private static final int    numParts  = 1;

  /**
   * Streams left over from an aborted run are deleted first, with failures ignored, so
   * createStream does not fail on an existing path.
   */
  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);
    try {
      madmin.deleteStream(STREAM);
    } catch (Exception e) {
      // don't mind if failure to delete
    }
    try {
      madmin.deleteStream(DEFAULTSTREAM);
    } catch (Exception e) {
      // don't mind if failure to delete
    }
    try {
      madmin.deleteStream(STREAMLISTTOPIC);
    } catch (Exception e) {
      // don't mind if failure to delete
    }
    try {
      madmin.deleteStream(DEFAULTSTREAMLISTTOPIC);
    } catch (Exception e) {
      // don't mind if failure to delete
    }
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // Topics created without an explicit partition count get numParts = 1 partition. Every
    // partition-0 assert in this class relies on that.
    sdesc.setDefaultPartitions(numParts);
    madmin.createStream(STREAM, sdesc);
    madmin.createStream(DEFAULTSTREAM, sdesc);
    madmin.createStream(STREAMLISTTOPIC, sdesc);
    madmin.createStream(DEFAULTSTREAMLISTTOPIC, sdesc);
  }

  /**
   * The deletes are not guarded, so if one throws, the streams after it are left in place.
   */
  @AfterClass
  public static void cleanupTestClass() throws Exception {
    madmin.deleteStream(STREAM);
    madmin.deleteStream(DEFAULTSTREAM);
    madmin.deleteStream(STREAMLISTTOPIC);
    madmin.deleteStream(DEFAULTSTREAMLISTTOPIC);
  }

  /**
   * Sends every message twice, once to the bare topic name and once to STREAM:topic. The bare name
   * resolves to DEFAULTSTREAM only because the producer was built with
   * streams.producer.default.stream. Closes the producer, and the consumer too when one is given.
   * A null consumer checks only the producer side.
   */
  public void testProducerAndConsumer(int numMsgs, String topicname,
       KafkaProducer producer, KafkaConsumer consumer) throws Exception {
     // This the start of producer
    Future<RecordMetadata>[] futuresDefault = new Future[numMsgs];
    Future<RecordMetadata>[] futuresNonDefault = new Future[numMsgs];
    for (int i = 0; i < numMsgs; i++) {
      String key = "key-value" + i;
      String msg = "msg-value" + i;
      ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAM + ":" + topicname,
          key.getBytes(), msg.getBytes());
      futuresNonDefault[i] = producer.send(record);
      record = new ProducerRecord(topicname, key.getBytes(), msg.getBytes());
      futuresDefault[i] = producer.send(record);
    }
    // Flush before reading the futures so every send has completed. The producer is closed here,
    // so callers must not reuse it.
    producer.flush();
    producer.close();
    // Starts at -1 so any first offset passes. After that, offsets must strictly increase, which
    // holds because each topic has a single partition.
    long offset = -1 ;
    for (Future<RecordMetadata> future : futuresDefault) {
      RecordMetadata rm = future.get();
      // Since there is a single partition fixed offsets would do in assert
      Assert.assertTrue(rm.partition() == 0);
      Assert.assertTrue(offset < rm.offset());
      offset = rm.offset();
      // The record was sent to the bare topic name but is reported under the qualified
      // DEFAULTSTREAM name. That mapping is what this test checks.
      Assert.assertTrue(rm.topic().equals(DEFAULTSTREAM + ":" + topicname));
    }
    offset = -1;
    for (Future<RecordMetadata> future : futuresNonDefault) {
      RecordMetadata rm = future.get();
      // Since there is a single partition fixed offsets would do in assert
      Assert.assertTrue(rm.partition() == 0);
      Assert.assertTrue(offset < rm.offset());
      offset = rm.offset();
      Assert.assertTrue(rm.topic().equals(STREAM + ":" + topicname));
    }
    // This is the end of producer
    // This is the start of consumer
    // If null passed, then consumer not used
    if (consumer == null) {
      return;
    }
    // The bare name depends on streams.consumer.default.stream to resolve to DEFAULTSTREAM.
    List<String> topics = new ArrayList<String>(2);
    topics.add(topicname);
    topics.add(STREAM + ":" + topicname);
    // We can rebalance immediately because we know the number of TPs
    RebalanceCb cb = new RebalanceCb();
    consumer.subscribe(topics, cb);
    // Wait for assign callback
    cb.assignDone();
    // Poll until all records from both topics have been seen.
    boolean done = false;
    int countDefault =  0;
    int countNonDefault = 0;
    // There is no timeout: too few records keeps this loop polling forever. The exit check uses
    // ==, so a count that passes numMsgs also never ends the loop. Each test therefore uses its
    // own topic name, which keeps other records out.
    while (!done) {
      ConsumerRecords<byte[], byte[]> recs = consumer.poll(1000);
      Iterator<ConsumerRecord<byte[], byte[]>> defaultTopic =
                recs
                .records(new TopicPartition(DEFAULTSTREAM + ":" + topicname, 0))
                .iterator();
      while (defaultTopic.hasNext()) {
        ConsumerRecord<byte[], byte[]> oneRecord = defaultTopic.next();
        // Offsets can vary because default setttings might exist in stream
        // from previous runs.
        Assert.assertTrue( oneRecord.partition() == 0 );
        Assert.assertTrue( oneRecord.topic().equals(DEFAULTSTREAM + ":" + topicname) );
        countDefault++;
      }
      Iterator<ConsumerRecord<byte[], byte[]>> nonDefaultTopic =
          recs
          .records(new TopicPartition(STREAM + ":" + topicname, 0))
          .iterator();
      while (nonDefaultTopic.hasNext()) {
        ConsumerRecord<byte[], byte[]> oneRecord = nonDefaultTopic.next();
        // Offsets can vary because default settings might exist in stream
        // from previous runs.
        Assert.assertTrue( oneRecord.partition() == 0 );
        Assert.assertTrue( oneRecord.topic().equals(STREAM + ":" + topicname) );
        countNonDefault++;
      }
      // Finishes only when both topics have delivered exactly numMsgs records. With numMsgs = 0
      // this holds after the first poll.
      if ((countDefault == numMsgs) && (countNonDefault == numMsgs)) {
        done = true;
      }
    }
    consumer.close();
  }

  // Producer Tests
  @Test
  public void testDefaultStreamNameForProducer() throws Exception {
    int numMsgs = 10;
    String topicname= "producertest";
    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    // The key name comes from the MarlinConfigDefaults instance rather than a literal. It is set
    // to false for this producer.
    props.put(cdef.getParallelFlushersPerPartition(), "false");
    // New Key for default stream
    props.put("streams.producer.default.stream", DEFAULTSTREAM);
    KafkaProducer producer = new KafkaProducer(props);
    testProducerAndConsumer(numMsgs, topicname, producer, null);
  }

  // Consumer Tests
  @Test
  public void testDefaultStreamNameForConsumer() throws Exception {
    int numMsgs = 10;
    // Create topic
    String topicname= "consumertest";
    // The topic is created in both streams before subscribing, so the assignment holds both
    // partitions at once.
    madmin.createTopic(DEFAULTSTREAM, topicname);
    madmin.createTopic(STREAM, topicname);
    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // Start from the beginning
    props.put("auto.offset.reset", "earliest");
    // New Key for default stream
    props.put("streams.consumer.default.stream", DEFAULTSTREAM);
    KafkaConsumer consumer = new KafkaConsumer(props);
    // Subscribe to two topics
    List<String> topics = new ArrayList<String>(2);
    topics.add(topicname);
    topics.add(STREAM + ":" + topicname);
    // Rebalance immediately because we know the number of TPs
    RebalanceCb cb = new RebalanceCb();
    consumer.subscribe(topics, cb);
    // Wait for assign callback
    cb.assignDone();
    // Both are reported with qualified names even though the subscription used a bare name, so
    // they can be compared with the qualified sets below.
    Set<String> subscription = consumer.subscription();
    Set<TopicPartition> assignment = consumer.assignment();
    // Set needed for equality checking.
    Set<String> correctSubscription = new HashSet<String>();
    correctSubscription.add(DEFAULTSTREAM + ":" + topicname);
    correctSubscription.add(STREAM + ":" + topicname);
    // Set needed for equality checking.
    Set<TopicPartition> correctAssignment = new HashSet<TopicPartition>();
    correctAssignment.add(new TopicPartition(DEFAULTSTREAM + ":" + topicname, 0));
    correctAssignment.add(new TopicPartition(STREAM + ":" + topicname, 0));
    // Check number of TPs is the same in subscription and assignment
    Assert.assertTrue(subscription.size() == assignment.size());
    // Subscription should contain correct topic names
    Assert.assertTrue(correctSubscription.equals(subscription));
    // Assignment should contain correct topic names and partitions
    Assert.assertTrue(correctAssignment.equals(assignment));
    // Now check position. The position of the default stream topic
    // is expected to be zero.
    Assert.assertTrue(consumer.position(new TopicPartition(topicname, 0)) == 0);
    // Now commit specific offsets
    Map<TopicPartition, OffsetAndMetadata> toCommit =
      new HashMap<TopicPartition, OffsetAndMetadata>();
    // Committed through the bare name and read back below through the qualified one, which shows
    // both names refer to the same partition. 100 and 200 differ, so a mix-up between the two
    // streams would fail the asserts. The topics are empty, so these offsets point past any data.
    toCommit.put(new TopicPartition(topicname, 0), new OffsetAndMetadata(100));
    toCommit.put(new TopicPartition(STREAM + ":" + topicname, 0),new OffsetAndMetadata(200));
    consumer.commitSync(toCommit);
    // Check with consumer.committed()
    Assert.assertTrue(consumer.committed(new TopicPartition(topicname, 0)).offset() == 100);
    Assert.assertTrue(consumer.committed(new TopicPartition(DEFAULTSTREAM +
      ":" + topicname, 0)).offset() == 100);
    Assert.assertTrue(consumer.committed(new TopicPartition(STREAM + ":" + topicname, 0))
      .offset() == 200);
    // Clears the group subscription so the manual assign() below is the only source of partitions.
    consumer.unsubscribe();
    // After unsubscription, both subscription and assignment are empty.
    // However, we give manual partition assignment now. There is no rebalancing.
    // Consumer should read committed offsets immediately.
    List<TopicPartition> partitions =
      new ArrayList<TopicPartition>(2);
    // We assign default and non-default stream topic for a manual assignment.
    partitions.add(new TopicPartition(topicname, 0));
    partitions.add(new TopicPartition(STREAM + ":" + topicname, 0));
    // Bare names given to assign() are also resolved, so the assignment equals correctAssignment,
    // which uses DEFAULTSTREAM names.
    consumer.assign(partitions);
    subscription = consumer.subscription();
    assignment = consumer.assignment();
    // Manual assignment leaves the subscription empty.
    Assert.assertTrue((subscription.isEmpty()));
    // Assignment should contain two TPs
    Assert.assertTrue(assignment.size() == 2);
    Assert.assertTrue(correctAssignment.equals(assignment));
    consumer.close();
  }

  // Producer And Consumer tests
  @Test
  public void testDefaultStreamNameForProducerAndConsumer() throws Exception {
    int numMsgs = 10;
    String topicname= "listenerPollTest";
    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    // Create producer properties
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(cdef.getParallelFlushersPerPartition(), "false");
    // New Key for default stream
    props.put("streams.producer.default.stream", DEFAULTSTREAM);
    // Now create producer
    KafkaProducer producer = new KafkaProducer(props);
    // Now create consumer properties
    props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // Start from the beginning
    props.put("auto.offset.reset", "earliest");
    // New Key for default stream
    props.put("streams.consumer.default.stream", DEFAULTSTREAM);
    // Now create consumer
    KafkaConsumer consumer = new KafkaConsumer(props);
    // Now start test
    testProducerAndConsumer(numMsgs, topicname, producer, consumer);
  }

  // List Topic tests
  @Test
  public void testListTopicsForConsumer() throws Exception {
    // Create topics
    String topicname= "list";
    // Topic listN gets N + 1 partitions, from list0 with 1 up to list30 with 31, so each topic's
    // partition count can be checked from its name.
    int numTopics = 31;
    for (int i = 0; i < numTopics; i++) {
      madmin.createTopic(DEFAULTSTREAMLISTTOPIC, topicname + i, i + 1);
      madmin.createTopic(STREAMLISTTOPIC, topicname + i, i + 1);
    }
    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // Start from the beginning
    props.put("auto.offset.reset", "earliest");
    // Now create consumer
    KafkaConsumer consumer = new KafkaConsumer(props);
    // Maps for listTopic call
    Map<String, List<PartitionInfo>> listTopicWithoutString = null;
    Map<String, List<PartitionInfo>> listTopicWithString = null;
    // No default stream associated at consumer, so listTopics() without
    // a stream name is expected to find no topics.
    listTopicWithoutString = consumer.listTopics();
    // This consumer has no default stream, so the no-argument call finds nothing.
    Assert.assertTrue(listTopicWithoutString.size() == 0);
    listTopicWithString = consumer.listTopics(STREAMLISTTOPIC);
    Assert.assertTrue(listTopicWithString.size() == numTopics);
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    String prefix = STREAMLISTTOPIC + ":" + topicname;
    // Collecting the parsed numbers in a set catches duplicates, so size == numTopics means every
    // topic appeared once.
    Set<Integer> seenTopics = new HashSet<Integer>();
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      // Strips STREAMLISTTOPIC:list to leave the number. For example, list12 gives "12", so 13
      // partitions are expected.
      key  = key.substring(prefix.length());
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that all numTopics were seen
    Assert.assertTrue(seenTopics.size() == numTopics);
    // Now do the same with the other stream
    listTopicWithString = consumer.listTopics(DEFAULTSTREAMLISTTOPIC);
    Assert.assertTrue(listTopicWithString.size() == numTopics);
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    prefix = DEFAULTSTREAMLISTTOPIC + ":" + topicname;
    seenTopics = new HashSet<Integer>();
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      key  = key.substring(prefix.length());
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that numTopics were seen
    Assert.assertTrue(seenTopics.size() == numTopics);
    // Now test get by topic pattern.
    // Try to match topics with prefix listA. No match expected
    String topicPattern = "listA.*";
    Pattern pattern = Pattern.compile(topicPattern);
    listTopicWithString = consumer.listTopics(pattern);
    Assert.assertTrue(listTopicWithString.size() == 0);
    // Try to match stream + ":" + topicnames with prefix listA. No match expected
    pattern = Pattern.compile(STREAMLISTTOPIC + ":" + topicPattern);
    listTopicWithString = consumer.listTopics(pattern);
    Assert.assertTrue(listTopicWithString.size() == 0);
    // Try to match topics matching list<single char>.
    topicPattern = "list.$";
    pattern = Pattern.compile(topicPattern);
    listTopicWithString = consumer.listTopics(pattern);
    // Since the Pattern passed is without any stream name and the
    // consumer has no default stream, no match is expected
    Assert.assertTrue(listTopicWithString.size() == 0);
    // Try to match stream + ":" + topicnames with suffix list<single char>
    pattern = Pattern.compile(STREAMLISTTOPIC + ":" + topicPattern);
    listTopicWithString = consumer.listTopics(pattern);
    Assert.assertTrue(listTopicWithString.size() == 10);
    // List<single char> matches list0, list1, ..., list9. A total of ten topics.
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    prefix = STREAMLISTTOPIC + ":" + topicname;
    seenTopics = new HashSet<Integer>();
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      key  = key.substring(prefix.length());
      // Now have to parse this String to an Integer
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that ten topics were seen
    Assert.assertTrue(seenTopics.size() == 10);
    // Now close consumer and do a similar set of tests.
    // Only difference is that we now open a consumer with a specified default stream
    consumer.close();
    props = new Properties();
    props.put("key.deserializer",
      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // Start from the beginning
    props.put("auto.offset.reset", "earliest");
    // New key for default stream
    props.put("streams.consumer.default.stream", DEFAULTSTREAMLISTTOPIC);
    // Now create consumer
    consumer = new KafkaConsumer(props);
    // No parameter overload. No stream name specified.
    // This combines topics effectively from stream DEFAULTSTREAMLISTTOPIC and mapr/DEFAULT
    listTopicWithoutString = consumer.listTopics();
    // Since there is no stream mapr/DEFAULT, just expect topics from DEFAULTSTREAMLISTTOPIC
    Assert.assertTrue(listTopicWithoutString.size() == numTopics);
    // Now call with null, the old legacy way
    String nullString = null;
    // A typed null variable is needed here. A bare null literal would make the call ambiguous
    // between listTopics(String) and listTopics(Pattern).
    listTopicWithoutString = consumer.listTopics(nullString);
    // Just expect topics from DEFAULTSTREAMLISTTOPIC
    Assert.assertTrue(listTopicWithoutString.size() == numTopics);
    seenTopics = new HashSet<Integer>();
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    prefix = DEFAULTSTREAMLISTTOPIC + ":" + topicname;
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithoutString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      key  = key.substring(prefix.length());
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that all numTopics were seen
    Assert.assertTrue(seenTopics.size() == numTopics);
    // Now pass complete path for the default stream
    listTopicWithString = consumer.listTopics(DEFAULTSTREAMLISTTOPIC);
    Assert.assertTrue(listTopicWithString.size() == numTopics);
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    prefix = DEFAULTSTREAMLISTTOPIC + ":" + topicname;
    seenTopics = new HashSet<Integer>();
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      key  = key.substring(prefix.length());
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that all numTopics were seen
    Assert.assertTrue(seenTopics.size() == numTopics);
    // Now pass complete path for a different stream
    listTopicWithString = consumer.listTopics(STREAMLISTTOPIC);
    Assert.assertTrue(listTopicWithString.size() == numTopics);
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    prefix = STREAMLISTTOPIC + ":" + topicname;
    seenTopics = new HashSet<Integer>();
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      key  = key.substring(prefix.length());
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that all numTopics were seen
    Assert.assertTrue(seenTopics.size() == numTopics);
    // Now test get topic by pattern.
    // Try to match topics with prefix listA. No match expected
    topicPattern = "listA.*";
    pattern = Pattern.compile(topicPattern);
    listTopicWithString = consumer.listTopics(pattern);
    Assert.assertTrue(listTopicWithString.size() == 0);
    // Try to match stream + ":" + topicpattern with prefix listA. No
    // match expected
    pattern = Pattern.compile(STREAMLISTTOPIC + ":" + topicPattern);
    listTopicWithString = consumer.listTopics(pattern);
    Assert.assertTrue(listTopicWithString.size() == 0);
    // Try to match topics matching list<single char>. All match expected
    topicPattern = "list.$";
    pattern = Pattern.compile(topicPattern);
    // With a default stream set, a pattern without a stream name matches inside
    // DEFAULTSTREAMLISTTOPIC. The keys come back prefixed with that stream.
    listTopicWithString = consumer.listTopics(pattern);
    // Since the Pattern passed is without any stream name,
    // all matched topic names should be prepended with
    // stream (specified at streams consumer default stream or DEFAULT)
    Assert.assertTrue(listTopicWithString.size() == 10);
    // List<single char> matches list0, list1, ..., list9. A total of ten topics.
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    prefix = DEFAULTSTREAMLISTTOPIC + ":" + topicname;
    seenTopics = new HashSet<Integer>();
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      key  = key.substring(prefix.length());
      // Now have to parse this String to an Integer
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that ten topics were seen
    Assert.assertTrue(seenTopics.size() == 10);
    // Try to match stream + ":" + topicnames with suffix list<single char>
    pattern = Pattern.compile(STREAMLISTTOPIC + ":" + topicPattern);
    listTopicWithString = consumer.listTopics(pattern);
    Assert.assertTrue(listTopicWithString.size() == 10);
    // List<single char> matches list0, list1, ..., list9. A total of ten topics.
    // Now we need to check the number of partitions of each topic.
    // But that depends on the topic name, and must be extracted.
    prefix = STREAMLISTTOPIC + ":" + topicname;
    seenTopics = new HashSet<Integer>();
    for (Map.Entry<String, List<PartitionInfo>> entry :
        listTopicWithString.entrySet()) {
      String key = entry.getKey();
      Assert.assertTrue(key.startsWith(prefix));
      key  = key.substring(prefix.length());
      // Now have to parse this String to an Integer
      int number = Integer.parseInt(key);
      // Record the number of topic seen
      seenTopics.add(number);
      Assert.assertTrue(entry.getValue().size() == (number + 1));
    }
    // Assert that ten topics were seen
    Assert.assertTrue(seenTopics.size() == 10);
    consumer.close();
  }

  /**
   * Tracks rebalance callbacks as one-shot flags. A waiter blocks on this object's monitor until
   * the matching callback sets its flag, then clears the flag so a later wait needs a fresh
   * callback.
   */
  public final class RebalanceCb implements ConsumerRebalanceListener {
    /* In rebalance callbacks, we just change the state and notify anyone interested. */
    private boolean revoked;
    private boolean assigned;
    public RebalanceCb() {
      this.revoked = false;
      this.assigned = false;
    }
    /**
     * Drops any callback not yet waited for, so the next wait needs a new callback.
     */
    public synchronized void clear() {
      this.revoked = false;
      this.assigned = false;
    }
    /**
     * Same one-shot rule as assignDone(), but for revocation.
     */
    public synchronized void revokeDone() {
      while (!revoked) {
        try {
          {
            this.wait();
          }
        } catch (Exception e) {
        }
      }
      this.revoked = false;
    }
    /**
     * Has no timeout and does not poll the consumer, so it returns only once onPartitionsAssigned
     * has run. The while loop re-checks the flag, so a spurious wakeup or an interrupt, which is
     * caught and ignored, never ends the wait early.
     */
    public synchronized void assignDone() {
      while (!assigned) {
        try {
          {
            this.wait();
          }
        } catch (Exception e) {
        }
      }
      // Reset here so the next assignDone() waits for the next assignment instead of returning on
      // this one.
      this.assigned = false;
    }
    @Override
    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
      // Setting the flag under the same monitor the waiters use means a notify cannot fall between
      // their flag check and their wait().
      synchronized (this) {
        assigned = true;
        this.notifyAll();
      }
    }

    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
      synchronized (this) {
        revoked = true;
        this.notifyAll();
      }
    }
  }
}
