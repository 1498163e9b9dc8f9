/*
 * Tests the listener's topic refresher, which reports the current set of subscribed topics to a
 * callback as topics change. Class setup builds a stream with five one-partition topics, topic0 to
 * topic4, and fills shared consumer properties with a default stream and a 100 ms metadata max
 * age. Each test builds a ConsumerConfig reflectively, creates a MarlinListener, registers a
 * counting callback through topicRefresherRegex or topicRefresherList, then changes the
 * subscription or creates, deletes and edits topics. After each change it waits 150 ms and checks
 * the callback's last topic count or its unsubscribe flag. An empty set reaching the callback
 * counts as an unsubscribe.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.TopicRefreshListListener;
import com.galvitor.streams.TopicRefreshRegexListener;
import com.galvitor.streams.impl.listener.MarlinListener;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.mapr.GenericHFactory;
import org.apache.kafka.common.TopicPartition;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class tests the topic refresher
 */

@Category(ClusterTest.class)
public class ListenerTopicRefresherTest extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(ListenerRegexTest.class);
  private static final String STREAM = "/jtest-" + ListenerTopicRefresherTest.class.getSimpleName();
  private static Admin madmin;
  private static final int numParts = 1;

  /**
   * Shared by both tests: filled once in class setup and passed to every ConsumerConfig they
   * build.
   */
  private static final Properties props = new Properties();
  private static final Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();

  /**
   * Exceptions from sleep are printed, not rethrown, so an interrupted wait returns early and the
   * following assertion may run too soon.
   */
  private static void waitForMillis(long waitMillis) {
    try {
      Thread.sleep(waitMillis);
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();

    madmin = Streams.newAdmin(conf);

    try {
      madmin.deleteStream(STREAM);
    } catch (Exception e) {
      // Ignore stream delete
    }
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(1);
    madmin.createStream(STREAM, sdesc);
    // Each name ends in a single digit, so the anchored patterns topic[0-1]$ and topic[2-5]$ match
    // by that last character.
    madmin.createTopic(STREAM, "topic0", 1); // topic name containing 1 digit
    madmin.createTopic(STREAM, "topic1", 1); // topic name containing 1 digit
    madmin.createTopic(STREAM, "topic2", 1); // topic name containing 1 digit
    madmin.createTopic(STREAM, "topic3", 1); // topic name containing 1 digit
    madmin.createTopic(STREAM, "topic4", 1); // topic name containing 1 digit

    props.put("key.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("streams.consumer.default.stream", STREAM);
    // The tests wait 150 ms after each change, somewhat longer than this 100 ms value, before
    // reading the callback's counts.
    props.put(cdef.getMetadataMaxAge(), 100);
  }

  @AfterClass
  public static void cleanupTestClass() throws Exception {
    madmin.deleteTopic(STREAM, "topic0");
    madmin.deleteTopic(STREAM, "topic1");
    madmin.deleteTopic(STREAM, "topic2");
    madmin.deleteTopic(STREAM, "topic3");
    madmin.deleteTopic(STREAM, "topic4");
    // topic5 is created by testTopicRefresherRegex, not by class setup.
    madmin.deleteTopic(STREAM, "topic5");
    madmin.deleteStream(STREAM);
  }

  @Test
  public void testTopicRefresherRegex() throws IOException {
    //  checks all topics that end with [0-1] in digit
    Pattern regex = Pattern.compile(STREAM + ":topic[0-1]$");
    Pattern regex2 = Pattern.compile(STREAM + ":topic[2-5]$");

    GenericHFactory<ConsumerConfig> configFactory = new GenericHFactory<ConsumerConfig>();

    // The config is built by class name through a constructor taking a Map, with the shared props
    // as its single argument.
    ConsumerConfig config = configFactory.getImplementorInstance("org.apache.kafka.clients.consumer.ConsumerConfig",
            new Object[]{props}, new Class[]{Map.class});

    MarlinListener<byte[], byte[]> marlinListener = new MarlinListener<byte[], byte[]>(config, null, null);

    final class TestRegexListener implements TopicRefreshRegexListener {

      /**
       * The fields are volatile so values set by the callback are seen by the test thread reading
       * them after waitForMillis.
       */
      public volatile int numTopics = 0;

      public volatile boolean unsubscribed = false;

      @Override
      public void updatedTopics(Set<String> topics) {
        // On an empty set only the flag is set; numTopics keeps its previous value.
        if (topics.size() == 0)
        {
          System.err.println(new String("TestRegexListener -> updatedTopics() - Unsubscribe"));
          unsubscribed = true;
          return;
        }

       numTopics = topics.size();
       System.err.println(new String("TestRegexListener -> updatedTopics() - Subscribe"));
       for (String t : topics)
         System.err.println(new String("Topic = " + t));

      }
    };

    TestRegexListener regexCb = new TestRegexListener();

    // A null pattern is expected to lead to an empty-set callback, that is, an unsubscribe.
    marlinListener.topicRefresherRegex(null, regexCb);
       // allow it to unsubscribe
    waitForMillis(150);
    Assert.assertTrue(regexCb.unsubscribed);

    // The flag is reset so the final unsubscribe assertion can only pass on a new empty-set
    // callback.
    regexCb.unsubscribed = false;
    marlinListener.topicRefresherRegex(regex, regexCb);
    waitForMillis(150);
    Assert.assertEquals(2, regexCb.numTopics);

    // A new pattern replaces the old one rather than adding to it: the count becomes 3 (topic2-4),
    // not 5.
    marlinListener.topicRefresherRegex(regex2, regexCb);
    waitForMillis(150);
    Assert.assertEquals(3, regexCb.numTopics);

    // now check new topic created
    madmin.createTopic(STREAM, "topic5", 1);
    waitForMillis(150);
    // topic5 matches [2-5], so creating it raises the count from 3 to 4.
    Assert.assertEquals(4, regexCb.numTopics);

    // now check deleted topic
    madmin.deleteTopic(STREAM, "topic4");
    waitForMillis(150);
    // Deleting topic4 drops the count to 3; recreating it below restores 4.
    Assert.assertEquals(3, regexCb.numTopics);

    madmin.createTopic(STREAM, "topic4", 1);
    waitForMillis(150);
    Assert.assertEquals(4, regexCb.numTopics);

    marlinListener.topicRefresherRegex(null, regexCb);
    waitForMillis(150);
    Assert.assertTrue(regexCb.unsubscribed);

    marlinListener.close();
  }

  @Test
  public void testTopicRefresherList() throws IOException {

    GenericHFactory<ConsumerConfig> configFactory = new GenericHFactory<ConsumerConfig>();

    ConsumerConfig config = configFactory.getImplementorInstance("org.apache.kafka.clients.consumer.ConsumerConfig",
            new Object[]{props}, new Class[]{Map.class});

    MarlinListener<byte[], byte[]> marlinListener = new MarlinListener<byte[], byte[]>(config, null, null);

    final class TestListListener implements TopicRefreshListListener {

      /**
       * Counts entries in the TopicPartition set the refresher passes, which start as one per
       * listed topic because every topic has one partition.
       */
      public volatile int numTopics = 0;

      public volatile boolean unsubscribed = false;

      @Override
      public void updatedTopics(Set<TopicPartition> topicFeeds) {
        if (topicFeeds.size() == 0)
        {
          System.err.println(new String("TestListListener -> updatedTopics() - Unsubscribe"));
          unsubscribed = true;
          return;
        }

        numTopics = topicFeeds.size();
        System.err.println(new String("TestListListener -> updatedTopics() - Subscribe"));
        for (TopicPartition tp: topicFeeds)
          System.err.println(new String("Topic = " + tp.topic() + ", Num partitions = " + tp.partition()));

      }
    };

    TestListListener listCb = new TestListListener();

    // An empty list is expected to produce an empty-set callback, that is, an unsubscribe.
    marlinListener.topicRefresherList(new ArrayList<String>(0), listCb);
    // allow it to unsubscribe
    waitForMillis(150);
    Assert.assertTrue(listCb.unsubscribed);

    listCb.unsubscribed = false;
    marlinListener.topicRefresherList(Arrays.asList(STREAM + ":topic0", STREAM + ":topic1") , listCb);
    waitForMillis(150);
    Assert.assertEquals(2, listCb.numTopics);

    // The new list replaces the previous one, so the count becomes 3 rather than 5.
    marlinListener.topicRefresherList(Arrays.asList(STREAM + ":topic2", STREAM + ":topic3", STREAM + ":topic4") , listCb);
    waitForMillis(150);
    Assert.assertEquals(3, listCb.numTopics);

    // now check deleted topic
    madmin.deleteTopic(STREAM, "topic4");
    waitForMillis(150);
    Assert.assertEquals(2, listCb.numTopics);

    // Recreating topic4, which is still on the subscribed list, brings the count back to 3.
    madmin.createTopic(STREAM, "topic4");
    waitForMillis(150);
    Assert.assertEquals(3, listCb.numTopics);

    // next lets verify that updating partition counts within the subscribed topics doesn't change our numTopics count
    madmin.editTopic(STREAM, "topic3", 3);
    waitForMillis(150);
    Assert.assertEquals(3, listCb.numTopics);

    madmin.editTopic(STREAM, "topic2", 5);
    madmin.editTopic(STREAM, "topic4", 6);

    waitForMillis(150);
    Assert.assertEquals(3, listCb.numTopics);

    // Deleting topic2 leaves topic3 and topic4, so the count drops to 2.
    madmin.deleteTopic(STREAM, "topic2");
    waitForMillis(150);
    Assert.assertEquals(2, listCb.numTopics);

    marlinListener.topicRefresherList(new ArrayList<String> (0), listCb);
    waitForMillis(150);
    Assert.assertTrue(listCb.unsubscribed);

    // recreate topic2 so that the class cleanup can delete it.
    madmin.createTopic(STREAM, "topic2", 1);
    marlinListener.close();
  }

}
