/*
 * Builds a stream holding 26 topics, topicA through topicZ, where the topic with 0-based id k has
 * k + 1 partitions. It then sends 50 random batches of messages and records each batch's topic,
 * partition and size in static fields. The tests open message stores over the whole stream, a
 * topic list, a regex, a missing topic or a null topic. They compare message and split counts
 * against those records and check that projections expose only the requested fields. setupTest
 * fills the shared static state once, and every test reads it without changing it.
 */
package com.galvitor.streams.tests;

import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.MessageStore;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.DocumentStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ClusterTest.class})
public class BasicAnalyticsTest extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(BasicAnalyticsTest.class);

  // Every stream path starts with this prefix, so each run reuses the same stream name.
  private static final String PREFIX = "/jtest-" + BasicAnalyticsTest.class.getSimpleName() + "-";
  private static final String STREAM = PREFIX + "smallStream";

  private static Admin madmin;

  // Used as the stream's default partition count and as the number of topic letters drawn from,
  // 'A' through 'Z'.
  private static final int FEEDS = 26;

  // Records one produced batch: a 0-based topic id (letter minus 'A'), the partition it was sent
  // to, and how many messages it held.
  static class TopicFeedMsg {
    public int topicId;
    public int feed;
    public int numMsgs;

    TopicFeedMsg(int t, int f, int m) {
      topicId = t;
      feed    = f;
      numMsgs = m;
    }
  }

  // Written only in setupTest; the tests derive expected counts from these values.
  private static List<TopicFeedMsg> allMsgsData;
  private static int totalMsgs;
  private static int totalExpectedSplits;

  @BeforeClass
  public static void setupTest() throws Exception {
    Configuration conf = new Configuration();
    madmin             = Streams.newAdmin(conf);

    // A "seed" system property makes the random batches reproducible; without it, or with -1, an
    // unseeded Random is used.
    String seedArg = System.getProperty("seed");
    long   seed    = -1;
    if (seedArg != null) {
      seed = Long.parseLong(seedArg);
    }

    // Deleting first gives each run an empty stream; a TableNotFoundException only means there was
    // nothing to delete.
    try {
      madmin.deleteStream(STREAM);
    } catch (TableNotFoundException e) {
    }

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(FEEDS);
    madmin.createStream(STREAM, sdesc);

    int n = 1;
    totalExpectedSplits = 0;
    
    // n goes from 1 to 26 with the letter, so topicA gets 1 partition and topicZ gets 26, and
    // totalExpectedSplits ends as 1 + 2 + ... + 26 = 351.
    for (char c = 'A'; c <= 'Z'; ++c, n++) {
      madmin.createTopic(STREAM, "topic" + c, n);
      totalExpectedSplits += n;
    }

    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

    props.put("streams.parallel.flushers.per.partition", false);

    KafkaProducer producer = new KafkaProducer(props);
    // One shared callback handles every send, so any failed send ends the process instead of
    // leaving counts wrong.
    Callback      cb       = new ProducerCallback();

    allMsgsData = new ArrayList<TopicFeedMsg>();

    Random rng = null;
    if (seed != -1) {
      rng = new Random(seed);
    } else {
      rng = new Random();
    }
    totalMsgs = 0;
    for (int i = 0; i < 50; i++) {
      // Picks a topic letter at random; letter - 'A' is its 0-based id, and that topic has id + 1
      // partitions.
      char letter = (char)('A' + rng.nextInt(FEEDS));
      // The partition is drawn from 0 to id - 1, so it stays inside the topic's id + 1 partitions;
      // for example, letter 'D' (id 3) gives a partition from 0 to 2, and 'A' is fixed at 0.
      int feed = letter == 'A' ? 0 : rng.nextInt(letter - 'A');
      // Ranges from 0 to 49, so a batch can be empty; it is still recorded and adds nothing to
      // totalMsgs.
      int numMsgs = rng.nextInt(50);
      for (int msgs = 0; msgs < numMsgs; msgs++) {
        String topicName = STREAM + ":topic" + letter;
        // Key and value are 10 zero bytes each; the projection tests check only that they are
        // present.
        byte[] key  = new byte[10];
        byte[] val = new byte[10];
        
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(topicName, feed, key, val);
        producer.send(record, cb);
      }
      // Flushing after each batch waits for its sends to finish before the counts are recorded.
      producer.flush();
      allMsgsData.add(new TopicFeedMsg(letter - 'A', feed, numMsgs));
      totalMsgs += numMsgs;
    }
    producer.close();
  }

  // Drains the stream and counts documents without reading them; an empty stream gives 0.
  private int countMessages(DocumentStream rs) throws Exception {
    Iterator<Document> iter = rs.iterator();

    int count = 0;
    while(iter.hasNext()) {
      count++;
      Document doc = iter.next();
    }
    return count;
  }

  private int countMessages(DocumentStore store) throws Exception {
    DocumentStream rs = store.find();
    return countMessages(rs);
  }

  @Test
  public void testAllMsgs() throws Exception {
    DocumentStore store = Streams.getMessageStore(STREAM);
    Assert.assertEquals(totalMsgs, countMessages(store));
    // The cast reads the split count of the whole stream, which should equal the total partition
    // count of 351.
    Assert.assertEquals(totalExpectedSplits, ((MessageStore) store).getNumSplits());
  }

  // Sums every batch for the topic, because the same letter can be drawn several times; a topic
  // that was never drawn gives 0.
  private int getNumExpectedMsgs(int topicId) {
    int expectedMsgs = 0;
    for (TopicFeedMsg tfm : allMsgsData) {
      if (tfm.topicId == topicId) {
        expectedMsgs += tfm.numMsgs;
      }
    }
    return expectedMsgs;
  }

  @Test
  public void testSingleTopicMsgs() throws Exception {
    Random rng = new Random();
    for (int i = 0; i < 10; i++) {
      int topicId = rng.nextInt(FEEDS);
      String topicName = "topic" + (char)('A' + topicId);
      DocumentStore store = Streams.getMessageStore(STREAM, new String[]{topicName});
      Assert.assertEquals(getNumExpectedMsgs(topicId), countMessages(store));
      // A single-topic store should have one split per partition, and topic id k was created with
      // k + 1 partitions.
      Assert.assertEquals(topicId + 1, ((MessageStore) store).getNumSplits());
    }
  }

  @Test
  public void testMultiTopicMsgs() throws Exception {
    Random rng = new Random();
    Set<String> topics = new HashSet<String>();
    int expectedMsgs = 0;
    int expectedSplits = 0;
    for (int i = 0; i < 15; i++) {
      int topicId = rng.nextInt(FEEDS);
      // The set drops repeated draws, so each topic's messages and partitions are added once; 15
      // draws give between 1 and 15 distinct topics.
      if (topics.add(new String("topic" + (char)('A' + topicId)))) {
        expectedMsgs += getNumExpectedMsgs(topicId);
        expectedSplits += topicId + 1;
      }
    }
    String[] topicArr = new String[topics.size()];
    topicArr = topics.toArray(topicArr);

    DocumentStore store = Streams.getMessageStore(STREAM, topicArr);
    Assert.assertEquals(expectedMsgs, countMessages(store));
    Assert.assertEquals(expectedSplits, ((MessageStore) store).getNumSplits());
  }

  @Test
  public void testRegexTopicMsgs() throws Exception {
    Random rng = new Random();
    Set<String> topics = new HashSet<String>();
    int expectedMsgs = 0;
    int expectedSplits = 0;
    for (int i = 0; i < 15; i++) {
      int topicId = rng.nextInt(FEEDS);
      if (topics.add(new String("topic" + (char)('A' + topicId)))) {
        expectedMsgs += getNumExpectedMsgs(topicId);
        expectedSplits += topicId + 1;
      }
    }
    // Joins the distinct names into one alternation, for example "(topicC|topicQ)", so the pattern
    // store should cover the same topics as the list in testMultiTopicMsgs.
    String regex = "(";
    int idx = 0;
    for (String topic : topics) {
      if (idx > 0) {
        regex += "|";
      }
      regex += topic;
      idx++;
    }
    regex += ")";

    DocumentStore store = Streams.getMessageStore(STREAM, Pattern.compile(regex));
    Assert.assertEquals(expectedMsgs, countMessages(store));
    Assert.assertEquals(expectedSplits, ((MessageStore) store).getNumSplits());
  }

  @Test
  public void testNonExistantTopic() throws Exception {
    // A topic that does not exist is expected to give an empty store rather than an error.
    DocumentStore store = Streams.getMessageStore(STREAM, new String[]{"topicNonExistant"});
    Assert.assertEquals(0, countMessages(store));
  }

  @Test
  public void testNullTopic() throws Exception {
    boolean exceptionCaught = false;
    try {
      // A null entry in the topic array must be rejected with IllegalArgumentException when the
      // store is opened.
      DocumentStore store = Streams.getMessageStore(STREAM, new String[] { (String) null });
    } catch (IllegalArgumentException e) {
      exceptionCaught = true;
    }
    Assert.assertTrue(exceptionCaught);
  }

  @Test
  public void testProjectionTopicKey() throws Exception {
    DocumentStore store = Streams.getMessageStore(STREAM);
    // With only topic and key projected, binary and string getters return null for fields left
    // out, while getInt and getLong throw NoSuchElementException.
    DocumentStream rs = store.find("topic", "key");

    Iterator<Document> iter = rs.iterator();

    while(iter.hasNext()) {
      Document doc = iter.next();

      Assert.assertNotEquals(null, doc.getBinary("key"));
      Assert.assertEquals(null, doc.getBinary("value"));

      boolean exceptionCaught = false;
      try {
        doc.getInt("partition");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertTrue(exceptionCaught);

      exceptionCaught = false;
      try {
        doc.getLong("offset");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertTrue(exceptionCaught);

      Assert.assertEquals(null, doc.getString("producer"));
      Assert.assertNotEquals(null, doc.getString("topic"));
    }
  }

  @Test
  public void testProjectionTopicPartition() throws Exception {
    DocumentStore store = Streams.getMessageStore(STREAM);
    // Here partition is projected, so getInt must succeed and getLong on offset must still throw;
    // the count also confirms that every message is returned.
    DocumentStream rs = store.find("topic", "partition");

    Iterator<Document> iter = rs.iterator();

    int count = 0;
    while(iter.hasNext()) {
      Document doc = iter.next();

      Assert.assertEquals(null, doc.getBinary("key"));
      Assert.assertEquals(null, doc.getBinary("value"));

      boolean exceptionCaught = false;
      try {
        int partition = doc.getInt("partition");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertFalse(exceptionCaught);

      exceptionCaught = false;
      try {
        doc.getLong("offset");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertTrue(exceptionCaught);

      Assert.assertEquals(null, doc.getString("producer"));
      Assert.assertNotEquals(null, doc.getString("topic"));
      count++;
    }
    Assert.assertEquals(totalMsgs, count);
  }

  @Test
  public void testProjectionNull() throws Exception {
    boolean exceptionCaught = false;
    DocumentStore store = Streams.getMessageStore(STREAM);

    try {
      // The cast picks the FieldPath varargs overload, and a null path is expected to throw
      // IllegalArgumentException.
      DocumentStream rs = store.find((FieldPath)null);
    } catch (IllegalArgumentException e) {
      exceptionCaught = true;
    }
    Assert.assertTrue(exceptionCaught);
  }

  @Test
  public void testProjectionKeyValueProducer() throws Exception {
    DocumentStore store = Streams.getMessageStore(STREAM);
    // Key, value and producer are present; topic, partition and offset were not projected and so
    // are absent.
    DocumentStream rs = store.find("producer", "key", "value");

    Iterator<Document> iter = rs.iterator();

    while(iter.hasNext()) {
      Document doc = iter.next();

      Assert.assertNotEquals(null, doc.getBinary("key"));
      Assert.assertNotEquals(null, doc.getBinary("value"));

      boolean exceptionCaught = false;
      try {
        doc.getInt("partition");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertTrue(exceptionCaught);

      exceptionCaught = false;
      try {
        doc.getLong("offset");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertTrue(exceptionCaught);

      Assert.assertNotEquals(null, doc.getString("producer"));
      Assert.assertEquals(null, doc.getString("topic"));
    }
  }

  @Test
  public void testProjectionProducer() throws Exception {
    DocumentStore store = Streams.getMessageStore(STREAM);
    // Only producer is projected, and the count confirms that projecting does not drop messages.
    DocumentStream rs = store.find("producer");

    Iterator<Document> iter = rs.iterator();

    int count = 0;
    while(iter.hasNext()) {
      Document doc = iter.next();

      Assert.assertEquals(null, doc.getBinary("key"));
      Assert.assertEquals(null, doc.getBinary("value"));

      boolean exceptionCaught = false;
      try {
        doc.getInt("partition");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertTrue(exceptionCaught);

      exceptionCaught = false;
      try {
        doc.getLong("offset");
      } catch (NoSuchElementException e) {
        exceptionCaught = true;
      }
      Assert.assertTrue(exceptionCaught);

      Assert.assertNotEquals(null, doc.getString("producer"));
      Assert.assertEquals(null, doc.getString("topic"));
      count++;
    }
    Assert.assertEquals(totalMsgs, count);
  }
  
  // Prints any send failure and exits the JVM with status 1; a successful send does nothing.
  private static final class ProducerCallback implements Callback {
    public ProducerCallback() {}

    public void onCompletion(RecordMetadata metadata, Exception exception) {
      if (exception != null) {
        exception.printStackTrace();
        System.exit(1);
      }
    }
  }
}
