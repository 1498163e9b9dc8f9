/*
 * Cluster tests for the Kafka consumer and producer clients running against streams: most tests
 * create their own stream and topics through the static admin, write data, exercise one consumer
 * feature, assert on the result and delete the stream. The features covered are close with a
 * timeout, beginningOffsets and endOffsets (including missing streams, topics and partitions),
 * offsetsForTimes on producer-set timestamps, pause and resume, record timestamp types, poll
 * options through the Producer, Listener and ListenerV10 helpers, and consumer interceptor
 * callbacks. setupTest runs first and clears streams left by earlier runs. The admin it creates is
 * shared by every test and by the background threads that add topics or partitions in the timeout
 * tests. getProducer and getConsumer build byte-array clients, interceptorProduceAndConsumeMsgs
 * drives the two polls the interceptor tests count on, and CommitCb lets a test block until an
 * asynchronous commit reports back.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.TimestampType;
import com.galvitor.streams.TopicDescriptor;
import com.galvitor.streams.listener.Listener;
import com.galvitor.streams.listener.ListenerV10;
import com.galvitor.streams.producer.Producer;
import com.galvitor.streams.tests.producer.ProducerMultiTest;
import com.galvitor.streams.tests.producer.SendMessagesToProducer;
import com.galvitor.streams.tests.producer.SendTimedMessagesToProducer;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grouped under the ClusterTest category for JUnit category filtering; the tests talk to real
 * streams through the shared admin and real client objects, with no mocks.
 */
@Category(ClusterTest.class)
public class ListenerV10Test extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(ListenerV10Test.class);
  /**
   * Every stream path used here starts with "/jtest-ListenerV10Test-". A topic is then addressed
   * by appending ":" and the topic name, as in PREFIX + "closewithtimeout" + ":t".
   */
  private static final String PREFIX = "/jtest-" + ListenerV10Test.class.getSimpleName() + "-";
  /**
   * Assigned once in setupTest and then shared by all tests, including the background threads in
   * the timeout tests that create topics or widen them while a consumer call is waiting. It is not
   * closed in this class.
   */
  private static Admin madmin;
  /**
   * Partitions per topic in the offset and close tests.
   */
  private static final int numParts = 4;

  /**
   * Runs once before any test and deletes streams a previous run may have left behind, so the
   * createStream calls in the tests don't meet an existing path. Each delete has its own empty
   * catch, so a stream that doesn't exist, or any other failure, is ignored and the next name is
   * still tried.
   */
  @BeforeClass
  public static void setupTest() throws Exception {
    Configuration conf = new Configuration();
    // The admin is built from a new Hadoop Configuration with its default resources, so it reaches
    // whatever cluster those settings point at.
    madmin = Streams.newAdmin(conf);

    String sname = PREFIX + "pollMaxRecords";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenertimedmessages";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenerlogtimedmessages";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listeneredittimedmessages";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    /*Interceptor*/
    sname = PREFIX + "listenerinterceptoronconsume";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenerinterceptorasync";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenerinterceptorautocommit";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenerinterceptorasynccb";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenerinterceptorasynccbpart";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenerinterceptorsync";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
    sname = PREFIX + "listenerinterceptorsyncpart";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    // The poll-option and header tests create their stream under the base name with "0" appended,
    // so that suffixed path is the one removed here.
    sname = PREFIX + "pollmaxfetchsize";
    try {
      madmin.deleteStream(sname + "0");
    } catch (Exception e) {
    }
    sname = PREFIX + "pollMaxRecords";
    try {
      madmin.deleteStream(sname + "0");
    } catch (Exception e) {
    }
    sname = PREFIX + "headers";
    try {
      madmin.deleteStream(sname + "0");
    } catch (Exception e) {
    }

    // Several names from here on repeat ones above; a second delete of a stream that is already
    // gone just ends in the empty catch.
    sname = PREFIX + "listenertimeindex";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "listenertimeindexmultiplefeeds";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "listenertimedmessages";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "listenerlogtimedmessages";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "listeneredittimedmessages";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "listenerpaused";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "endoffsetssingle";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "endoffsetsmultitopics";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "endoffsetstopictimeout";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "endoffsetsparttimeout";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "endoffsetsmultistreams1";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "endoffsetsmultistreams2";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "endoffsetsnostream";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "begoffsetssingle";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "begoffsetsmultitopics";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "begoffsetsmultistreams1";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
    sname = PREFIX + "begoffsetsmultistreams2";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}

    sname = PREFIX + "closewithtimeout";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}

    sname = PREFIX + "closewithlargetimeout";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {}
  }

  /**
   * Checks that close given a generous 50 s limit still returns within 2 s for both clients: the
   * producer after 40,000 queued sends, and the consumer after a few polls and an unsubscribe.
   */
  @Test
  public void testCloseWithLargeTimeout() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setCompressionAlgo("off");
    String sname = PREFIX + "closewithlargetimeout";
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    // The topic gets numParts partitions, which the send loop and the assignment check below both
    // rely on.
    madmin.createTopic(sname, "t", numParts);

    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");

    // Only the two serializers are set here, so every other producer setting is the client
    // default, unlike getProducer which adds a streams setting.
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);

    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    // With earliest reset and no stored position, the consumer starts reading from the oldest
    // records of each partition.
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, true);
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    // One fixed 10-byte key and value are reused for every record: 10,000 rounds over 4 partitions
    // gives 40,000 sends.
    int numMsgs = 10000;
    byte[] key = new byte[10];
    byte[] value = new byte[10];
    String streamTopicName = sname + topicName;
    for (int i = 0; i < numMsgs; i++) {
      for (int j = 0; j < numParts; j++) {
        // The partition is passed explicitly, so record j of each round goes to partition j
        // regardless of its key.
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(streamTopicName, j, key, value);
        kafkaproducer.send(record);
      }
    }
    // Only the close is timed: close waits for outstanding sends up to the limit, and the
    // assertion requires that whole wait to take under 2000 ms.
    long startTime = System.currentTimeMillis();
    kafkaproducer.close(50, TimeUnit.SECONDS);
    long stopTime = System.currentTimeMillis();
    Assert.assertTrue(stopTime-startTime < 2000);

    List<String> topics = new ArrayList<String>();
    topics.add(streamTopicName);
    // Subscription uses the full stream path plus topic as the topic name.
    kafkaconsumer.subscribe(topics);
    int totalNumMsgs = 0;
    // The assertion expects all 4 partitions to be assigned right after subscribe, before the
    // first poll.
    Set<TopicPartition> subscribed = kafkaconsumer.assignment();
    Assert.assertTrue(subscribed.size() == numParts);
    // Four polls of up to 1000 ms each, so the consumer holds fetched data and positions before it
    // unsubscribes and closes.
    for (int i = 0; i < 4 ; i++) {
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(1000);
      totalNumMsgs += recs.count();
    }
    kafkaconsumer.unsubscribe();
    // Same 2000 ms bound for the consumer close after unsubscribe, with up to 50 s allowed.
    startTime = System.currentTimeMillis();
    kafkaconsumer.close(50, TimeUnit.SECONDS);
    stopTime = System.currentTimeMillis();
    Assert.assertTrue(stopTime-startTime < 2000);
    madmin.deleteStream(sname);
  }

  /**
   * Same setup as the large-timeout test, but both clients are closed with only 1 ms to spare, and
   * there is no timing or message-count assertion: the test passes as long as nothing throws.
   */
  @Test
  public void testCloseWithTimeout() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setCompressionAlgo("off");
    String sname = PREFIX + "closewithtimeout";
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    madmin.createTopic(sname, "t", numParts);

    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArraySerializer");

    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);

    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, true);
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    int numMsgs = 10000;
    byte[] key = new byte[10];
    byte[] value = new byte[10];
    String streamTopicName = sname + topicName;
    for (int i = 0; i < numMsgs; i++) {
      for (int j = 0; j < numParts; j++) {
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(streamTopicName, j, key, value);
        kafkaproducer.send(record);
      }
    }

    // A 1 ms limit gives close almost no time to wait for sends in flight, so the polls below may
    // see fewer than 40,000 records; nothing afterwards depends on that count.
    kafkaproducer.close(1, TimeUnit.MILLISECONDS);

    List<String> topics = new ArrayList<String>();
    topics.add(streamTopicName);
    kafkaconsumer.subscribe(topics);
    int totalNumMsgs = 0;
    Set<TopicPartition> subscribed = kafkaconsumer.assignment();
    Assert.assertTrue(subscribed.size() == numParts);
    for (int i = 0; i < 4 ; i++) {
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(1000);
      totalNumMsgs += recs.count();
    }
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close(1, TimeUnit.MILLISECONDS);
    madmin.deleteStream(sname);
  }

  /**
   * One beginningOffsets call covers partitions from two different streams: 256 messages per
   * partition go to stream 1 topic t1 and 128 per partition to stream 2 topic t2, and each of the
   * 8 partitions is still expected to begin at offset 0.
   */
  @Test
  public void testBegOffsetsMultipleStreams() throws IOException {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    String sname1 = PREFIX + "begoffsetsmultistreams1";
    madmin.createStream(sname1, sdesc);
    String sname2 = PREFIX + "begoffsetsmultistreams2";
    madmin.createStream(sname2, sdesc);
    String topicName1 = ":t1";
    madmin.createTopic(sname1, "t1", numParts);
    String topicName2 = ":t2";
    madmin.createTopic(sname2, "t2", numParts);

    KafkaProducer<byte[], byte[]> kafkaproducer1 = getProducer();
    KafkaProducer<byte[], byte[]> kafkaproducer2 = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    int numMsgs[] = new int[2];
    numMsgs[0] = 256;
    numMsgs[1] = 128;
    // The callback is sized to numMsgs per partition times numParts: 256 x 4 = 1024 here and 128 x
    // 4 = 512 for the second producer.
    ProducerMultiTest.CountCallback cb1 = new ProducerMultiTest.CountCallback(numMsgs[0] * numParts);
    SendMessagesToProducer producer1 =
        new SendMessagesToProducer(kafkaproducer1, cb1, sname1 + topicName1, numParts, numMsgs[0]);
    // run() is called directly rather than on a new thread, so the sending code finishes on the
    // test thread before any offsets are queried.
    producer1.run();
    ProducerMultiTest.CountCallback cb2 = new ProducerMultiTest.CountCallback(numMsgs[1] * numParts);
    SendMessagesToProducer producer2 =
        new SendMessagesToProducer(kafkaproducer2, cb2, sname2 + topicName2, numParts, numMsgs[1]);
    producer2.run();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    for (int j = 0; j < numParts; j++) {
      TopicPartition tp = new TopicPartition(sname1 + topicName1, j);
      tpList.add(tp);
    }
    // The second stream's partitions are added in reverse. The result is a map keyed by
    // TopicPartition, so the lookups below don't depend on the order the partitions were requested
    // in.
    for (int j = numParts - 1; j >= 0; j--) {
      TopicPartition tp = new TopicPartition(sname2 + topicName2, j);
      tpList.add(tp);
    }
    // A single call spans both streams, so the client has to gather offsets from each stream and
    // return them in one map.
    Map<TopicPartition, Long> out = kafkaconsumer.beginningOffsets(tpList);
    // tpArray mirrors tpList, so index j + i * numParts picks slot j of block i: block 0 holds
    // stream 1's t1 partitions 0..3, block 1 holds stream 2's t2 partitions 3..0.
    TopicPartition[] tpArray = new TopicPartition[numParts * 2];
    tpList.toArray(tpArray);
    System.err.println("out size: " + out.size());
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < numParts; j++) {
        System.err.println("numMsgs : " + numMsgs + " out Offset : " + out.get(tpArray[i]) + " " + "index : " + i);
        Assert.assertTrue(out.get(tpArray[j + i * numParts]) == 0);
      }
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname1);
    madmin.deleteStream(sname2);
  }

  /**
   * Same check as the multiple-streams case but with both topics in one stream and t1's partitions
   * listed in reverse; all 8 beginning offsets must be 0 despite 256 and 128 messages per
   * partition.
   */
  @Test
  public void testBegOffsetsMultipleTopics() throws IOException {
    String sname = PREFIX + "begoffsetsmultitopics";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName1 = ":t1";
    madmin.createTopic(sname, "t1", numParts);
    String topicName2 = ":t2";
    madmin.createTopic(sname, "t2", numParts);

    KafkaProducer<byte[], byte[]> kafkaproducer1 = getProducer();
    KafkaProducer<byte[], byte[]> kafkaproducer2 = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    int numMsgs[] = new int[3];
    numMsgs[0] = 256;
    numMsgs[1] = 128;
    ProducerMultiTest.CountCallback cb1 = new ProducerMultiTest.CountCallback(numMsgs[0] * numParts);
    SendMessagesToProducer producer1 =
        new SendMessagesToProducer(kafkaproducer1, cb1, sname + topicName1, numParts, numMsgs[0]);
    producer1.run();
    ProducerMultiTest.CountCallback cb2 = new ProducerMultiTest.CountCallback(numMsgs[1] * numParts);
    SendMessagesToProducer producer2 =
        new SendMessagesToProducer(kafkaproducer2, cb2, sname + topicName2, numParts, numMsgs[1]);
    producer2.run();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    for (int j = numParts - 1; j >= 0; j--) {
      TopicPartition tp = new TopicPartition(sname + topicName1, j);
      tpList.add(tp); // calling beginning offsets with reverse order of partitions
    }
    for (int j = 0; j < numParts; j++) {
      TopicPartition tp = new TopicPartition(sname + topicName2, j);
      tpList.add(tp);
    }
    // Both topics go into one request; block 0 of the result is t1 in reverse order and block 1 is
    // t2 in order.
    Map<TopicPartition, Long> out = kafkaconsumer.beginningOffsets(tpList);
    TopicPartition[] tpArray = new TopicPartition[numParts * 2];
    tpList.toArray(tpArray);
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < numParts; j++) {
        System.err.println("numMsgs : " + numMsgs + " out Offset : " + out.get(tpArray[i]) + " " + "index : " + i);
        Assert.assertTrue(out.get(tpArray[j + i * numParts]) == 0);
      }
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Beginning offsets of a topic holding 256 messages per partition must all be 0; the same
   * consumer is then asked about a topic created after that first query, whose 4 empty partitions
   * must also begin at 0.
   */
  @Test
  public void testBegOffsetsSingleTopic() throws IOException {
    String sname = PREFIX + "begoffsetssingle";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    // Both clients exist before the topic is created; neither touches it until after createTopic.
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", numParts);
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, numParts, numMsgs);
    producer.run();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      TopicPartition tp = new TopicPartition(sname + topicName, i);
      tpList.add(tp);
    }
    // Partitions are asked for in order 0..3, so tpArray[i] is partition i.
    Map<TopicPartition, Long> out = kafkaconsumer.beginningOffsets(tpList);
    TopicPartition[] tpArray = new TopicPartition[numParts];
    tpList.toArray(tpArray);
    for (int i = 0; i < numParts; i++) {
      System.err.println("numMsgs : " + numMsgs + " out Offset : " + out.get(tpArray[i]) + " index : " + i);
      Assert.assertTrue(out.get(tpArray[i]) == 0);
    }
    String topicName2 = ":t2";
    madmin.createTopic(sname, "t2", numParts);
    tpList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      TopicPartition tp = new TopicPartition(sname + topicName2, i);
      tpList.add(tp);
    }
    // The same consumer is queried again, now for a topic that did not exist at its first query.
    out = kafkaconsumer.beginningOffsets(tpList);
    // The new list has numParts entries and fits the existing array, which is refilled in place.
    tpList.toArray(tpArray);
    for (int i = 0; i < numParts; i++) {
      System.err.println("out Offset : " + out.get(tpArray[i]) + " index : " + i);
      Assert.assertTrue(out.get(tpArray[i]) == 0);
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * An endOffsets call with an empty partition list must return an empty map, even though the
   * stream holds 128 messages per partition.
   */
  @Test
  public void testEndOffsetsNoPartitions() throws IOException {
    String sname = PREFIX + "endoffsetssingle";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", numParts);
    int numMsgs = 128;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, numParts, numMsgs);
    producer.run();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    Map<TopicPartition, Long> out = kafkaconsumer.endOffsets(tpList);
    Assert.assertTrue(out.size() == 0);
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * No stream is created under this name (setupTest deletes it), so endOffsets on one of its
   * partitions is expected to fail with IllegalArgumentException.
   */
  @Test
  public void testEndOffsetsNoStream() throws IOException {
    String sname = PREFIX + "endoffsetsnostream";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    TopicPartition tp = new TopicPartition(sname + ":t", 0);
    tpList.add(tp);
    // ex stays null if the call returns normally, and instanceof on null is false, so a call that
    // does not throw fails the assertion below.
    Exception ex = null;
    try {
      kafkaconsumer.endOffsets(tpList);
      _logger.info("Test completed without errors !! It was expected to throw exception");

    } catch (Exception e) {
      _logger.info("Hit exception " + e);
      ex = e;
    }

    Assert.assertTrue(ex instanceof IllegalArgumentException);
    kafkaconsumer.close();
  }

  /**
   * Asks for 6 partitions of a 4-partition topic. The first endOffsets call must throw
   * TimeoutException; the second is made while a background thread widens the topic to 6
   * partitions after 5 s, and it must succeed: partitions 0..3 report 256 and the new partitions 4
   * and 5 report 0.
   */
  @Test
  public void testEndOffsetsPartitionTimeout() throws Exception {
    String sname = PREFIX + "endoffsetsparttimeout";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    madmin.createTopic(sname, "t", numParts);
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, numParts, numMsgs);
    producer.run();

    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    // A streams-specific setting passed through the consumer properties; the timeout tests set it
    // to 30000 and expect calls on missing topics or partitions to throw TimeoutException.
    listenerProps.put("streams.rpc.timeout.ms", "30000");
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    // Two more than numParts, so partitions 4 and 5 don't exist yet when the first call is made.
    int totalParts = 6; /*make sure end offsets call times out*/
    for (int i = 0; i < totalParts; i++) {
      TopicPartition tp = new TopicPartition(sname + topicName, i);
      tpList.add(tp);
    }
    Exception ex = null;
    try {
      kafkaconsumer.endOffsets(tpList);
      _logger.info("Test completed without errors !! It was expected to throw exception");

    } catch (Exception e) {
      _logger.info("Hit exception " + e);
      ex = e;
    }

    Assert.assertTrue(ex instanceof org.apache.kafka.common.errors.TimeoutException);
    // The thread sleeps 5000 ms before editing, so the change lands while the second endOffsets
    // call is waiting. Its exceptions are swallowed; if the edit failed, the partitions would stay
    // missing and the second call would fail the null check instead.
    Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(5000);
                  // editTopic with a partition count raises t from 4 to totalParts = 6 partitions.
                  madmin.editTopic(sname, "t", totalParts);
                } catch (IOException | InterruptedException e) {
                }
              }
            });
    t.start();

    ex = null;
    Map<TopicPartition, Long> out = null;
    try {
      // Must now return within the timeout by seeing the partitions the thread added after its 5 s
      // sleep.
      out = kafkaconsumer.endOffsets(tpList);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex == null);
    TopicPartition[] tpArray = new TopicPartition[totalParts];
    tpList.toArray(tpArray);
    for (int i = 0; i < numParts; i++) {
      System.err.println("numMsgs : " + numMsgs + " end Offset : " + out.get(tpArray[i]) + " " + "index : " + i);
      // Existing partitions hold exactly the 256 messages each sent above.
      Assert.assertTrue(out.get(tpArray[i]) == numMsgs);
    }
    for (int i = numParts; i < totalParts; i++) {
      System.err.println(" End Offset : " + out.get(tpArray[i]) + " " + "index : " + i);
      Assert.assertTrue(out.get(tpArray[i]) == 0);
    }
    // join keeps the helper thread from outliving the test; by now its edit has normally
    // completed, since the successful call needed it.
    t.join();
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Same pattern as the partition timeout test, but the topic itself is missing: the first
   * endOffsets call on t:0 must throw TimeoutException, then a thread creates t with 1 partition
   * after 5 s and the repeated call must return end offset 0 for it.
   */
  @Test
  public void testEndOffsetsTopicTimeout() throws Exception {
    String sname = PREFIX + "endoffsetstopictimeout";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put("streams.rpc.timeout.ms", "30000");
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    TopicPartition tp = new TopicPartition(sname + ":t", 0);
    tpList.add(tp);
    Exception ex = null;
    try {
      ex = null;
      kafkaconsumer.endOffsets(tpList);
      _logger.info("Test completed without errors !! It was expected to throw exception");

    } catch (Exception e) {
      _logger.info("Hit exception " + e);
      ex = e;
    }

    Assert.assertTrue(ex instanceof org.apache.kafka.common.errors.TimeoutException);

    Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(5000);
                  // One partition is enough, since only t:0 is requested.
                  madmin.createTopic(sname, "t", 1);
                } catch (IOException | InterruptedException e) {
                }
              }
            });
    t.start();
    ex = null;
    Map<TopicPartition, Long> out = null;
    try {
      out = kafkaconsumer.endOffsets(tpList);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex == null);
    // The array is sized numParts, larger than the one-element list; toArray fills slot 0 and sets
    // slot 1 to null, and only slot 0 is read.
    TopicPartition[] tpArray = new TopicPartition[numParts];
    tpList.toArray(tpArray);
    System.err.println(" end Offset : " + out.get(tpArray[0]) + " " + "index : " + 0);
    Assert.assertTrue(out.get(tpArray[0]) == 0);
    t.join();
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * One endOffsets call over two streams; block i of the result must equal numMsgs[i], so stream
   * 1's t1 partitions report 256 and stream 2's t2 partitions, listed in reverse, report 128.
   */
  @Test
  public void testEndOffsetsMultipleStreams() throws IOException {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    String sname1 = PREFIX + "endoffsetsmultistreams1";
    madmin.createStream(sname1, sdesc);
    String sname2 = PREFIX + "endoffsetsmultistreams2";
    madmin.createStream(sname2, sdesc);
    String topicName1 = ":t1";
    madmin.createTopic(sname1, "t1", numParts);
    String topicName2 = ":t2";
    madmin.createTopic(sname2, "t2", numParts);

    KafkaProducer<byte[], byte[]> kafkaproducer1 = getProducer();
    KafkaProducer<byte[], byte[]> kafkaproducer2 = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    int numMsgs[] = new int[2];
    numMsgs[0] = 256;
    numMsgs[1] = 128;
    ProducerMultiTest.CountCallback cb1 = new ProducerMultiTest.CountCallback(numMsgs[0] * numParts);
    SendMessagesToProducer producer1 =
        new SendMessagesToProducer(kafkaproducer1, cb1, sname1 + topicName1, numParts, numMsgs[0]);
    producer1.run();
    ProducerMultiTest.CountCallback cb2 = new ProducerMultiTest.CountCallback(numMsgs[1] * numParts);
    SendMessagesToProducer producer2 =
        new SendMessagesToProducer(kafkaproducer2, cb2, sname2 + topicName2, numParts, numMsgs[1]);
    producer2.run();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    for (int j = 0; j < numParts; j++) {
      TopicPartition tp = new TopicPartition(sname1 + topicName1, j);
      tpList.add(tp);
    }
    for (int j = numParts - 1; j >= 0; j--) {
      TopicPartition tp = new TopicPartition(sname2 + topicName2, j);
      tpList.add(tp);
    }
    // The end offset of a partition is the offset after its last message, so a partition holding
    // 256 messages from offset 0 reports 256.
    Map<TopicPartition, Long> out = kafkaconsumer.endOffsets(tpList);
    TopicPartition[] tpArray = new TopicPartition[numParts * 2];
    tpList.toArray(tpArray);
    System.err.println("out size: " + out.size());
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < numParts; j++) {
        System.err.println("numMsgs : " + numMsgs + " out Offset : " + out.get(tpArray[i]) + " " + "index : " + i);
        // Within a block every partition has the same expected count, so reversing the order
        // inside a block doesn't change the value expected at each slot.
        Assert.assertTrue(out.get(tpArray[j + i * numParts]) == numMsgs[i]);
      }
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname1);
    madmin.deleteStream(sname2);
  }

  /**
   * Both topics live in one stream; t1's partitions are requested in reverse and must each report
   * 256, t2's in order must each report 128.
   */
  @Test
  public void testEndOffsetsMultipleTopics() throws IOException {
    String sname = PREFIX + "endoffsetsmultitopics";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName1 = ":t1";
    madmin.createTopic(sname, "t1", numParts);
    String topicName2 = ":t2";
    madmin.createTopic(sname, "t2", numParts);
    KafkaProducer<byte[], byte[]> kafkaproducer1 = getProducer();
    KafkaProducer<byte[], byte[]> kafkaproducer2 = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    int numMsgs[] = new int[3];
    numMsgs[0] = 256;
    numMsgs[1] = 128;
    ProducerMultiTest.CountCallback cb1 = new ProducerMultiTest.CountCallback(numMsgs[0] * numParts);
    SendMessagesToProducer producer1 =
        new SendMessagesToProducer(kafkaproducer1, cb1, sname + topicName1, numParts, numMsgs[0]);
    producer1.run();
    ProducerMultiTest.CountCallback cb2 = new ProducerMultiTest.CountCallback(numMsgs[1] * numParts);
    SendMessagesToProducer producer2 =
        new SendMessagesToProducer(kafkaproducer2, cb2, sname + topicName2, numParts, numMsgs[1]);
    producer2.run();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    for (int j = numParts - 1; j >= 0; j--) {
      TopicPartition tp = new TopicPartition(sname + topicName1, j);
      tpList.add(tp); // calling endoffsets with reverse order of partitions
    }
    for (int j = 0; j < numParts; j++) {
      TopicPartition tp = new TopicPartition(sname + topicName2, j);
      tpList.add(tp);
    }
    Map<TopicPartition, Long> out = kafkaconsumer.endOffsets(tpList);
    TopicPartition[] tpArray = new TopicPartition[numParts * 2];
    tpList.toArray(tpArray);
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < numParts; j++) {
        System.err.println("numMsgs : " + numMsgs + " out Offset : " + out.get(tpArray[i]) + " " + "index : " + i);
        Assert.assertTrue(out.get(tpArray[j + i * numParts]) == numMsgs[i]);
      }
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * End offset equals the number of messages written to each partition: 256 per partition for t,
   * then 0 for each partition of t2, which is created after the first query and checked through
   * the same consumer.
   */
  @Test
  public void testEndOffsetsSingleTopic() throws IOException {
    String sname = PREFIX + "endoffsetssingle";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", numParts);
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, numParts, numMsgs);
    producer.run();
    List<TopicPartition> tpList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      TopicPartition tp = new TopicPartition(sname + topicName, i);
      tpList.add(tp);
    }
    Map<TopicPartition, Long> out = kafkaconsumer.endOffsets(tpList);
    TopicPartition[] tpArray = new TopicPartition[numParts];
    tpList.toArray(tpArray);
    for (int i = 0; i < numParts; i++) {
      System.err.println("numMsgs : " + numMsgs + " out Offset : " + out.get(tpArray[i]) + " index : " + i);
      Assert.assertTrue(out.get(tpArray[i]) == numMsgs);
    }
    String topicName2 = ":t2";
    madmin.createTopic(sname, "t2", numParts);
    tpList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      TopicPartition tp = new TopicPartition(sname + topicName2, i);
      tpList.add(tp);
    }
    out = kafkaconsumer.endOffsets(tpList);
    tpList.toArray(tpArray);
    for (int i = 0; i < numParts; i++) {
      System.err.println("out Offset : " + out.get(tpArray[i]) + " index : " + i);
      Assert.assertTrue(out.get(tpArray[i]) == 0);
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Runs the Producer and ListenerV10 helpers twice against a fresh stream, the second pass
   * differing only in the last argument of each call; each helper returns a boolean that must be
   * true.
   */
  @Test
  public void testHeaders() throws IOException {
    String sname = PREFIX + "headers";
    String snameFull = sname + "0";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(4);

    Exception ex = null;

    _logger.info("Populate stream and check listener");
    // The helpers receive the base name sname, while the stream created and deleted around them is
    // sname + "0".
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 0, 4, 10000, false, 10, true));
    Assert.assertTrue(ListenerV10.runTestWithPollOptions(
        sname, 1, 2, 0, 4, 10000, 65536, 131072, 1, true, true));
    madmin.deleteStream(snameFull);
    // After each delete the test sleeps 10 s before a stream with the same path is created again;
    // an interrupted sleep is ignored.
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }

    //try without headers
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 0, 4, 10000, false, 10, false));
    Assert.assertTrue(ListenerV10.runTestWithPollOptions(
        sname, 1, 2, 0, 4, 10000, 65536, 131072, 1, true, false));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }
  }

  /**
   * Five produce-then-listen passes through the Listener helper, each on a freshly created stream.
   * Between passes only the fourth, sixth and eighth helper arguments change: 0 or 2, 10000 or
   * 100000, and 1536, 10240 or 108; the last pass is the one logged as a max fetch size below the
   * message size.
   */
  @Test
  public void testPollWithVaryingMaxFetchSize() throws IOException {
    String sname = PREFIX + "pollmaxfetchsize";
    String snameFull = sname + "0";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(4);

    Exception ex = null;

    _logger.info("Populate stream and check listener");
    madmin.createStream(snameFull, sdesc);
    // Producer and Listener must be given matching leading arguments, since the listener pass
    // checks what this producer pass wrote.
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 0, 4, 10000, false));
    Assert.assertTrue(Listener.runTestWithPollOptions(
        sname, 1, 2, 0, 4, 10000, 131072, 1536, Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 0, 4, 10000, false));
    Assert.assertTrue(Listener.runTestWithPollOptions(
        sname, 1, 2, 0, 4, 10000, 131072, 10240, Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }

    _logger.info("test with topics where message are generated slowly");
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 2, 4, 100000, false));
    Assert.assertTrue(Listener.runTestWithPollOptions(
        sname, 1, 2, 2, 4, 100000, 131072, 1536, Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 2, 4, 100000, false));
    Assert.assertTrue(Listener.runTestWithPollOptions(
        sname, 1, 2, 2, 4, 100000, 131072, 10240, Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }

    _logger.info("test with max fetch size lesser than msg size");
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 2, 4, 10000, false));
    Assert.assertTrue(Listener.runTestWithPollOptions(
        sname, 1, 2, 2, 4, 10000, 131072, 108, Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);
  }

  /**
   * Four passes with the Producer and ListenerV10 helpers on fresh streams; they pair 0 and 10000
   * or 2 and 100000 in the fourth and sixth arguments with 1 or 10 in the ninth listener argument,
   * and every pass must return true.
   */
  @Test
  public void testPollWithVaryingMaxRecords() throws IOException {
    String sname = PREFIX + "pollMaxRecords";
    String snameFull = sname + "0";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(4);

    Exception ex = null;

    _logger.info("Populate stream and check listener");
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 0, 4, 10000, false, 10, true));
    Assert.assertTrue(ListenerV10.runTestWithPollOptions(
        sname, 1, 2, 0, 4, 10000, 65536, 131072, 1, true, true));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }

    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 0, 4, 10000, false, 10, true));
    Assert.assertTrue(ListenerV10.runTestWithPollOptions(
        sname, 1, 2, 0, 4, 10000, 65536, 131072, 10, true, true));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }

    _logger.info("test with topics where message are generated slowly");
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 2, 4, 100000, false, 10, true));
    Assert.assertTrue(ListenerV10.runTestWithPollOptions(
        sname, 1, 2, 2, 4, 100000, 65536, 131072, 1, true, true));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }
    madmin.createStream(snameFull, sdesc);
    Assert.assertTrue(Producer.runTest(sname, 1, 2, 2, 4, 100000, false, 10, true));
    Assert.assertTrue(ListenerV10.runTestWithPollOptions(
        sname, 1, 2, 2, 4, 100000, 65536, 131072, 10, true, true));
    madmin.deleteStream(snameFull);
    try {
      Thread.sleep(10000);
    } catch (Exception e) {
    }
  }

  /**
   * Checks pause state only: partition 0 of each of three topics is assigned, two are paused,
   * paused() must report exactly those two and not the third, and after resume it must be empty.
   * No messages are produced or polled.
   */
  @Test
  public void testListenerPaused() throws Exception {
    String sname = PREFIX + "listenerpaused";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);

    madmin.createTopic(sname, "t1", 4);
    madmin.createTopic(sname, "t2", 4);
    madmin.createTopic(sname, "t3", 4);
    TopicPartition tp1 =
        new TopicPartition(sname + ":t1", 0);
    TopicPartition tp2 =
        new TopicPartition(sname + ":t2", 0);
    TopicPartition tp3 =
        new TopicPartition(sname + ":t3", 0);
    List<TopicPartition> tpList =
        Arrays.asList(tp1, tp2, tp3);
    // Declared with the raw type, but getConsumer still builds a byte-array consumer.
    KafkaConsumer consumer = getConsumer();
    // pause and resume act only on assigned partitions, so assign has to come first.
    consumer.assign(tpList);
    consumer.pause(Arrays.asList(tp2, tp3));
    Set<TopicPartition> pausedParts = consumer.paused();
    Assert.assertTrue(pausedParts.contains(tp2) && pausedParts.contains(tp3) && !pausedParts
        .contains(tp1));
    // Resuming both paused partitions must leave the paused set empty.
    consumer.resume(Arrays.asList(tp2, tp3));
    pausedParts = consumer.paused();
    Assert.assertTrue(pausedParts.isEmpty());
    consumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * A batch of 100 timed messages starting at 1000 is sent to partition 0 with an extra -1
   * argument; offsetsForTimes for 910 must return offset 0 with timestamp 1000, the earliest
   * offset whose timestamp is at least 910.
   */
  @Test
  public void testListenerTimeIndexDescending() throws Exception {
    String sname = PREFIX + "listenertimeindexdescending";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 100;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;
    // SendTimedMessagesToProducer is held as a SendMessagesToProducer and driven through the same
    // run().
    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, -1, startTime);
    producer.run();
    TopicPartition tp =
        new TopicPartition(sname + topicName, 0);
    Long ts = 910L;
    Map<TopicPartition, Long> tsSearch = new HashMap<TopicPartition, Long>();
    tsSearch.put(tp, ts);

    Map<TopicPartition, OffsetAndTimestamp> out = kafkaconsumer.offsetsForTimes(tsSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 1000);
    Assert.assertTrue(out.get(tp).offset() == 0);
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Exercises offsetsForTimes across three batches of 256 messages on partition 0 of t. The
   * assertions expect message k of a batch to carry timestamp startTime + k, so the first batch
   * spans offsets 0..255 with times 1000..1255.
   */
  @Test
  public void testListenerTimeIndex() throws Exception {
    String sname = PREFIX + "listenertimeindex";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;
    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, startTime);
    producer.run();
    TopicPartition tp =
        new TopicPartition(sname + topicName, 0);
    Long ts = 1009L; /*offset 9*/
    Map<TopicPartition, Long> tsSearch = new HashMap<TopicPartition, Long>();
    tsSearch.put(tp, ts);

    // offsetsForTimes returns, per partition, the earliest offset whose timestamp is at least the
    // searched one, so an exact match yields that message itself.
    Map<TopicPartition, OffsetAndTimestamp> out = kafkaconsumer.offsetsForTimes(tsSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 1009);
    Assert.assertTrue(out.get(tp).offset() == 9);

    // Second batch goes to offsets 256..511 with times 15000..15255, so searching 15001 lands on
    // 256 + 1 = 257.
    startTime = 15000L;
    KafkaProducer<byte[], byte[]> kafkaproducer2 = getProducer();
    ProducerMultiTest.CountCallback cb2 = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer2 =
        new SendTimedMessagesToProducer(kafkaproducer2, cb2, sname + topicName, 1, numMsgs, startTime);
    producer2.run();
    tsSearch.put(tp, 15001L);
    out = kafkaconsumer.offsetsForTimes(tsSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 15001);
    Assert.assertTrue(out.get(tp).offset() == 257);

    // Third batch, offsets 512..767, carries earlier times 5000..5255; none reaches 15001 and the
    // search picks the earliest matching offset, so the answer stays offset 257.
    startTime = 5000L;
    KafkaProducer<byte[], byte[]> kafkaproducer3 = getProducer();
    ProducerMultiTest.CountCallback cb3 = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer3 =
        new SendTimedMessagesToProducer(kafkaproducer3, cb3, sname + topicName, 1, numMsgs, startTime);
    producer3.run();

    out = kafkaconsumer.offsetsForTimes(tsSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 15001);
    Assert.assertTrue(out.get(tp).offset() == 257);


    // A target earlier than every stored timestamp returns the first message: 100 matches offset 0
    // at 1000.
    tsSearch.put(tp, 100L);
    out = kafkaconsumer.offsetsForTimes(tsSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 1000);
    Assert.assertTrue(out.get(tp).offset() == 0);

    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Sets the split size of the stream's table to 256, writes 1,000,000 timed messages from 1000
   * onward (with a further 20000 argument) to partition 0 and searches for 1,000,000. With
   * timestamps startTime + k that is 1000 + 999,000, so offset 999000 is expected; the timestamp
   * only has to be at least the target.
   */
  @Test
  public void testListenerTimeIndexSplit() throws Exception {
    String sname = PREFIX + "listenertimeindexsplit";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    madmin.createTopic(sname, "t", 4);
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();

    // The stream path is also passed as a table path to the database admin, which reads and alters
    // that table's descriptor.
    com.galvitor.db.Admin dbAdmin = MapRDBImpl.newAdmin();

    TableDescriptor tableDesc = dbAdmin.getTableDescriptor(sname);
    long splitSizeMB = 256;
    tableDesc.setSplitSize(splitSizeMB);
    // The split size is changed before any message is written, so it applies to all the data
    // searched below.
    dbAdmin.alterTable(tableDesc);

    int numMsgs = 1_000_000;

    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;

    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, startTime, 20000);
    producer.run();

    TopicPartition tp =
        new TopicPartition(sname + topicName, 0);
    Long ts = 1_000_000L;
    Map<TopicPartition, Long> tsSearch = new HashMap<TopicPartition, Long>();
    tsSearch.put(tp, ts);

    Map<TopicPartition, OffsetAndTimestamp> out = kafkaconsumer.offsetsForTimes(tsSearch);
    _logger.info("timestamp is " + out.get(tp).timestamp() + " offset is " + out.get(tp).offset());
    Assert.assertTrue(out.get(tp).timestamp() >= 1_000_000);
    Assert.assertTrue(out.get(tp).offset() == 999000);
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * One offsetsForTimes call covers partitions in two streams: stream 1's t starts at 1000, so
   * 1009 maps to offset 9; stream 2's t2 starts at 15000, so 15001 maps to offset 1.
   */
  @Test
  public void testListenerTimeIndexMultipleFeeds() throws Exception {
    String sname = PREFIX + "listenertimeindexmultiplefeeds";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String sname2 = PREFIX + "listenertimeindexmultiplefeeds2";
    madmin.createStream(sname2, sdesc);
    String topicName = ":t";
    madmin.createTopic(sname, "t", 4);
    String topicName2 = ":t2";
    madmin.createTopic(sname2, "t2", 4);
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;
    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, startTime);
    producer.run();
    startTime = 15000L;
    KafkaProducer<byte[], byte[]> kafkaproducer2 = getProducer();
    ProducerMultiTest.CountCallback cb2 = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer2 =
        new SendTimedMessagesToProducer(kafkaproducer2, cb2, sname2 + topicName2, 1, numMsgs, startTime);
    producer2.run();

    Map<TopicPartition, Long> tsSearch = new HashMap<TopicPartition, Long>();

    TopicPartition tp =
        new TopicPartition(sname + topicName, 0);
    tsSearch.put(tp, 1009L);

    TopicPartition tp2 =
        new TopicPartition(sname2 + topicName2, 0);
    tsSearch.put(tp2, 15001L);

    Map<TopicPartition, OffsetAndTimestamp> out = kafkaconsumer.offsetsForTimes(tsSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 1009L);
    Assert.assertTrue(out.get(tp).offset() == 9L);

    Assert.assertTrue(out.get(tp2).timestamp() == 15001L);
    Assert.assertTrue(out.get(tp2).offset() == 1L);

    kafkaconsumer.close();
    madmin.deleteStream(sname);
    madmin.deleteStream(sname2);
  }

  /**
   * offsetsForTimes over t:0, which has data, and t2:0, whose topic is not created yet. The first
   * call must throw TimeoutException, so one missing partition fails the whole lookup; a thread
   * then creates t2 with 4 partitions after 5 s, and the repeated call only has to finish without
   * an exception.
   */
  @Test
  public void testListenerTimeIndexTimeout() throws Exception {
    String sname = PREFIX + "listenertimeindextimeout";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    madmin.createTopic(sname, "t", 4);
    String topicName2 = ":t2";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put("streams.rpc.timeout.ms", "30000");
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;
    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, startTime);
    producer.run();
    TopicPartition tp =
        new TopicPartition(sname + topicName, 0);
    Map<TopicPartition, Long> tsSearch = new HashMap<TopicPartition, Long>();
    tsSearch.put(tp, 1009L);
    TopicPartition tp2 =
        new TopicPartition(sname + topicName2, 0);
    tsSearch.put(tp2, 15001L);
    Exception ex = null;
    try {
      // t:0 alone could be answered, but the missing t2:0 makes the whole call fail.
      kafkaconsumer.offsetsForTimes(tsSearch);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof org.apache.kafka.common.errors.TimeoutException);

    Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(5000);
                  // Unlike the end-offset timeout tests, a failure here is logged before it is
                  // ignored.
                  madmin.createTopic(sname, "t2", 4);
                } catch (IOException | InterruptedException e) {
                  _logger.info("ignoring exception " + e);
                }
              }
            });
    t.start();

    ex = null;
    try {
      kafkaconsumer.offsetsForTimes(tsSearch);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex == null);
    t.join();
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Polls all 256 messages of partition 0 and checks that each record keeps the producer-set time,
   * counting up from 1000 in offset order.
   */
  @Test
  public void testListenerTimedMessages() throws Exception {
    String sname = PREFIX + "listenertimedmessages";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 256;

    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;
    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, startTime);
    producer.run();
    List<TopicPartition> tpList =
        Arrays.asList(
            new TopicPartition(sname + topicName, 0));
    // Only partition 0 is assigned, which is the only partition the timed producer was given.
    kafkaconsumer.assign(tpList);
    int count = 0;
    // The loop ends only when count reaches numMsgs exactly and has no time limit, so a missing
    // record keeps it polling every 100 ms.
    while (count != numMsgs) {
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(100);
      for (ConsumerRecord<byte[], byte[]> rec : recs) {
        long timestamp = rec.timestamp();
        // startTime++ compares with the current value and then increments, so the first record
        // must carry 1000, the next 1001, and so on.
        Assert.assertTrue(timestamp == startTime++);
      }
      count += recs.count();
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Writes four records with explicit timestamps 0..3 and null key and value to partition 0, then
   * checks that offsetsForTimes finds each timestamp t at offset t, a timestamp of 0 included.
   */
  @Test
  public void testListenerZeroEventTime() throws Exception {
    String sname = PREFIX + "listenertimedmessages";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", 4);

    for (Long i = 0L; i <= 3L; i++) {
      // This ProducerRecord constructor takes topic, partition, timestamp, key and value; flush
      // after each send waits for it to complete, so the records land in order at offsets 0..3.
      kafkaproducer.send(new ProducerRecord<byte[], byte[]>(sname + topicName, 0, i, null, null));
      kafkaproducer.flush();
    }

    Map<TopicPartition, Long> tsToSearch = new HashMap<>();
    TopicPartition tp = new TopicPartition(sname + topicName, 0);
    tsToSearch.put(tp, 0L);
    Map<TopicPartition, OffsetAndTimestamp> out = kafkaconsumer.offsetsForTimes(tsToSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 0L);
    Assert.assertTrue(out.get(tp).offset() == 0L);

    tsToSearch.put(tp, 1L);
    out = kafkaconsumer.offsetsForTimes(tsToSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 1L);
    Assert.assertTrue(out.get(tp).offset() == 1L);

    tsToSearch.put(tp, 2L);
    out = kafkaconsumer.offsetsForTimes(tsToSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 2L);
    Assert.assertTrue(out.get(tp).offset() == 2L);
    tsToSearch.put(tp, 3L);
    out = kafkaconsumer.offsetsForTimes(tsToSearch);
    Assert.assertTrue(out.get(tp).timestamp() == 3L);
    Assert.assertTrue(out.get(tp).offset() == 3L);

    kafkaproducer.close();
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Byte-array producer used by most tests; besides the serializers it only sets
   * streams.parallel.flushers.per.partition to false.
   */
  private KafkaProducer<byte[], byte[]> getProducer() {
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");

    props.put("streams.parallel.flushers.per.partition", "false");

    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<>(props);
    return kafkaproducer;
  }

  /**
   * Byte-array consumer with no group id or commit settings; fetch.min.bytes 1 and earliest reset
   * mean a fresh consumer with no stored position starts at the oldest records.
   */
  private KafkaConsumer<byte[], byte[]> getConsumer() {
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    return kafkaconsumer;
  }

  /**
   * The stream defaults to LOG_APPEND_TIME, so each of the 256 records polled must carry a
   * timestamp different from the 1000, 1001, ... sequence the producer set.
   */
  @Test
  public void testListenerLogTimedMessages() throws Exception {
    String sname = PREFIX + "listenerlogtimedmessages";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultTimestampType(TimestampType.LOG_APPEND_TIME);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 256;

    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;
    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, startTime);
    producer.run();
    List<TopicPartition> tpList =
        Arrays.asList(
            new TopicPartition(sname + topicName, 0));
    kafkaconsumer.assign(tpList);
    int count = 0;
    while (count != numMsgs) {
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(100);
      for (ConsumerRecord<byte[], byte[]> rec : recs) {
        long timestamp = rec.timestamp();
        // Each record is compared with the next value of the producer's sequence; a single match
        // fails the test.
        Assert.assertTrue(timestamp != startTime++);
      }
      count += recs.count();
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * The first batch on a LOG_APPEND_TIME stream must arrive typed LOG_APPEND_TIME; after editTopic
   * switches t to CREATE_TIME, a second batch of 256 polled by the same consumer must arrive typed
   * CREATE_TIME.
   */
  @Test
  public void testListenerEditTimedMessages() throws Exception {
    String sname = PREFIX + "listeneredittimedmessages";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultTimestampType(TimestampType.LOG_APPEND_TIME);
    sdesc.setTimeToLiveSec(0);
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    KafkaProducer<byte[], byte[]> kafkaproducer = getProducer();
    KafkaConsumer<byte[], byte[]> kafkaconsumer = getConsumer();
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    long startTime = 1000L;
    SendMessagesToProducer producer =
        new SendTimedMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, startTime);
    producer.run();
    List<TopicPartition> tpList =
        Arrays.asList(
            new TopicPartition(sname + topicName, 0));
    kafkaconsumer.assign(tpList);
    int count = 0;
    while (count != numMsgs) {
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(100);
      for (ConsumerRecord<byte[], byte[]> rec : recs) {
        // The record's type is the Kafka client enum, a different class from the streams
        // TimestampType used to configure the stream, hence the full name.
        Assert.assertTrue(rec.timestampType().equals(org.apache.kafka.common.record.TimestampType.LOG_APPEND_TIME));
      }
      count += recs.count();
    }

    TopicDescriptor td = Streams.newTopicDescriptor();
    td.setTimestampType(TimestampType.CREATE_TIME);
    // Only the timestamp type is set on the descriptor; the producer created after the edit sends
    // the second batch.
    madmin.editTopic(sname, "t", td);
    KafkaProducer<byte[], byte[]> kafkaproducer2 = getProducer();

    ProducerMultiTest.CountCallback cb2 = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer2 =
        new SendTimedMessagesToProducer(kafkaproducer2, cb2, sname + topicName, 1, numMsgs, startTime);
    producer2.run();
    // The consumer keeps its position after the first 256 records, so this loop sees only the
    // second batch and stops once 256 more have arrived.
    count = 0;
    while (count != numMsgs) {
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(100);
      for (ConsumerRecord<byte[], byte[]> rec : recs) {
        Assert.assertTrue(rec.timestampType().equals((org.apache.kafka.common.record.TimestampType.CREATE_TIME)));
      }
      count += recs.count();
    }
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Sends numMsgs messages to each of numPartitions partitions, subscribes, waits 2 s, then
   * expects the first poll(0) to return nothing and the second to return all numMsgs *
   * numPartitions records at once, e.g. 10 x 4 = 40. The interceptor tests build their counts of
   * onConsume calls and records on exactly these two polls.
   */
  private void interceptorProduceAndConsumeMsgs(
      String topicName,
      KafkaProducer<byte[], byte[]> kafkaproducer,
      KafkaConsumer<byte[], byte[]> kafkaconsumer,
      int numMsgs,
      int numPartitions) {
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs);
    producer.run();
    List<String> topics = new ArrayList<String>();
    topics.add(topicName);
    kafkaconsumer.subscribe(topics);
    // wait for the subscription before polling
    try {
      Thread.sleep(2000);
    } catch (Exception e) {
      System.out.println("Sleep interrupted " + e);
    }

    // poll(0) does not wait for data; the first call must be empty and the second must deliver
    // every record, so any other split across the two polls fails the test.
    ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(0);
    Assert.assertEquals(0, recs.count());
    recs = kafkaconsumer.poll(0);
    Assert.assertEquals(numMsgs * numPartitions, recs.count());
  }

  @Test
  public void testInterceptorOnConsume() throws Exception {

    // The consumer builds its own interceptor instance from the class name, yet the counts are
    // read through interceptor1, so they depend on the counters being shared by all instances;
    // resetCounters before producing clears counts left by earlier tests.
    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "listenerinterceptoronconsume";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    // Auto commit is off, so no onCommit call can come from the consumer on its own during this
    // test.
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 10;
    interceptor1.resetCounters();
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);
    int expectedConsumes = 2; /* one for no msgs and other for 40 msgs*/
    Assert.assertEquals(expectedConsumes, interceptor1.getOnConsumeCount());
    Assert.assertEquals(numMsgs * 4, interceptor1.getNumRecordsOnConsume());
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }

  /**
   * One-shot waiter for an asynchronous commit: onComplete stores the offsets and exception under
   * the object's monitor, sets committed and wakes waiters, and commitDone blocks until that has
   * happened. committed is never reset, so each commit needs a new instance, as the tests create.
   */
  public final class CommitCb implements OffsetCommitCallback {

    /**
     * Checked in a loop, so a callback that completes before commitDone is called is not missed
     * and a spurious wakeup just waits again.
     */
    private boolean committed = false;
    private Map<TopicPartition, OffsetAndMetadata> committedOffsets = null;
    private Exception committedException = null;

    @Override
    public void onComplete(Map<TopicPartition, OffsetAndMetadata> offsets, Exception exception) {
      // All three writes happen under the monitor, so a woken waiter sees the offsets and
      // exception together with the flag.
      synchronized (this) {
        committedOffsets = offsets;
        committedException = exception;
        committed = true;
        this.notifyAll();
      }
    }

    /**
     * synchronized is required for wait(); wait releases the monitor, letting onComplete enter and
     * notify. Any exception from wait, an interrupt included, is swallowed and the loop waits
     * again, so this returns only after onComplete has run.
     */
    public synchronized void commitDone() {
      while (true) {
        if (committed) {
          break;
        } else {
          try {
            this.wait();
          } catch (Exception e) {
          }
        }
      }
    }

    /**
     * Unsynchronized; read it after commitDone returns, whose lock acquisition orders the read
     * after onComplete's writes.
     */
    public Map<TopicPartition, OffsetAndMetadata> getCommittedOffsets() {
      return committedOffsets;
    }

    public Exception getException() {
      return committedException;
    }
  }

  /**
   * Auto commit every 1000 ms; after the helper's polls the test sleeps 5 s and expects the
   * interceptor's onCommit to have fired at least once.
   */
  @Test
  public void testInterceptorOnCommitAutoCommit() throws Exception {

    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "listenerinterceptorautocommit";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, true);
    listenerProps.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, 1000);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 10;
    interceptor1.resetCounters();
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);

    try {
      Thread.sleep(5000);
    } catch (Exception e) {
      System.out.println(e);
    }
    System.err.println(" On commit count " + interceptor1.getOnCommitCount());
    assert interceptor1.getOnCommitCount() > 0;
    interceptor1.resetCounters();
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }

  /**
   * The auto commit interval is 100,000 ms, far longer than the test, so no periodic commit is due
   * while it runs; the onCommit count is read only after unsubscribe and close and must be
   * positive. It is the only test here that sets a group id.
   */
  @Test
  public void testInterceptorOnCommitAutoCommitOnClose() throws Exception {
    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "ListenerInterceptorAutoCommitOnClose";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.GROUP_ID_CONFIG, "autoCommitCloseTest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, true);
    listenerProps.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, 100000);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 10;
    interceptor1.resetCounters();
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    System.err.println(" On commit count " + interceptor1.getOnCommitCount());
    assert interceptor1.getOnCommitCount() > 0;
    madmin.deleteStream(sname);
  }

  /**
   * commitAsync without a callback; the 300 ms sleep gives the commit time to finish before the
   * counters are read. Expected: one onCommit covering all 4 partitions the two polls consumed.
   */
  @Test
  public void testInterceptorOnCommitASync() throws Exception {
    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "listenerinterceptorasync";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    int numMsgs = 10;
    interceptor1.resetCounters();
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);
    kafkaconsumer.commitAsync();
    try {
      Thread.sleep(300);
    } catch (Exception e) {
      System.out.println(e);
    }
    int expectedConsumes = 2;
    Assert.assertEquals(expectedConsumes, interceptor1.getOnConsumeCount());
    Assert.assertEquals(numMsgs * 4, interceptor1.getNumRecordsOnConsume());
    Assert.assertEquals(1, interceptor1.getOnCommitCount());
    Assert.assertEquals(4, interceptor1.getNumParttionsOnCommit());

    interceptor1.resetCounters();
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Same expectations as the plain async commit, but the test blocks in CommitCb.commitDone until
   * the callback runs instead of sleeping a fixed time.
   */
  @Test
  public void testInterceptorOnCommitASyncCb() throws Exception {

    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "listenerinterceptorasynccb";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    interceptor1.resetCounters();
    int numMsgs = 10;
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);
    CommitCb ccb1 = new CommitCb();
    kafkaconsumer.commitAsync(ccb1);
    // Returns only once the callback has fired, so the counters below include the commit.
    ccb1.commitDone();
    int expectedConsumes = 2; /* one for no msgs and other for 40 msgs*/
    Assert.assertEquals(expectedConsumes, interceptor1.getOnConsumeCount());
    Assert.assertEquals(numMsgs * 4, interceptor1.getNumRecordsOnConsume());
    Assert.assertEquals(1, interceptor1.getOnCommitCount());
    Assert.assertEquals(4, interceptor1.getNumParttionsOnCommit());
    interceptor1.resetCounters();
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }

  /**
   * Commits explicit offsets for only some partitions: i takes 0 and 2, so toCommit holds
   * partitions 0 and 2 and onCommit must see 2 partitions rather than 4.
   */
  @Test
  public void testInterceptorOnCommitASyncCbPart() throws Exception {

    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "listenerinterceptorasynccbpart";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    interceptor1.resetCounters();
    int numMsgs = 10;
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);
    TopicPartition[] topicpartitions = new TopicPartition[4];
    for (int i = 0; i < 4; i++) {
      topicpartitions[i] = new TopicPartition(sname + topicName, i);
    }
    Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<>();
    for (int i = 0; i < 4; i += 2) {
      toCommit.put(topicpartitions[i], new OffsetAndMetadata(2 ^ i));
    }
    CommitCb ccb2 = new CommitCb();
    // The map overload commits just the listed partitions instead of the consumer's current
    // positions.
    kafkaconsumer.commitAsync(toCommit, ccb2);
    ccb2.commitDone();
    int expectedConsumes = 2;
    Assert.assertEquals(expectedConsumes, interceptor1.getOnConsumeCount());
    Assert.assertEquals(numMsgs * 4, interceptor1.getNumRecordsOnConsume());
    Assert.assertEquals(1, interceptor1.getOnCommitCount());
    Assert.assertEquals(2, interceptor1.getNumParttionsOnCommit());
    interceptor1.resetCounters();
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }

  /**
   * commitSync returns after the commit completes, so the counters are read right away: one
   * onCommit over all 4 partitions.
   */
  @Test
  public void testInterceptorOnCommitSync() throws Exception {

    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "listenerinterceptorsync";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    interceptor1.resetCounters();
    int numMsgs = 10;
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);
    kafkaconsumer.commitSync();
    int expectedConsumes = 2; /* one for no msgs and other for 40 msgs*/
    Assert.assertEquals(expectedConsumes, interceptor1.getOnConsumeCount());
    Assert.assertEquals(numMsgs * 4, interceptor1.getNumRecordsOnConsume());
    Assert.assertEquals(1, interceptor1.getOnCommitCount());
    Assert.assertEquals(4, interceptor1.getNumParttionsOnCommit());
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }

  /**
   * commitSync with the same two-partition map as the async partial test, partitions 0 and 2, so
   * onCommit must report 2 partitions.
   */
  @Test
  public void testInterceptorOnCommitSyncPart() throws Exception {

    TestConsumerInterceptor interceptor1 = new TestConsumerInterceptor();
    String sname = PREFIX + "listenerinterceptorsyncpart";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    String topicName = ":t";
    Properties props = new Properties();
    props.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
    Properties listenerProps = new Properties();
    listenerProps.put(
        ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(
        ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
    listenerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    listenerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
    listenerProps.put(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG,
        TestConsumerInterceptor.class.getName());
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
    madmin.createTopic(sname, "t", 4);
    interceptor1.resetCounters();
    int numMsgs = 10;
    interceptorProduceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, 4);
    TopicPartition[] topicpartitions = new TopicPartition[4];
    for (int i = 0; i < 4; i++) {
      topicpartitions[i] = new TopicPartition(sname + topicName, i);
    }
    Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<>();
    for (int i = 0; i < 4; i += 2) {
      toCommit.put(topicpartitions[i], new OffsetAndMetadata(2 ^ i));
    }
    kafkaconsumer.commitSync(toCommit);
    int expectedConsumes = 2;
    Assert.assertEquals(expectedConsumes, interceptor1.getOnConsumeCount());
    Assert.assertEquals(numMsgs * 4, interceptor1.getNumRecordsOnConsume());
    Assert.assertEquals(1, interceptor1.getOnCommitCount());
    Assert.assertEquals(2, interceptor1.getNumParttionsOnCommit());
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }
}
