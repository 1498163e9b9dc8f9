/*
 * Integration tests, run against a live cluster, for consumers that subscribe to stream topics by
 * explicit list or by regular expression, through the streams Admin and the Kafka consumer API.
 * Class setup drops and recreates the internal stream and one stream per test. Each test creates
 * its own topics on its own stream before subscribing, so no test sees another's topics whatever
 * the run order. Every test builds its properties from getConsumerProperties, then checks
 * assignment() and subscription() sizes after subscribe, unsubscribe, topic creation and topic
 * deletion. Tests that set a group id pass a RebalanceCb and block on its assignDone or
 * revokeDone, so the sizes are read only after the matching rebalance callback has fired.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.fs.proto.Marlinserver.MarlinConfigDefaults;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.RoundRobinAssignor;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tagged as a cluster test because every method needs a running cluster reachable through a
 * default Hadoop Configuration.
 */
@Category(ClusterTest.class)
public class ListenerRegexTest extends BaseTest {

  private final static Logger _logger = LoggerFactory.getLogger(ListenerRegexTest.class);

  /**
   * Only used when the client partitioner system property is on; setup recreates it on every run.
   */
  private final static String INTERNAL_STREAM = "/var/mapr/kafka-internal-stream";
  /**
   * Base stream path built from the class name; each suffixed variant below belongs to exactly one
   * test, or to one pair of tests that share a helper.
   */
  private final static String STREAM = "/jtest-" + ListenerRegexTest.class.getSimpleName();
  private final static String STREAMLG = STREAM + "-LG";
  private final static String STREAMFP = STREAM + "-FP";
  private final static String STREAMFPLG = STREAM + "-FPLG";
  private final static String STREAMOVERLAP = STREAM + "-OVER";
  private final static String STREAMDOT = STREAM + "-DOT";
  private final static String STREAMOR = STREAM + "-OR";
  private final static String STREAMTWOLISTENER = STREAM + "-TWO";
  private final static String STREAMSUB = STREAM + "-SUB";

  /**
   * Shared by setup, cleanup and every test; it stays null until setupTestClass runs.
   */
  private static Admin madmin = null;
  /**
   * Default partition count given to every stream, so a createTopic call that passes 1 yields one
   * partition per topic; the two-listener test passes 2 explicitly.
   */
  private final static int numParts = 1;

  /**
   * Runs once before any test and must finish before any createTopic call, because every test
   * assumes its stream exists and starts empty.
   */
  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);
    // Each delete is wrapped on its own and the exception ignored, so a stream that is already
    // missing does not stop the later deletes or the creates.
    try {
      madmin.deleteStream(STREAM);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(INTERNAL_STREAM);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMLG);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMFP);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMSUB);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMFPLG);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMOVERLAP);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMDOT);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMOR);
    } catch (Exception e) {}
    try {
      madmin.deleteStream(STREAMTWOLISTENER);
    } catch (Exception e) {}
    // All streams share one descriptor with numParts default partitions; createStream is not
    // guarded, so a failure here fails the whole class.
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    madmin.createStream(INTERNAL_STREAM, sdesc);
    madmin.createStream(STREAM, sdesc);
    madmin.createStream(STREAMLG, sdesc);
    madmin.createStream(STREAMFP, sdesc);
    madmin.createStream(STREAMSUB, sdesc);
    madmin.createStream(STREAMFPLG, sdesc);
    madmin.createStream(STREAMOVERLAP, sdesc);
    madmin.createStream(STREAMDOT, sdesc);
    madmin.createStream(STREAMOR, sdesc);
    madmin.createStream(STREAMTWOLISTENER, sdesc);
  }

  /**
   * Unlike setup, these deletes are not wrapped, so the first one that throws skips the deletes
   * after it.
   */
  @AfterClass
  public static void cleanupTestClass() throws Exception {
    madmin.deleteStream(INTERNAL_STREAM);
    madmin.deleteStream(STREAM);
    madmin.deleteStream(STREAMLG);
    madmin.deleteStream(STREAMFP);
    madmin.deleteStream(STREAMSUB);
    madmin.deleteStream(STREAMFPLG);
    madmin.deleteStream(STREAMOVERLAP);
    madmin.deleteStream(STREAMDOT);
    madmin.deleteStream(STREAMOR);
    madmin.deleteStream(STREAMTWOLISTENER);
  }
  
  /**
   * Returns a fresh Properties on each call, so tests can add keys without affecting one another;
   * it is empty unless client-side assignment is switched on.
   */
  private Properties getConsumerProperties() {
    Properties props = new Properties();
    String clientPartitionerEnabled = System.getProperty("TEST_CLIENT_PARTITIONER");
    
    // Enabled only when the TEST_CLIENT_PARTITIONER system property equals "true" in any letter
    // case; a missing or other value leaves assignment on the server side.
    if (clientPartitionerEnabled != null &&
        clientPartitionerEnabled.equalsIgnoreCase("true")) {
      props.put("streams.clientside.partition.assignment", "true");
      // These point at INTERNAL_STREAM, which setup recreates.
      props.put("streams.default.internal.stream",
                INTERNAL_STREAM);
      props.put("streams.clientside.partition.assignment.internal.stream",
                INTERNAL_STREAM);
      // Round robin spreads partitions one at a time across group members; the two-listener test
      // checks only the total of 14, so any split passes.
      props.put("partition.assignment.strategy",
                RoundRobinAssignor.class.getName());

    }
    return props;
  }
  
  /**
   * Checks how often the rebalance listener fires during one subscribe and close: one revoke with
   * an empty collection and one assign during subscribe, then one revoke with a non-empty
   * collection on close.
   */
  @Test
  public void testBugKafka49() throws IOException {
    String streamName = STREAMSUB;
    madmin.createTopic(streamName, "topic", 1);
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    // The property key comes from the defaults instance; its value of 100 is below the 150 ms
    // sleeps used in this class.
    props.put(cdef.getMetadataMaxAge(), 100);
    KafkaConsumer consumer = new KafkaConsumer(props);
    List<String> topic = new ArrayList<String>();
    topic.add(streamName + ":topic");
    // Local listener that only counts calls, splitting revokes by whether the partition collection
    // is empty, so the test can tell the initial empty revoke from the one on close.
    final class TestRebalanceListener implements ConsumerRebalanceListener {
      public int numEmptyRevokes = 0;
      public int numNonEmptyRevokes = 0;
      public int numAssigned = 0;
      @Override
      public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
        if (partitions.size() == 0) {
          numEmptyRevokes++;
        } else {
          numNonEmptyRevokes++;
        }
      }
      @Override
      public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
        numAssigned++;
      }
    }
    TestRebalanceListener cb = new TestRebalanceListener();
    // The asserts right after this call require the listener to have fired inside subscribe
    // itself, with no poll in between.
    consumer.subscribe(topic, cb);
    Assert.assertTrue(cb.numEmptyRevokes == 1);
    Assert.assertTrue(cb.numAssigned == 1);
    try {
      // Waits past the metadata age set above before reading the assignment.
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    Set<TopicPartition> subscribeList = consumer.assignment();
    // The stream's single topic was created with 1 partition, so exactly one partition is
    // expected.
    Assert.assertTrue(subscribeList.size() == 1);
    // Close has to revoke the one held partition, which makes numNonEmptyRevokes go from 0 to 1.
    consumer.close();
    Assert.assertTrue(cb.numNonEmptyRevokes == 1);
  }

  /**
   * Resubscribes one consumer to regexes whose matches overlap, with unsubscribes in between, and
   * checks that each subscribe replaces the previous topic set instead of adding to it.
   */
  @Test
  public void testTopicOverlapRegexSubscription() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    // A value of 3000 here, against 100 in the other tests; this test never sleeps and relies on
    // assignment being filled during subscribe.
    props.put(cdef.getMetadataMaxAge(), 3000);
    KafkaConsumer consumer = new KafkaConsumer(props);

    /* 
     * Inserting topics topic0 ... topic4, topic1A, topic22
     */

    madmin.createTopic(STREAMOVERLAP, "topic0", 1);
    madmin.createTopic(STREAMOVERLAP, "topic1", 1);
    madmin.createTopic(STREAMOVERLAP, "topic2", 1);
    madmin.createTopic(STREAMOVERLAP, "topic3", 1);
    madmin.createTopic(STREAMOVERLAP, "topic4", 1);
    madmin.createTopic(STREAMOVERLAP, "topic1A", 1);
    madmin.createTopic(STREAMOVERLAP, "topic22", 1);

    Set<String> regexMatchSet = new HashSet<String>();
    /* subscribe to topic[0-2]$ */

    regexMatchSet.add(STREAMOVERLAP + ":topic0");
    regexMatchSet.add(STREAMOVERLAP + ":topic1");
    regexMatchSet.add(STREAMOVERLAP + ":topic2");
    // Matches topic0, topic1 and topic2 but not topic1A or topic22, because a single class
    // character must be followed by end of input: 3 topics, 3 partitions.
    Pattern regex = Pattern.compile(STREAMOVERLAP + ":topic[0-2]$");
    // A null listener is passed, so no rebalance callbacks are observed here.
    consumer.subscribe(regex, null);
    Set<TopicPartition> subscribeList = consumer.assignment();
    Set<String> subscribedSet = consumer.subscription();
    Iterator<TopicPartition> iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe topic[0-2]$: " + iter.next());
    }
    // subscription() is compared as full names in stream:topic form, which is why regexMatchSet
    // holds stream-qualified names.
    Assert.assertTrue(subscribeList.size() == 3);
    Assert.assertTrue(subscribedSet.equals(regexMatchSet));

    // A poll is made between steps so the consumer processes the change before the next subscribe.
    consumer.poll(100);

    /* subscribe to topic[1-4]$ */
    regexMatchSet.clear();
    regexMatchSet.add(STREAMOVERLAP + ":topic1");
    regexMatchSet.add(STREAMOVERLAP + ":topic2");
    regexMatchSet.add(STREAMOVERLAP + ":topic3");
    regexMatchSet.add(STREAMOVERLAP + ":topic4");

    regex = Pattern.compile(STREAMOVERLAP + ":topic[1-4]$");
    // topic[1-4]$ gives topic1 to topic4, 4 in all; topic0 must drop out, so a size of 4 shows the
    // old set was replaced.
    consumer.subscribe(regex, null);
    subscribeList = consumer.assignment();
    subscribedSet = consumer.subscription();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe topic[1-4]$: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 4);
    Assert.assertTrue(subscribedSet.equals(regexMatchSet));

    consumer.poll(100);

    /* unsubscribe */
    consumer.unsubscribe();
    // After unsubscribe both the assignment and the subscription must be empty.
    subscribeList = consumer.assignment();
    subscribedSet = consumer.subscription();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("unsubscribe: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 0);
    Assert.assertTrue(subscribedSet.isEmpty());

    consumer.poll(100);

    /* re-subscribe to topic[0-2]$ */
    regexMatchSet.clear();
    regexMatchSet.add(STREAMOVERLAP + ":topic0");
    regexMatchSet.add(STREAMOVERLAP + ":topic1");
    regexMatchSet.add(STREAMOVERLAP + ":topic2");
    regex = Pattern.compile(STREAMOVERLAP + ":topic[0-2]$");
    // Same regex as the first step, checking that a consumer can subscribe again after unsubscribe
    // and gets the same 3 topics.
    consumer.subscribe(regex, null);
    subscribeList = consumer.assignment();
    subscribedSet = consumer.subscription();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe topic[0-2]$: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 3);
    Assert.assertTrue(subscribedSet.equals(regexMatchSet));

    consumer.poll(100);

    /* subscribe to topic[0-4]$ */
    regexMatchSet.clear();
    regexMatchSet.add(STREAMOVERLAP + ":topic0");
    regexMatchSet.add(STREAMOVERLAP + ":topic1");
    regexMatchSet.add(STREAMOVERLAP + ":topic2");
    regexMatchSet.add(STREAMOVERLAP + ":topic3");
    regexMatchSet.add(STREAMOVERLAP + ":topic4");
    // topic0 to topic4 match, 5 in all; topic1A and topic22 still fail because the class takes one
    // character before $.
    regex = Pattern.compile(STREAMOVERLAP + ":topic[0-4]$");
    consumer.subscribe(regex, null);
    subscribeList = consumer.assignment();
    subscribedSet = consumer.subscription();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe topic[0-4]$: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 5);
    Assert.assertTrue(subscribedSet.equals(regexMatchSet));

    consumer.poll(100);

    /* unsubscribe */
    consumer.unsubscribe();
    subscribeList = consumer.assignment();
    subscribedSet = consumer.subscription();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("unsubscribe: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 0);
    Assert.assertTrue(subscribedSet.isEmpty());

    consumer.poll(100);
    // Close follows a final poll on an unsubscribed consumer, which must not throw.
    consumer.close();
  }

  /**
   * Covers list subscriptions with null, empty, missing and dotted names, then compares regex
   * subscriptions with counts from java.util.regex on the bare names, and ends with one regex that
   * must be rejected.
   */
  @Test
  public void testTopicDotRegexSubscription() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put(cdef.getMetadataMaxAge(), 100);
    KafkaConsumer consumer = new KafkaConsumer(props);

    /* 
     * Inserting topics t-pic t.pic t_pic tApic tbpic t1pic t1picABC xad x123 x
     *                 abcx123 -x123
     */
    List <String> subscrTopics = new ArrayList<>();
    subscrTopics.add("t-pic");
    subscrTopics.add("t.pic");
    subscrTopics.add("t_pic");
    subscrTopics.add("tApic");
    subscrTopics.add("tbpic");
    subscrTopics.add("t1pic");
    subscrTopics.add("t1picABC");
    subscrTopics.add("xad");
    subscrTopics.add("x123");
    subscrTopics.add("x");
    subscrTopics.add("abcx123");
    subscrTopics.add("-x123");
    // Creates 12 topics, one partition each, which the expected counts below are computed from.
    for (String topic:subscrTopics) {
      madmin.createTopic(STREAMDOT, topic, 1);
    }

    /*
     * subscribe to list of topics null format
     */
    List<String> topics = new ArrayList<String>();
    boolean failNullSubscription = false;
    // A list holding only null must make subscribe throw; any exception type counts.
    try {
      topics.add(null);
      consumer.subscribe(topics);
    } catch (Exception e) {
      System.out.println("subscribe to null topic string... " + e);
      failNullSubscription = true;
    }
    Assert.assertTrue(failNullSubscription);

    /*
     * subscribe to list of topics with one of them null format
     */
    List<String> subscribeArrayNull = new ArrayList<String>();
    // A null among valid names must also make subscribe throw, so validation has to look at every
    // entry.
    subscribeArrayNull.add(STREAMDOT + ":t.pic");
    subscribeArrayNull.add(null);
    subscribeArrayNull.add(STREAMDOT + ":testing");
    failNullSubscription = false;
    try {
      consumer.subscribe(subscribeArrayNull);
    } catch (Exception e) {
      System.out.println("subscribe to null topic in array failed... " + e);
      failNullSubscription = true;
    }
    Assert.assertTrue(failNullSubscription);

    /*
     * subscribe to empty list of topics
     */
    subscribeArrayNull = new ArrayList<String>();
    failNullSubscription = false;
    // An empty list is accepted and leaves both the assignment and the subscription empty, without
    // throwing.
    consumer.subscribe(subscribeArrayNull);
    Set<TopicPartition> subscribeList = consumer.assignment();
    Iterator<TopicPartition> iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe unset list: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 0);
    Assert.assertTrue(consumer.subscription().size() == 0);

    /* 
     * subscribe to a list format, including a topic that does not exist
     */
    subscribeArrayNull.clear();
    // DOESNOTEXIST was never created, so the assignment has 2 partitions while the subscription
    // still records all 3 requested names.
    subscribeArrayNull.add(STREAMDOT + ":DOESNOTEXIST");
    subscribeArrayNull.add(STREAMDOT + ":t1pic");
    subscribeArrayNull.add(STREAMDOT + ":x123");
    consumer.subscribe(subscribeArrayNull);
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe valid list: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 2);
    Assert.assertTrue(consumer.subscription().size() == 3);

    /*
     * Test regular subscription to a topic name containing a '.'
     */
    consumer.unsubscribe();

    // In a list subscription the dot is a literal character, so only t.pic itself is assigned:
    // size 1, not the 6 that regex t.pic gives.
    subscribeArrayNull.clear();
    subscribeArrayNull.add(STREAMDOT + ":t.pic");
    consumer.subscribe(subscribeArrayNull);
    subscribeList = consumer.assignment();
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe topic t.pic: " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 1);
    Assert.assertTrue(consumer.subscription().size() == 1);

    consumer.unsubscribe();

    /*
     *  testing regex subscriptions; the expected matches are
     *  computed with java.util.regex on the bare topic names
     */
    int expectedMatch = 0;
    // Expected counts on the 12 topics: t.pic, t.pic$, t.{1}pic and t.{1}pic$ each give 6 (t-pic,
    // t.pic, t_pic, tApic, tbpic, t1pic); x.*$ and ^x.*$ give 3 (xad, x123, x); .*$ gives 12.
    List<String> patterns = new ArrayList<String>();
    patterns.add("t.pic");
    patterns.add("t.pic$");
    patterns.add("t.{1}pic");
    patterns.add("t.{1}pic$");
    patterns.add("x.*$");
    patterns.add("^x.*$");
    patterns.add(".*$");
    // In java.util.regex this bracket is a set of the characters ':', 'a', 'l', 'p' and 'h', and
    // no topic is made only of those, so the expected count is 0.
    patterns.add("^[:alpha:]*$");
    // \w allows letters, digits and underscore, giving 9: every topic except t-pic, t.pic and
    // -x123.
    patterns.add("^\\w*$");
    // No topic contains a colon, so this pattern and the next both expect 0.
    patterns.add(".*::.*");
    patterns.add(".*:.*");

    // For each pattern the stream-qualified form is subscribed, while the expected count comes
    // from the bare pattern with matches(), which needs the whole topic name to match.
    for (String pattern:patterns) {
      Pattern regex = Pattern.compile(STREAMDOT + ":" + pattern);
      Pattern topicRegex = Pattern.compile(pattern);
      expectedMatch = 0;
      for (String topic: subscrTopics) {
        if (topicRegex.matcher(topic).matches()) {
          expectedMatch++;
        }
      }
      consumer.subscribe(regex, null);
      subscribeList = consumer.assignment();
      iter = subscribeList.iterator();
      while (iter.hasNext()) {
        System.out.println("subscribe regex " + pattern +
                           ": " + iter.next());
      }
      // On a mismatch, the pattern is logged and the topics it should match are printed before the
      // assert fails, to help compare the two sets.
      if (subscribeList.size() != expectedMatch) {
				_logger.info("Expected matches for topic pattern " + pattern);
        for (String topic: subscrTopics) {
          if (topicRegex.matcher(topic).matches()) {
            System.out.println(pattern + " matched " + topic);
          }
        }
      }
      Assert.assertTrue(subscribeList.size() == expectedMatch);
      // Unsubscribing between patterns ensures each count reflects one pattern alone.
      consumer.unsubscribe();
      subscribeList = consumer.assignment();
      Assert.assertTrue(subscribeList.size() == 0);
    }

    /*
     * error handling for subscription
     */
    Pattern regex = Pattern.compile(STREAMDOT + ":*");
    // The stream-qualified regex with ":*" (zero or more colons) is expected to be rejected; if
    // subscribe does not throw, ex stays null and the instanceof check fails.
    Exception ex = null;
    try {
      consumer.subscribe(regex, null);
    }catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);

    consumer.unsubscribe();
    consumer.close();
  }

  /**
   * Checks a regex with alternation against 12 topics on their own stream, using the same
   * expected-count method as the dot test.
   */
  @Test
  public void testTopicORRegexSubscription() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put(cdef.getMetadataMaxAge(), 100);
    
    /* 
     * Inserting topics t-pic t.pic t_pic abxyzpic abpic t1pic t1picABC xad x123 x
     *                 abcx123 -x123
     */
    List<String> subscrTopics = new ArrayList<String>();
    subscrTopics.add("t-pic");
    subscrTopics.add("t.pic");
    subscrTopics.add("t_pic");
    subscrTopics.add("abxyzpic");
    subscrTopics.add("abpic");
    subscrTopics.add("t1pic");
    subscrTopics.add("t1picABC");
    subscrTopics.add("xad");
    subscrTopics.add("x123");
    subscrTopics.add("x");
    subscrTopics.add("abcx123");
    subscrTopics.add("-x123");
    for (String topic:subscrTopics) {
      madmin.createTopic(STREAMOR, topic, 1);
    }

    /*
     * OR regex subscriptions
     */
    int expectedMatch = 0;
    // On the bare names t.*|x.* matches t-pic, t.pic, t_pic, t1pic, t1picABC, xad, x123 and x: 8;
    // abxyzpic, abpic, abcx123 and -x123 start with other characters.
    String pattern = new String("t.*|x.*");
    Pattern regex = Pattern.compile(STREAMOR + ":" + pattern);
    Pattern topicRegex = Pattern.compile(pattern);
    expectedMatch = 0;
    for (String topic: subscrTopics) {
      if (topicRegex.matcher(topic).matches()) {
        expectedMatch++;
      }
    }
    // The consumer is created only after all topics exist, and the subscribe that follows sees all
    // 12 at once.
    KafkaConsumer consumer = new KafkaConsumer(props);
    consumer.subscribe(regex, null);
    Set<TopicPartition> subscribeList = consumer.assignment();
    Iterator<TopicPartition> iter = subscribeList.iterator();
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe regex " + pattern + ": " + iter.next());
    }
    System.out.println("subscribeList.size():"+subscribeList.size());
    if (subscribeList.size() != expectedMatch) {
			_logger.info("Expected matches for topic pattern " + pattern);
      for (String topic: subscrTopics) {
        if (topicRegex.matcher(topic).matches()) {
          System.out.println(pattern + " matched " + topic);
        }
      }
    }
    // One partition per topic, so the assignment size equals the count of matching topics.
    Assert.assertTrue(subscribeList.size() == expectedMatch);
    consumer.unsubscribe();
    subscribeList = consumer.assignment();
    Assert.assertTrue(subscribeList.size() == 0);
    // A second unsubscribe on an already unsubscribed consumer must not throw before close.
    consumer.unsubscribe();
    consumer.close();
  }

  /**
   * Runs the shared regex scenario with no group id and no listener, so the helper skips every
   * callback wait and uses sleeps alone.
   */
  @Test
  public void testTopicRegexSubscription() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put(cdef.getMetadataMaxAge(), 100);
    KafkaConsumer consumer = new KafkaConsumer(props);
    runRegexTestWithSingleListener(consumer, STREAM, null);
  }

  /**
   * Same scenario with a group id and a RebalanceCb, so each step also waits for the assign or
   * revoke callback.
   */
  @Test
  public void testListenerGroupTopicRegexSubscription() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put("group.id", "regexgroup");
    props.put(cdef.getMetadataMaxAge(), 100);
    RebalanceCb cb = new RebalanceCb();
    ByteArrayDeserializer keyD = new ByteArrayDeserializer();
    ByteArrayDeserializer valueD = new ByteArrayDeserializer();

    // The deserializer objects passed here are used as well as the class names already set in
    // props.
    KafkaConsumer consumer = new KafkaConsumer(props, keyD, valueD);
    runRegexTestWithSingleListener(consumer, STREAMLG, cb);
  }

  /**
   * Two consumers in one group share the partitions of one regex, and the test checks how
   * partitions move on join, unsubscribe and resubscribe.
   */
  @Test
  public void testListenerGroupTwoListenersRegex() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put("group.id", "regexgroup");
    props.put(cdef.getMetadataMaxAge(), 100);
    // Each consumer gets its own RebalanceCb so waits for one consumer's callbacks are not met by
    // the other's.
    RebalanceCb cb1 = new RebalanceCb();
    ByteArrayDeserializer keyD1 = new ByteArrayDeserializer();
    ByteArrayDeserializer valueD1 = new ByteArrayDeserializer();

    KafkaConsumer consumer1 = new KafkaConsumer(props, keyD1, valueD1);
    RebalanceCb cb2 = new RebalanceCb();
    ByteArrayDeserializer keyD2 = new ByteArrayDeserializer();
    ByteArrayDeserializer valueD2 = new ByteArrayDeserializer();

    KafkaConsumer consumer2 = new KafkaConsumer(props, keyD2, valueD2);

    /* 
     * setup topics for testing:
     *   topic2
     *   topic0
     *   topic4
     *   topic1
     *   topic3
     *   topic1A
     *   topic22
     *   abc
     *   12345
     */
    
    madmin.createTopic(STREAMTWOLISTENER, "topic0", 2);
    // Seven topics start with topic (topic0 to topic4, topic1A, topic22) and each has 2
    // partitions, giving the 14 used below; abc and 12345 must not be assigned.
    madmin.createTopic(STREAMTWOLISTENER, "topic1", 2);
    madmin.createTopic(STREAMTWOLISTENER, "topic2", 2);
    madmin.createTopic(STREAMTWOLISTENER, "topic3", 2);
    madmin.createTopic(STREAMTWOLISTENER, "topic4", 2);
    madmin.createTopic(STREAMTWOLISTENER, "topic1A", 2);
    madmin.createTopic(STREAMTWOLISTENER, "topic22", 2);
    madmin.createTopic(STREAMTWOLISTENER, "abc", 2);
    madmin.createTopic(STREAMTWOLISTENER, "12345", 2);
    
    Pattern regex = Pattern.compile(STREAMTWOLISTENER + ":^topic.*$");
    
    /*
     * A single consumer subscribe to regex
     */ 

    consumer1.subscribe(regex, cb1);
    // Up to 5 passes of 150 ms, ending early once 14 partitions are held; each pass also blocks in
    // assignDone until another assignment callback arrives.
    int numTries = 5;
    while (numTries > 0) {
      numTries--;
      try {
        Thread.sleep(150);
      } catch (Exception e) {
        System.out.println(e);
      }
      cb1.assignDone();
      if (consumer1.assignment().size() == 14) break;
    }
    // Clears both flags so a callback that fired during the wait does not satisfy a later
    // assignDone or revokeDone.
    cb1.clear();
    cb2.clear();
 
    Set<TopicPartition> subscribeList1 = consumer1.assignment();
    Iterator<TopicPartition> iter1 = subscribeList1.iterator();
    while (iter1.hasNext()) {
        System.out.println("consumer 1 subscribe regexArr, consumer 1: " + iter1.next());
    }

    Set<TopicPartition> subscribeList2 = consumer2.assignment();
    Iterator<TopicPartition> iter2 = subscribeList2.iterator();
    while (iter2.hasNext()) {
        System.out.println("consumer 1 subscribe regexArr, consumer 2: " + iter2.next());
    }
    // Before consumer2 joins, consumer1 holds all 14 and consumer2 none.
    Assert.assertTrue(subscribeList1.size() == 14);
    Assert.assertTrue(subscribeList2.size() == 0);

    /*
     * a second consumer subsribe to same regex - rebalance
     */
 
    consumer2.subscribe(regex, cb2);
       
    // After consumer2 subscribes, the loop waits on consumer2's assign callback; consumer1's own
    // callback flag is cleared afterward.
    numTries = 5;
    while (numTries > 0) {
      numTries--;
      try {
        Thread.sleep(150);
      } catch (Exception e) {
        System.out.println(e);
      }
      cb2.assignDone();
      if (consumer1.assignment().size() + 
          consumer2.assignment().size() == 14) break;
    }
    cb1.clear();
    cb2.clear();
    subscribeList1 = consumer1.assignment();
    iter1 = subscribeList1.iterator();
    while (iter1.hasNext()) {
      System.out.println("consumer 2 subscribe regexArr, consumer 1: " + iter1.next());
    }

    subscribeList2 = consumer2.assignment();
    iter2 = subscribeList2.iterator();
    while (iter2.hasNext()) {
      System.out.println("consumer 2 subscribe regexArr, consumer 2: " + iter2.next());
    }
 
    // Only the total is checked, since how the 14 split between the two consumers depends on the
    // assignor.
    Assert.assertTrue(subscribeList1.size() + subscribeList2.size() == 14);
    
    /*
     * First consumer unsubscribe
     */
    consumer1.unsubscribe();
    // Waits for consumer1's revoke callback until its assignment is empty, then separately for
    // consumer2 to take all 14.
    numTries = 5;
    while (numTries > 0) {
      numTries--;
      try {
        Thread.sleep(150);
      } catch (Exception e) {
        System.out.println(e);
      }
      cb1.revokeDone();
      if (consumer1.assignment().size() == 0) break;
    }
    numTries = 5;
    while (numTries > 0) {
      numTries--;
      try {
        Thread.sleep(150);
      } catch (Exception e) {
        System.out.println(e);
      }
      cb2.assignDone();
      if (consumer2.assignment().size() == 14) break;
    }
    cb1.clear();
    cb2.clear();
    subscribeList1 = consumer1.assignment();
    iter1 = subscribeList1.iterator();
    while (iter1.hasNext()) {
      System.out.println("consumer 1 unsubscribe regexArr, consumer 1: " + iter1.next());
    }

    subscribeList2 = consumer2.assignment();
    iter2 = subscribeList2.iterator();
    while (iter2.hasNext()) {
      System.out.println("consumer 1 unsubscribe regexArr, consumer 2: " + iter2.next());
    }

    Assert.assertTrue(subscribeList1.size() == 0);
    Assert.assertTrue(subscribeList2.size() == 14);

    /*
     * unsubscribe second consumer
     */
    consumer2.unsubscribe();
    // With both unsubscribed, no consumer in the group holds a partition.
    numTries = 5;
    while (numTries > 0) {
      numTries--;
      try {
        Thread.sleep(150);
      } catch (Exception e) {
        System.out.println(e);
      }
      cb2.revokeDone();
      if (consumer2.assignment().size() == 0) break;
    }
    cb1.clear();
    cb2.clear();
    subscribeList1 = consumer1.assignment();
    iter1 = subscribeList1.iterator();
    while (iter1.hasNext()) {
      System.out.println("consumer 2 unsubscribe regexArr, consumer 1: " + iter1.next());
    }

    subscribeList2 = consumer2.assignment();
    iter2 = subscribeList2.iterator();
    while (iter2.hasNext()) {
      System.out.println("consumer 2 unsubscribe regexArr, consumer 2: " + iter2.next());
    }
    Assert.assertTrue(subscribeList1.size() == 0);
    Assert.assertTrue(subscribeList2.size() == 0);

    /*
     * re-subscribe consumer1 to regex
     */
    consumer1.subscribe(regex, cb1);
    // Resubscribing consumer1 alone must bring back all 14, showing the group recovered after both
    // members left.
    numTries = 5;
    while (numTries > 0) {
      numTries--;
      try {
        Thread.sleep(150);
      } catch (Exception e) {
        System.out.println(e);
      }
      cb1.assignDone();
      if (consumer1.assignment().size() == 14) break;
    }
    cb1.clear();
    cb2.clear();
    subscribeList1 = consumer1.assignment();
    iter1 = subscribeList1.iterator();
    while (iter1.hasNext()) {
      System.out.println("consumer 1 re-subscribe regexArr, consumer 1: " + iter1.next());
    }

    subscribeList2 = consumer2.assignment();
    iter2 = subscribeList2.iterator();
    while (iter2.hasNext()) {
      System.out.println("consumer 1 re-subscribe regexArr, consumer 2: " + iter2.next());
    }

    Assert.assertTrue(subscribeList1.size() == 14);
    Assert.assertTrue(subscribeList2.size() == 0);
    
    // Both consumers are closed only here, so any assert failing earlier leaves them open.
    consumer1.close();
    consumer2.close();
  }

  /**
   * Full-path case with a group id and callback waits.
   */
  @Test
  public void testListenerGroupSubscribeFullPath() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put("group.id", "fullpathgroup");
    props.put(cdef.getMetadataMaxAge(), 100);
    RebalanceCb cb = new RebalanceCb();
    ByteArrayDeserializer keyD = new ByteArrayDeserializer();
    ByteArrayDeserializer valueD = new ByteArrayDeserializer();

    KafkaConsumer consumer = new KafkaConsumer(props, keyD, valueD);
    runFullPathTest(consumer, STREAMFPLG, cb);
  }

  /**
   * Full-path case with no group id and no listener.
   */
  @Test
  public void testListenerSubscribeFullPath() throws IOException {
    Properties props = getConsumerProperties();
    MarlinConfigDefaults cdef = MarlinConfigDefaults.getDefaultInstance();
    props.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put(cdef.getMetadataMaxAge(), 100);
    KafkaConsumer consumer = new KafkaConsumer(props);
    runFullPathTest(consumer, STREAMFP, null);
  }

  /**
   * Subscribes to the same topic by its stream path and by that path with a cluster mount prefix,
   * and expects both names to resolve to one partition.
   */
  private void runFullPathTest(KafkaConsumer consumer,
                               String streamName,
                               RebalanceCb cb) throws IOException {
    madmin.createTopic(streamName, "topic", 1);
    List<String> topic = new ArrayList<String>();
    topic.add(streamName + ":topic");
    // The prefixed name is built as "/mapr/my.cluster.com" followed by the stream path; the
    // assertion treats it as the same topic, not a second one.
    topic.add("/mapr/my.cluster.com" + streamName + ":topic");

    // RebalanceCb is passed only when given, since the tests without a group id pass null.
    if (cb != null) {
      consumer.subscribe(topic, cb);
    } else {
      consumer.subscribe(topic);
    }
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    // The assign callback wait only happens with a listener; otherwise the 150 ms sleep alone
    // precedes the check.
    if (cb != null) cb.assignDone();
    Set<TopicPartition> subscribeList = consumer.assignment();
    // One topic with 1 partition, so size 1 means the two names collapsed into one; 2 would mean
    // they were treated as separate topics.
    Assert.assertTrue(subscribeList.size() == 1);
    consumer.close();
  }

  /**
   * Shared regex scenario: subscribe before any topic exists, then create topics, switch patterns,
   * delete topics and unsubscribe, checking the assignment size after each step; cb may be null.
   */
  private void runRegexTestWithSingleListener(KafkaConsumer consumer,
                                              String streamName,
                                              RebalanceCb cb) throws IOException {
    /* 
     * subscribe to streamName:topic.*$
     */ 

    Pattern regex = Pattern.compile(streamName + ":topic.*$");
    // No topic exists on the stream yet, so the regex must yield an empty assignment.
    consumer.subscribe(regex, cb);
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    Set<TopicPartition> subscribeList = consumer.assignment();
    Iterator<TopicPartition> iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("SHOULD NOT SEE ANY STREAMS " + iter.next());
    }
    // If the stream was not emptied by setup, topics left over would show up here and fail this
    // check.
    Assert.assertTrue(subscribeList.size() == 0);

    /*
     * Insert "topic1" and "topic", "topi", "abcd", "ab" "007topic",
     * "1234567" and "234567", should match topic1 and topic
     */

    if (cb != null) cb.clear();

    // Flags were cleared just before, so the assignDone below waits for the rebalance caused by
    // these new topics and not an earlier one.
    madmin.createTopic(streamName, "topic1", 1);

    /* Of the following only topic should match */

    madmin.createTopic(streamName, "topic", 1);
    madmin.createTopic(streamName, "topi", 1);
    madmin.createTopic(streamName, "abcd", 1);
    madmin.createTopic(streamName, "ab", 1);
    madmin.createTopic(streamName, "007topic", 1);
    madmin.createTopic(streamName, "1234567", 1);
    madmin.createTopic(streamName, "234567", 1);

    // The sleep gives the consumer time to see the new topics; with a listener, the following
    // assignDone also blocks until the assign callback.
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    if (cb != null) cb.assignDone();
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subcribe " + streamName +" :topic.*$ " + iter.next());
    }
    // With matches() on topic.*$, only topic and topic1 match; topi is too short and 007topic does
    // not start with topic, so 2.
    Assert.assertTrue(subscribeList.size() == 2);

    /*
     * Subscribe to streamName:ab+$, should unsubscribe from topic1 and
     * topic and subscribe to ab
     */ 

    regex = Pattern.compile(streamName + ":ab+$");
    // ab+$ means "a" followed by one or more "b" to the end, so ab matches and abcd does not: 1.
    consumer.subscribe(regex, cb);
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    // Switching patterns fires a revoke of the old partitions and then an assign of the new ones,
    // so the helper waits for both in that order.
    if (cb != null) cb.revokeDone();
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    if (cb != null) cb.assignDone();
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe " + streamName + ":ab+$ " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 1);

    /*
     * Subscribe to streamName:[0,1]+.*, should unsubscribe from ab and subscribe
     * to 007topic and 1234567
     */
    regex = Pattern.compile(streamName + ":[0,1]+.*");
    // The class [0,1] holds '0', ',' and '1'; names starting with one or more of these are
    // 007topic and 1234567, while 234567 starts with 2: 2.
    consumer.subscribe(regex, cb);
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    if (cb != null) cb.revokeDone();
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    if (cb != null) cb.assignDone();
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("subscribe " + streamName + ":[0,1]+ " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 2);

    /*
     * delete topics topic1 and 007topic,
     * subscription should rebalance and drop 007topic
     */
    madmin.deleteTopic(streamName, "topic1");
    madmin.deleteTopic(streamName, "007topic");
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    // Only a revoke wait follows the deletion; no new assignment callback is awaited.
    if (cb != null) cb.revokeDone();
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("deleted topic1 and 007topic" + iter.next());
    }
    // 1234567 is the only partition left.
    Assert.assertTrue(subscribeList.size() == 1);

    // Unsubscribe revokes the last partition; the revokeDone wait below ensures the callback ran
    // before the empty check.
    consumer.unsubscribe();
    try {
      Thread.sleep(150);
    } catch (Exception e) {
        System.out.println(e);
    }
    if (cb != null) cb.revokeDone();
    subscribeList = consumer.assignment();
    iter = subscribeList.iterator();
    while (iter.hasNext()) {
      System.out.println("unsubscrbe " + iter.next());
    }
    Assert.assertTrue(subscribeList.size() == 0);
    // Close is called on the caller's consumer, so callers must not use it after this helper
    // returns.
    consumer.close();
  }

  /**
   * Rebalance listener that lets the test thread block until a revoke or assign callback has
   * fired, using one monitor and two flags.
   */
  private static final class RebalanceCb implements ConsumerRebalanceListener {
    /**
     * Each flag is set by its callback and reset by the matching wait method, so one callback
     * satisfies exactly one wait.
     */
    private boolean revoked = false;
    private boolean assigned = false;

    public RebalanceCb() {
    }

    /**
     * Drops flags from earlier callbacks so the next wait only returns after a new callback.
     */
    public synchronized void clear() {
      this.revoked = false;
      this.assigned = false;
    }

    /**
     * Blocks with no timeout until a revoke has been seen; the loop re-checks the flag after each
     * wake-up, so waking without a callback does not end the wait.
     */
    public synchronized void revokeDone() {
      while(!revoked) {
        try {
          this.wait();
        } catch (Exception e) {
        }
      }
      // Resetting here means a second revokeDone waits for a second revoke callback.
      this.revoked = false;
    }

    /**
     * Same wait as revokeDone but on the assign flag; if the flag is already set, it returns at
     * once.
     */
    public synchronized void assignDone() {
      while(!assigned) {
        try {
          this.wait();
        } catch (Exception e) {
        }
      }
      this.assigned = false;
    }

    /**
     * Runs on the consumer's callback thread; setting the flag under the monitor before notifyAll
     * means a waiter that has not reached wait yet still sees the flag.
     */
    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
      synchronized(this) {
        this.assigned = true;
        notifyAll();
      }
    }

    /**
     * Counterpart for revokes; an empty collection also sets the flag.
     */
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
      synchronized(this) {
        this.revoked = true;
        notifyAll();
      }
    }
  }

}
