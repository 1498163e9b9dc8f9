/*
 * Cluster tests for the stream listener client that write messages into streams and then check
 * what a consumer gets back: counts, offsets, positions, record sizes and errors. setupTest runs
 * first and deletes streams left under the class prefix, then recreates the internal stream, all
 * through the static admin that every test shares. Some tests pass a whole produce-then-consume
 * run to the Producer.runTest and Listener.runTest helpers. The others drive KafkaProducer and
 * KafkaConsumer directly: create a stream and topic, send through SendMessagesToProducer, then
 * subscribe or assign, poll and assert. ConsumeMessages runs a consumer on its own thread and
 * reports the outcome through its hasPassed flag, which the test reads after join.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;
import com.galvitor.streams.impl.admin.TopicFeedInfo;
import com.galvitor.streams.listener.Listener;
import com.galvitor.streams.producer.Producer;
import com.galvitor.streams.tests.producer.ProducerMultiTest;
import com.galvitor.streams.tests.producer.SendMessagesToProducer;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.TopicPartition;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/*
  Streams client listener other basic functionality tests.
  Use Admin and Producer to populate messages which are
  then delivered by the Listener.
*/

@Category(ClusterTest.class)
public class BasicListenerTest extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(BasicListenerTest.class);
  /**
   * Deleted and recreated with one partition in setupTest. getConsumerProperties also names it as
   * the internal stream for client-side partition assignment.
   */
  private static final String INTERNAL_STREAM = "/var/mapr/kafka-internal-stream";
  /**
   * Every stream path in this class starts with this prefix, for example
   * "/jtest-BasicListenerTest-singlestream0". That lets setupTest find and remove streams left
   * over from a run that failed before its own cleanup.
   */
  private static final String PREFIX = "/jtest-" + BasicListenerTest.class.getSimpleName() + "-";

  /**
   * Assigned once in setupTest and shared by every test method. testListenerWithSeekToEnd casts it
   * to MarlinAdminImpl to read topic statistics.
   */
  private static Admin madmin = null;
  /**
   * Default partition count for most tests. Several methods declare a local numParts of 1 or 4
   * that hides this field.
   */
  private static final int numParts = 4; // test with these many partitions/topic in these tests

  @BeforeClass
  public static void setupTest() throws Exception {
    // A default Hadoop Configuration is enough to build the admin client used for every stream
    // operation in the class.
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);

    String sname = null;
    String snameFull = null;
    String sname1 = null;
    String sname2 = null;
    int numStreams = 0;

    // Each delete below sits in its own empty catch, so a stream that does not exist does not
    // abort setup. The internal stream is removed first so the createStream at the end does not
    // find it already present.
    try {
      madmin.deleteStream(INTERNAL_STREAM);
    } catch (Exception e) {
    }

    // Tests build names as prefix plus index, so this loop clears "...LGtopicSubscr0" and
    // "...LGtopicSubscr1", the two streams testLGTopicSubscription creates.
    sname = PREFIX + "LGtopicSubscr";
    numStreams = 2;
    for (int i = 0; i < numStreams; ++i) {
      try {
        madmin.deleteStream(sname + i);
      } catch (Exception e) {
      }
    }

    sname1 = PREFIX + "topicSubscr";
    numStreams = 2;
    for (int i = 0; i < numStreams; ++i) {
      try {
        madmin.deleteStream(sname1 + i);
      } catch (Exception e) {
      }
    }

    sname2 = PREFIX + "LGMultiListener";
    numStreams = 2;
    for (int i = 0; i < numStreams; ++i) {
      try {
        madmin.deleteStream(sname2 + i);
      } catch (Exception e) {
      }
    }

    // testSingleStream only uses index 0, so only "...singlestream0" is cleared.
    sname = PREFIX + "singlestream";
    snameFull = sname + "0";
    try {
      madmin.deleteStream(snameFull);
    } catch (Exception e) {
    }

    sname = PREFIX + "multistream";
    numStreams = 4;
    for (int i = 0; i < numStreams; ++i) {
      try {
        madmin.deleteStream(sname + i);
      } catch (Exception e) {
      }
    }

    sname = PREFIX + "multistreameh";
    numStreams = 4;
    for (int i = 0; i < numStreams; ++i) {
      try {
        madmin.deleteStream(sname + i);
      } catch (Exception e) {
      }
    }

    // The poll-fetch-size test works on a single stream with suffix "0", so only that name is
    // deleted.
    sname = PREFIX + "pollpartitionfetchsize";
    try {
      madmin.deleteStream(sname + "0");
    } catch (Exception e) {
    }

    sname = PREFIX + "pollMaxRecords";
    try {
      madmin.deleteStream(sname + "0");
    } catch (Exception e) {
    }

    // Here one try wraps the whole loop. If deleting index 0 throws, index 1 is not tried in this
    // pass.
    sname = PREFIX + "topicSubscrHundred";
    try {
      numStreams = 2;
      for (int i = 0; i < numStreams; ++i) {
        madmin.deleteStream(sname + i);
      }
    } catch (Exception e) {
    }

    sname = PREFIX + "LGtopicSubscrHundred";
    try {
      numStreams = 2;
      for (int i = 0; i < numStreams; ++i) {
        madmin.deleteStream(sname + i);
      }
    } catch (Exception e) {
    }

    // These tests create their stream under the bare name with no index, so it is deleted without
    // a suffix.
    sname = PREFIX + "listenerbeforemsgs";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    sname = PREFIX + "listenerseektoend";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    sname = PREFIX + "listenerfirstpoll";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    sname = PREFIX + "listenerseqoffset";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    // Ten indexed names, matching the ten rounds of testListenerSeqOffsetWithSeek.
    for (int i = 0; i < 10; i++) {
      sname = PREFIX + "listenerseqoffsetwithseek" + i;
      try {
        madmin.deleteStream(sname);
      } catch (Exception e) {
      }
    }

    sname = PREFIX + "listenernegativeoffset";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    // Clears "...listenerwithtabletsplit0" through "...listenerwithtabletsplit4".
    for (int i = 0; i < 5; i++) {
      sname = PREFIX + "listenerwithtabletsplit" + i;
      try {
        madmin.deleteStream(sname);
      } catch (Exception e) {
      }
    }

    sname = PREFIX + "testlistenerseekafterpollzero";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }


    sname = PREFIX + "listenerwithnullcommit";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    // The internal stream is created only after every delete above has run, with a single default
    // partition.
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(1);
    madmin.createStream(INTERNAL_STREAM, sdesc);
  }

  @Test
  public void testTopicSubscription() throws IOException {
    // Two streams with numParts partitions each. The producer run fills them, and the listener run
    // then reads them with matching stream, topic and partition arguments.
    String sname = PREFIX + "topicSubscr";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;
    int numStreams = 2;
    boolean messagesOrdered = false;
    for (int i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }
    // The producer gets !messagesOrdered (true) while the listener gets messagesOrdered (false).
    // The two flags are deliberately opposite values of one local.
    assertTrue(
        Producer.runTest(
            sname, numStreams, 2, 0, numParts, 10000, !messagesOrdered));

    // The final argument is null here. testLGTopicSubscription runs the same flow with
    // "LGTopicTest" in that position.
    assertTrue(
        Listener.runTest(
            sname, numStreams, 2, 0, numParts, 10000, true, messagesOrdered, null));

    // Cleanup is reached only if both asserts pass. Otherwise the streams remain until the next
    // setupTest removes them by name.
    for (int i = 0; i < numStreams; ++i) {
      madmin.deleteStream((sname + i));
    }
  }

  @Test
  public void testTopicHundredSubscription() throws IOException {
    // Same flow as testTopicSubscription, but with 111 topics per stream and 1000 as the count
    // argument instead of 2 topics and 10000.
    String sname = PREFIX + "topicSubscrHundred";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;
    int numStreams = 2;
    boolean messagesOrdered = false;
    int i;
    System.err.println("creating " + numStreams + " streams");
    for (i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }
    System.err.println("starting producer on 111 topics per streams");
    assertTrue(
        Producer.runTest(
            sname, numStreams, 111, 0, numParts, 1000, !messagesOrdered));

    System.err.println("starting listener on 111 topics per streams");
    assertTrue(
        Listener.runTest(
            sname, numStreams, 111, 0, numParts, 1000, true, messagesOrdered, null));

    for (i = 0; i < numStreams; ++i) {
      madmin.deleteStream((sname + i));
    }
  }

  @Test
  public void testLGTopicSubscription() throws IOException {
    String sname = PREFIX + "LGtopicSubscr";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;
    int numStreams = 2;
    boolean messagesOrdered = false;
    for (int i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }
    assertTrue(
        Producer.runTest(
            sname, numStreams, 2, 0, numParts, 1000, !messagesOrdered));
    assertTrue(
        Listener.runTest(
            sname, numStreams, 2, 0, numParts, 1000, true, messagesOrdered, "LGTopicTest"));

    for (int i = 0; i < numStreams; ++i) {
      madmin.deleteStream((sname + i));
    }
  }

  @Test
  public void testLGTopicHundredSubscription() throws IOException {
    // Same 111-topic flow as testTopicHundredSubscription, but with "LGTopicTest" as the
    // listener's final argument.
    String sname = PREFIX + "LGtopicSubscrHundred";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;
    int numStreams = 2;
    boolean messagesOrdered = false;
    int i;
    System.err.println("creating " + numStreams + " streams");
    for (i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }
    System.err.println("starting producer on 111 topics per streams");
    assertTrue(
        Producer.runTest(
            sname, numStreams, 111, 0, numParts, 1000, !messagesOrdered));
    System.err.println("starting listener group on 111 topics per streams");
    assertTrue(
        Listener.runTest(
            sname, numStreams, 111, 0, numParts, 1000, true, messagesOrdered, "LGTopicTest"));
    for (i = 0; i < numStreams; ++i) {
      madmin.deleteStream((sname + i));
    }
  }

  @Test
  public void testLGMultipleListeners() throws IOException {
    // Streams get numParts + 3 = 7 partitions, and the same 7 is passed to runLGTest so the run
    // covers every partition the descriptor created.
    String sname = PREFIX +"LGMultiListener";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts + 3);
    Exception ex = null;
    int numStreams = 2;
    boolean messagesOrdered = false;
    for (int i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }
    assertTrue(
        Listener.runLGTest(
            sname, numStreams, 2, numParts + 3, true, "LGTest"));
    for (int i = 0; i < numStreams; ++i) {
      madmin.deleteStream((sname + i));
    }
  }

  @Test
  public void testLGWaitsBlock() throws Exception {
    // runLGTest waits on its rebalance callback; the waiting thread must block on it, not spin.
    String sname = PREFIX + "LGWaitsBlock";
    // A single stream with the default descriptor. Only "...LGWaitsBlock0" is created, matching
    // the stream count of 1 passed to runLGTest.
    madmin.createStream(sname + 0, Streams.newStreamDescriptor());
    AtomicBoolean passed = new AtomicBoolean(false);
    // runLGTest runs on its own thread so this thread can sample that thread's state while it
    // works. The result goes into an AtomicBoolean that is read after the thread ends.
    Thread lg = new Thread(() -> passed.set(Listener.runLGTest(sname, 1, 2, numParts, true, "LGWait")));
    lg.start();
    boolean waited = false;
    // Samples roughly every millisecond until the worker ends. A wait shorter than the gap between
    // samples can go unseen, and then waited stays false.
    while (lg.isAlive()) {
      // ThreadMXBean returns null for a thread that has already ended, which is why the null check
      // guards the state test.
      ThreadInfo ti = ManagementFactory.getThreadMXBean().getThreadInfo(lg.getId());
      // String.valueOf turns a null lock name into "null", so contains never sees a null. A sample
      // counts only if the thread is WAITING on a lock whose name contains "RebCb".
      waited |= ti != null && ti.getThreadState() == Thread.State.WAITING &&
          String.valueOf(ti.getLockName()).contains("RebCb");
      Thread.sleep(1);
    }
    // Passes only if runLGTest returned true and at least one sample caught the blocking wait.
    assertTrue(passed.get() && waited);
    madmin.deleteStream(sname + 0);
  }

  @Test
  public void testListenerMainExitsWithFailure() throws Exception {
    // The program's own JVM has an empty server, so the check fails and must exit with 1.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), Listener.class.getName(), "-path",
        PREFIX + "nostream", "-nstreams", "1", "-ntopics", "1", "-nslowtopics", "0").inheritIO().start();
    // waitFor blocks until the child exits. The test needs exit status 1 exactly; 0 or any other
    // code fails.
    assertEquals(1, p.waitFor());
  }

  @Test
  public void testUnorderedKeysSlowTopics() throws IOException {
    // Without keys in order, slow topics still expect only nmsgs/1000 messages a partition.
    String sname = PREFIX + "unorderedslow";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    // Only the stream with suffix 0 is created, matching the stream count of 1 passed to both runs
    // below.
    madmin.createStream(sname + 0, sdesc);
    assertTrue(Producer.runTest(sname, 1, 2, 2, numParts, 1000, false));
    assertTrue(Listener.runTest(sname, 1, 2, 2, numParts, 1000, false, false, null));
    madmin.deleteStream(sname + 0);
  }

  @Test
  public void testSingleStream() throws IOException {
    String sname = PREFIX + "singlestream";
    String snameFull = sname + "0";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;

    // The helpers are given the bare prefix with count 1, and they work on sname + "0", the path
    // created here.
    madmin.createStream(snameFull, sdesc);
    _logger.info("Populate stream and check listener");
    assertTrue(
        Producer.runTest(sname, 1, 2, 0, numParts, 10000, false));

    // This overload takes a group string, "TPGrp", in place of the flag arguments the multi-stream
    // tests pass.
    assertTrue(
        Listener.runTest(sname, 1, 2, 0, numParts, 10000, "TPGrp"));

    _logger.info("test listener incorrect expected nummsgs");
    try {
      ex = null;
      // Asks the listener for 20000 where 10000 were produced. ex is reset just before, so a
      // leftover value cannot satisfy the check. If no exception is thrown, instanceof on null is
      // false and the assert fails.
      Listener.runTest(sname, 1, 2, 0, numParts, 20000, "TPGrp");
    } catch (Exception e) {
      ex = e;
    }
    assertTrue(ex instanceof IOException);

    _logger.info("test with topics where message are generated slowly");
    madmin.deleteStream(snameFull);
    // Waits ten seconds between deleting and recreating the same path. An interrupt during the
    // sleep is ignored.
    try { Thread.sleep(10000); } catch(Exception e) {}
    madmin.createStream(snameFull, sdesc);

    // The fourth argument changes from 0 to 2 for this phase, and the count rises to 100000, for
    // both producer and listener alike.
    assertTrue(
        Producer.runTest(sname, 1, 2, 2, numParts, 100000, false));

    assertTrue(
        Listener.runTest(sname, 1, 2, 2, numParts, 100000, "TPGrp"));

    madmin.deleteStream(snameFull);
  }

  @Test
  public void testMultipleStream() throws IOException {
    // Four streams, "...multistream0" to "...multistream3", each with numParts partitions. The
    // listener uses the overload with no group or flag arguments.
    String sname = PREFIX + "multistream";
    int numStreams = 4;
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;

    for (int i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }

    // populate first and validate it
    _logger.info("Populate stream and check listener");
    assertTrue(
        Producer.runTest(
            sname, numStreams, 2, 0, numParts, 10000, false));

    assertTrue(
        Listener.runTest(sname, numStreams, 2, 0, numParts, 10000));

    _logger.info("test with topics where message are generated slowly");
    // All four streams are deleted and, after the pause, recreated, so the slow-topic phase starts
    // from empty streams.
    for (int i = 0; i < numStreams; ++i) {
      madmin.deleteStream((sname + i));
    }

    try { Thread.sleep(10000); } catch(Exception e) {}
    for (int i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }
    assertTrue(
        Producer.runTest(
            sname, numStreams, 2, 2, numParts, 100000, false));
    assertTrue(
        Listener.runTest(sname, numStreams, 2, 2, numParts, 100000));
    for (int i = 0; i < numStreams; ++i) {
      madmin.deleteStream((sname + i));
    }
  }

  @Test
  public void testMultipleStreamErrorHandling() throws IOException {
    // Runs two fault phases on four populated streams. In the first, the listener runs with
    // kDeleteStream; in the second, with kChangePerm. Each phase must end in a specific exception.
    String sname = PREFIX + "multistreameh";
    int numStreams = 4;
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;

    for (int i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }

    // populate first
    _logger.info("Populate stream");
    assertTrue(
        Producer.runTest(
            sname, numStreams, 2, 0, numParts, 100000, false));

    _logger.info("test listener stream delete while polling"); // multiple stream
    try {
      ex = null;
      Listener.runTest(
          sname, numStreams, 2, 0, numParts, 100000, Listener.TED_ACTION.kDeleteStream);
      System.out.println("Test completed without errrosr !!");
    } catch (Exception e) {
      System.out.println("Got an exception" + e);
      ex = e;
    }
    // Either exception type is accepted after the delete action. A run with no exception leaves ex
    // null and fails here.
    assertTrue(
        ex instanceof org.apache.kafka.clients.consumer.NoOffsetForPartitionException ||
        ex instanceof IOException);

    // Deletes sit in try blocks because the delete action may already have removed some of these
    // streams.
    for (int i = 0; i < numStreams; ++i) {
      try {
        madmin.deleteStream((sname + i));
      } catch (Exception e) {
      }
    }
    ex = null;

    // When the JVM runs as user "root", the test ends here and the permission phase is skipped.
    if (System.getProperty("user.name").equals("root")) return;

    // create and populate a fresh stream for next tests to work on
    for (int i = 0; i < numStreams; ++i) {
      madmin.createStream((sname + i), sdesc);
    }
    _logger.info("Populate stream");
    assertTrue(
        Producer.runTest(
            sname, numStreams, 2, 0, numParts, 100000, false));

    _logger.info("test listener stream changeperm while polling");
    try {
      ex = null;
      Listener.runTest(
          sname, numStreams, 2, 0, numParts, 100000, Listener.TED_ACTION.kChangePerm);
    } catch (Exception e) {
      ex = e;
    }
    // Only NoOffsetForPartitionException is accepted for the permission change. If ex were null,
    // this assert fails first, so the toString call below never runs on null.
    assertTrue(ex instanceof org.apache.kafka.clients.consumer.NoOffsetForPartitionException);
    assertTrue(ex.toString().contains("Permission denied"));

    for (int i = 0; i < numStreams; ++i) {
      try {
        madmin.deleteStream((sname + i));
      } catch (Exception e) {
      }
    }
  }

  @Test
  public void testPollWithVaryingPartitionFetchSize() throws IOException {
    // Five phases, each on a freshly created "...pollpartitionfetchsize0" with a ten-second pause
    // after each delete.
    String sname = PREFIX + "pollpartitionfetchsize";
    String snameFull = sname + "0";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    Exception ex = null;

    _logger.info("Populate stream and check listener");

    // Poll with enough buffer for just one record
    madmin.createStream(snameFull, sdesc);
    assertTrue(Producer.runTest(sname, 1, 2, 0, numParts, 10000, false));
    // Only the first of the three poll options changes across phases: 1536, then 10240, then 108.
    // The other two stay 131072 and Integer.MAX_VALUE.
    assertTrue(Listener.runTestWithPollOptions(sname, 1, 2, 0, numParts, 10000, 1536, 131072,
                                               Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);

    try { Thread.sleep(10000); } catch(Exception e) {}
    // Poll with enough buffer for two messages
    madmin.createStream(snameFull, sdesc);
    assertTrue(Producer.runTest(sname, 1, 2, 0, numParts, 10000, false));
    assertTrue(Listener.runTestWithPollOptions(sname, 1, 2, 0, numParts, 10000, 10240, 131072,
                                               Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);

    try { Thread.sleep(10000); } catch(Exception e) {}
    _logger.info("test with topics where message are generated slowly");
    madmin.createStream(snameFull, sdesc);
    // From here the fourth argument is 2 and the count 100000, repeating the two buffer sizes
    // under slowly generated topics.
    assertTrue(Producer.runTest(sname, 1, 2, 2, numParts, 100000, false));
    assertTrue(Listener.runTestWithPollOptions(sname, 1, 2, 2, numParts, 100000, 1536, 131072,
                                               Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);

    try { Thread.sleep(10000); } catch(Exception e) {}
    madmin.createStream(snameFull, sdesc);
    assertTrue(Producer.runTest(sname, 1, 2, 2, numParts, 100000, false));
    assertTrue(Listener.runTestWithPollOptions(sname, 1, 2, 2, numParts, 100000, 10240, 131072,
                                               Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);

    try { Thread.sleep(10000); } catch(Exception e) {}
    _logger.info("test with max partition fetch size lesser than msg size");
    madmin.createStream(snameFull, sdesc);
    assertTrue(Producer.runTest(sname, 1, 2, 2, numParts, 100000, false));
    // 108 is the smallest first option used. The existing log line describes it as smaller than a
    // message.
    assertTrue(Listener.runTestWithPollOptions(sname, 1, 2, 2, numParts, 100000, 108, 131072,
                                               Integer.MAX_VALUE));
    madmin.deleteStream(snameFull);
  }

  @Ignore("https://issues.example/browse/MS-772")
  @Test
  public void testListenerBeforeMsgsAreFlushed() throws Exception {
    String sname = PREFIX + "listenerbeforemsgs";
    KafkaConsumer kafkaconsumer;
    KafkaProducer kafkaproducer;
    Thread producer = null;
    Thread consumer = null;

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // createStream and topic
    madmin.createStream(sname, sdesc);

    // Send events to send, delay and then receive messages
    for (int i = 1; i < 4; i++) {
      // A topic is addressed as stream path plus ":" plus name, so this builds ":t1", ":t2" and
      // ":t3" to append to sname.
      String topicName = ":t" + i;

      Properties props = getProducerProperties();
      props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      // streams.buffer.max.time.ms is set to 10000, well above the 2000 ms the producer runs
      // before the consumer thread starts.
      props.put("streams.buffer.max.time.ms", "10000");
      kafkaproducer = new KafkaProducer(props);

      Properties listenerProps = new java.util.Properties();
      listenerProps.put("key.deserializer",
                        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      listenerProps.put("value.deserializer",
                        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      listenerProps.put("fetch.min.bytes", "1");
      listenerProps.put("auto.offset.reset", "earliest");
      // auto.offset.reset earliest makes a new subscription start at the first message rather than
      // at the end.
      kafkaconsumer = new KafkaConsumer(listenerProps);

      // Local values hiding the class field: one partition and 100 messages, so CountCallback is
      // created for 100 * 1 = 100.
      int numParts = 1;
      int numMsgs = 100;
      ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
      SendMessagesToProducer worker =
          new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, numParts, numMsgs);

      // false selects subscribe mode. The worker expects numMsgs * numParts = 100 records within
      // 20 polls of up to 1000 ms each.
      BasicListenerTest.ConsumeMessages listenWorker =
          new ConsumeMessages(kafkaconsumer, sname + topicName,
                              numParts, numMsgs, 20, false);

      producer = new Thread(worker);
      producer.start();
      try { Thread.sleep(2000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }

      consumer = new Thread(listenWorker);
      consumer.start();

      // Exceptions thrown inside either worker do not reach this thread. After both joins,
      // hasPassed is the only signal that the consumer saw the right count.
      producer.join();
      consumer.join();
      assertTrue(listenWorker.hasPassed);
    }

    madmin.deleteStream(sname);
  }

  @Test
  public void testListenerWithSeekToEndWithZeroMessage() throws Exception {
    testListenerWithSeekToEnd(0);
  }

  @Test
  public void testListenerWithSeekToEndWithMessage() throws Exception {
    testListenerWithSeekToEnd(10);
  }

  /**
   * Starts a consumer that assigns partition 0 and seeks to its end, then produces numMsgs
   * messages once that seek has had two seconds. The consumer must get exactly those messages, and
   * the topic's highest sequence must be numMsgs - 1.
   */
  private void testListenerWithSeekToEnd(int numMsgs) throws Exception {
    String sname = PREFIX + "listenerseektoend";
    KafkaConsumer kafkaconsumer;
    Thread producer = null;
    Thread consumer = null;

    // A single partition, so the stream, the topic "t" and ConsumeMessages all agree on partition
    // 0.
    int numParts = 1;

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);

    // createStream and topic
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    Properties listenerProps = new java.util.Properties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    kafkaconsumer = new KafkaConsumer(listenerProps);

    // The topic is created before the consumer thread starts, because that thread assigns
    // partition 0 and seeks to its end straight away.
    madmin.createTopic(sname, "t", numParts);
    // Send events to send, delay and then receive messages
    BasicListenerTest.ConsumeMessages listenWorker =
        null;
    SendMessagesToProducer worker = null;
    // With zero messages, no producer or worker is built and both stay null. Each later use sits
    // behind the same numMsgs > 0 test.
    if (numMsgs > 0) {
      Properties props = getProducerProperties();
      props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      KafkaProducer kafkaproducer = new KafkaProducer(props);

      ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
      worker = new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, numParts, numMsgs);
    }

    // true selects the assign-and-seekToEnd mode. The worker then expects numMsgs * 1 records: 10
    // or 0.
    listenWorker = new ConsumeMessages(kafkaconsumer, sname + topicName,
                                       numParts, numMsgs, 20, true);

    if (numMsgs > 0) {
      producer = new Thread(worker);
    }
    consumer = new Thread(listenWorker);
    consumer.start();
    // The consumer gets two seconds to seek to the end before the producer starts. That way the
    // expected count covers only messages sent after the seek.
    try { Thread.sleep(2000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }
    if (numMsgs > 0) {
      producer.start();

      producer.join();
    }
    consumer.join();
    // The cast requires the shared admin to be a MarlinAdminImpl, since infoTopic is called on
    // that type.
    MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;
    List<TopicFeedInfo> flist;
    flist = iadmin.infoTopic(sname + topicName);
    for (TopicFeedInfo tfi : flist) {
      // Each feed of the topic must report maxSeq equal to numMsgs - 1: 9 after ten messages, and
      // -1 when nothing was sent.
      assertTrue(tfi.stat().getMaxSeq() == numMsgs - 1);
    }
    assertTrue(listenWorker.hasPassed);
    madmin.deleteStream(sname);
  }

  @Test
  public void testListenerFirstPoll() throws Exception {
    // Produces 10 messages, then three times subscribes, polls and unsubscribes. A final subscribe
    // then polls once with a one-millisecond timeout. Each round must see all ten messages again.
    String sname = PREFIX + "listenerfirstpoll";
    KafkaConsumer kafkaconsumer;
    KafkaProducer kafkaproducer;

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // createStream and topic
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    Properties props = getProducerProperties();
    props.put("key.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    kafkaproducer = new KafkaProducer(props);

    Properties listenerProps = new java.util.Properties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    kafkaconsumer = new KafkaConsumer(listenerProps);

    // The topic has four partitions, but the producer below is given a partition count of 1.
    madmin.createTopic(sname, "t", 4);

    int numMsgs = 10;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs);
    // run() is called on the current thread rather than through a Thread, so sending completes
    // before the subscribe loop below.
    producer.run();

    List<String> topics = new java.util.ArrayList<>();
    topics.add(sname + topicName);
    for (int i = 0; i < 3; ++i) {
      kafkaconsumer.subscribe(topics);
      ConsumerRecords<byte[], byte[]> recs;

      try { Thread.sleep(2000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }
      // The first poll(0) after a subscribe must return nothing; only the next poll(0) returns the
      // data.
      recs = kafkaconsumer.poll(0);

      assertTrue(recs.count() == 0);

      recs = kafkaconsumer.poll(0);
      // Each round expects all ten records again. unsubscribe must therefore drop the read
      // position, so earliest reset applies from the start on every resubscribe.
      assertTrue(recs.count() == numMsgs);
      kafkaconsumer.unsubscribe();
    }
    kafkaconsumer.subscribe(topics);
    ConsumerRecords<byte[], byte[]> recs;
    try { Thread.sleep(2000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }
    // After the two-second pause, a poll with a 1 ms timeout must return all ten records in one
    // call, unlike the poll(0) pairs above.
    recs = kafkaconsumer.poll(1);
    assertTrue(recs.count() == numMsgs);
    kafkaconsumer.unsubscribe();

    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  @Test
  public void testListenerSubsToTopicAfterSubsToTP() throws Exception {
    // Checks that a consumer that has already used assign() cannot switch to subscribe() on the
    // same topic. The KafkaConsumer API rejects mixing manual assignment with subscription by
    // throwing.
    String sname = PREFIX + "listenersubstotopicaftersubstotp";

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // createStream and topic
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    String topic = sname + topicName;

    Properties cprops = new Properties();
    cprops.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    cprops.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    cprops.put("fetch.min.bytes", "1");
    cprops.put("auto.offset.reset", "earliest");
    KafkaConsumer consumer = new KafkaConsumer(cprops);

    /* assign a topic partition */
    List<TopicPartition> tp = new ArrayList<>();
    TopicPartition topicPartition = new TopicPartition(topic, 0);
    tp.add(topicPartition);
    // Only the stream is created, never topic "t". The assign call still takes partition 0 of it
    // before subscribe is attempted.
    consumer.assign(tp);
    _logger.info("Consumer is subscribing to the topic partition : " + topicPartition);

    boolean exceptionThrown = false;
    try {
      _logger.info("Consumer is subscribing to the topic : " + topic);
      List<String> topics = new ArrayList<>(1);
      topics.add(topic);
      consumer.subscribe(topics);
    } catch (Exception e) {
      exceptionThrown = true;
      e.printStackTrace();
    } finally {
      // The assert sits in finally, so the test fails even if something other than an Exception
      // escaped the try.
      assertTrue(exceptionThrown);
    }
    consumer.close();
    madmin.deleteStream(sname);
  }

  @Test
  public void testListenerWithNullKeyValue() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // Compression is turned off for this stream. The two seek tests that follow do the same.
    sdesc.setCompressionAlgo("off");
    String sname = PREFIX + "listenerwithnullkeyvalue";
    KafkaConsumer kafkaconsumer;
    KafkaProducer kafkaproducer;

    // createStream and topic
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    Properties props = getProducerProperties();
    props.put("key.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    kafkaproducer = new KafkaProducer(props);

    Properties listenerProps = new java.util.Properties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    kafkaconsumer = new KafkaConsumer(listenerProps);

    madmin.createTopic(sname, "t", 1);

    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    // The extra trailing argument is 0. The loop below requires every record's key and value to be
    // null.
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, 0);
    producer.run();

    List<String> topics = new ArrayList<>();
    topics.add(sname + topicName);
    kafkaconsumer.subscribe(topics);

    long seekOffset = 100;
    long expectedOffset = seekOffset;
    int totalNumMsgs = 0;
    // The assignment is read right after subscribe with no poll, and must already hold the one
    // partition of "t".
    Set<TopicPartition> subscribed = kafkaconsumer.assignment();
    assertTrue(subscribed.size() == 1);
    for (TopicPartition p : subscribed) {
      // Seeking to 100 skips offsets 0 to 99, so records from offset 100 through 255 are expected.
      kafkaconsumer.seek(p, seekOffset);
    }
    try {
      Thread.sleep(2000);
    } catch (Exception e) {
      System.out.println("Sleep interrupted " + e);
    }
    // Polls until one call returns nothing, which is taken as the end of data.
    while (true) {
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(1000);
      Iterator<ConsumerRecord<byte[], byte[]>> iter;
      ConsumerRecord<byte[], byte[]> rec;
      totalNumMsgs += recs.count();
      if (recs.count() == 0) {
        // Expects 256 - 100 = 156 records in total. The message text names the three values for a
        // failure report.
        assertTrue("totalNumMsgs " + totalNumMsgs +
                   " numMsgs " + numMsgs + " seekOffset " + seekOffset,
                   totalNumMsgs == (numMsgs - seekOffset));
        // Cleanup happens only on this empty-poll path. A failed assert elsewhere leaves the
        // consumer, producer and stream in place.
        kafkaconsumer.unsubscribe();
        kafkaconsumer.close();
        kafkaproducer.close();
        madmin.deleteStream(sname);
        return;
      }
      iter = recs.iterator();
      while (iter.hasNext()) {
        rec = iter.next();
        // Offsets must run without gaps from 100 upward across every batch, since expectedOffset
        // carries over between polls.
        assertTrue(rec.offset() == expectedOffset);
        assertTrue(rec.key() == null);
        assertTrue(rec.value() == null);
        expectedOffset++;
      }
    }
  }

  @Test
  public void testListenerSeqOffset() throws Exception {
    String sname = PREFIX + "listenerseqoffset";
    KafkaConsumer kafkaconsumer;
    KafkaProducer kafkaproducer;

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // createStream and topic
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    Properties props = getProducerProperties();
    props.put("key.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    kafkaproducer = new KafkaProducer(props);

    Properties listenerProps = new java.util.Properties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    kafkaconsumer = new KafkaConsumer(listenerProps);

    // create topics
    madmin.createTopic(sname, "t", 4);

    // 256 messages go to a four-partition topic, with the producer given a partition count of 1.
    int numMsgs = 256;
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs);
    producer.run();

    List<String> topics = new ArrayList<>();
    topics.add(sname + topicName);
    kafkaconsumer.subscribe(topics);

    try { Thread.sleep(2000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }

    ConsumerRecords<byte[], byte[]> recs;
    // As in testListenerFirstPoll, the first poll(0) must be empty and the second must hold all
    // 256.
    recs = kafkaconsumer.poll(0);
    assertTrue(recs.count() == 0);

    recs = kafkaconsumer.poll(0);
    assertTrue(recs.count() == numMsgs);

    // validate offsets
    Iterator<ConsumerRecord<byte[], byte[]>> iter = recs.iterator();
    // Offsets are checked as a single run from 0 to 255 across the whole batch. That holds only if
    // every record came from one partition with consecutive offsets.
    long expectedOffset = 0;
    while (iter.hasNext()) {
      ConsumerRecord<byte[], byte[]> rec = iter.next();
      assertTrue(rec.offset() == expectedOffset);
      expectedOffset++;
    }

    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  @Test
  public void testListenerSeqOffsetWithSeek() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setCompressionAlgo("off");

    // Ten rounds on separate streams, each with 256 messages on a one-partition topic, a seek to
    // offset 100, and a size check on every record.
    for (int i = 0; i < 10; i++) {
      String sname = PREFIX + "listenerseqoffsetwithseek" + i;
      KafkaConsumer kafkaconsumer;
      KafkaProducer kafkaproducer;
      int msgSize = 5;
      if (i > 0) {
        // Message size is 5 bytes in round 0, then i * 512: 512 in round 1 up to 4608 in round 9.
        msgSize = i * 512;
      }
      // createStream and topic
      madmin.createStream(sname, sdesc);

      String topicName = ":t";
      Properties props = getProducerProperties();
      props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      kafkaproducer = new KafkaProducer(props);

      Properties listenerProps = new java.util.Properties();
      listenerProps.put("key.deserializer",
                        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      listenerProps.put("value.deserializer",
                        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      listenerProps.put("fetch.min.bytes", "1");
      listenerProps.put("auto.offset.reset", "earliest");
      kafkaconsumer = new KafkaConsumer(listenerProps);

      // create topics
      madmin.createTopic(sname, "t", 1);

      int numMsgs = 256;
      ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
      SendMessagesToProducer producer =
          new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, msgSize);
      producer.run();

      List<String> topics = new ArrayList<>();
      topics.add(sname + topicName);
      kafkaconsumer.subscribe(topics);

      long seekOffset = 100;
      long expectedOffset = seekOffset;
      int totalNumMsgs = 0;
      Set<TopicPartition> subscribed = kafkaconsumer.assignment();
      assertTrue(subscribed.size() == 1);
      for (TopicPartition p : subscribed) {
        kafkaconsumer.seek(p, seekOffset);
      }
      try {
        Thread.sleep(2000);
      } catch (Exception e) {
        System.out.println("Sleep interrupted " + e);
      }
      while (true) {
        ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(1000);
        Iterator<ConsumerRecord<byte[], byte[]>> iter;
        ConsumerRecord<byte[], byte[]> rec;
        totalNumMsgs += recs.count();
        if (recs.count() == 0) {
          // Each round needs 256 - 100 = 156 records before the first empty poll.
          assertTrue(totalNumMsgs == (numMsgs - seekOffset));
          kafkaconsumer.unsubscribe();
          kafkaconsumer.close();
          kafkaproducer.close();
          madmin.deleteStream(sname);
          // break rather than return, so the outer loop goes on to the next size after closing
          // this round's clients and stream.
          break;
        }
        iter = recs.iterator();
        while (iter.hasNext()) {
          rec = iter.next();
          assertTrue(rec.offset() == expectedOffset);
          // Both key and value must be msgSize bytes long, as sent by the worker for this round.
          assertTrue(rec.key().length == msgSize);
          assertTrue(rec.value().length == msgSize);
          expectedOffset++;
        }
      }
    }
  }

  @Test
  public void testListenerNegativeOffset() throws Exception {
    String sname = PREFIX + "listenernegativeoffset";
    KafkaConsumer kafkaconsumer;
    KafkaProducer kafkaproducer;

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setCompressionAlgo("off");
    // createStream and topic
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    Properties props = getProducerProperties();
    props.put("key.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");

    // The consumer is built with streams.negativeoffset.record.on.eof set to true. The test then
    // counts records whose offset is -1001.
    Properties listenerProps = new java.util.Properties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    listenerProps.put("streams.negativeoffset.record.on.eof", "true");
    kafkaconsumer = new KafkaConsumer(listenerProps);

    // create topics
    madmin.createTopic(sname, "t", 4);

    List<String> topics = new ArrayList<>();
    int numNegativeOffsetMsgs = 0;
    topics.add(sname + topicName);
    kafkaconsumer.subscribe(topics);
    try { Thread.sleep(2000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }

    numNegativeOffsetMsgs = 0;
    ConsumerRecords<byte[], byte[]> recs;
    recs = kafkaconsumer.poll(1000);
    assertTrue(recs.count() == 4);

    // validate offsets
    Iterator<ConsumerRecord<byte[], byte[]>> iter = recs.iterator();
    while (iter.hasNext()) {
      ConsumerRecord<byte[], byte[]> rec = iter.next();
      if (rec.offset() == -1001) {
        numNegativeOffsetMsgs++;
      }
    }
    assertTrue(numNegativeOffsetMsgs == 4);

    // Ten rounds. Each sends 28 messages to each of 4 partitions (112 records), reads them back
    // with non-negative offsets, then drains what follows.
    for (int i = 0; i < 10; i++) {
      int numMsgs = 28;
      // A new KafkaProducer is built from the same properties in every round.
      kafkaproducer = new KafkaProducer(props);
      ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 4);
      SendMessagesToProducer producer =
          new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, 4, numMsgs);
      producer.run();
      try { Thread.sleep(2000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }

      numNegativeOffsetMsgs = 0;
      recs = kafkaconsumer.poll(1000);
      // The poll two seconds after sending must return exactly 28 * 4 = 112 records, with no -1001
      // records among them.
      assertTrue(recs.count() == numMsgs * 4);

      // validate offsets
      iter = recs.iterator();
      while (iter.hasNext()) {
        ConsumerRecord<byte[], byte[]> rec = iter.next();
        assertTrue(rec.offset() >= 0);
      }
      try { Thread.sleep(1000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }

      // Keeps polling until a poll comes back empty. numNegativeOffsetMsgs was reset earlier in
      // this round, so only records seen here are counted.
      int recCount = 0;
      while (true) {
        recs = kafkaconsumer.poll(1000);
        if (recs.count() == 0) {
          // Exactly four trailing records, and all four must have offset -1001, matching the
          // topic's four partitions.
          assertTrue(recCount == 4);
          assertTrue(numNegativeOffsetMsgs == 4);
          break;
        }
        recCount += recs.count();
        iter = recs.iterator();
        while (iter.hasNext()) {
          ConsumerRecord<byte[], byte[]> rec = iter.next();
          if (rec.offset() == -1001) {
            numNegativeOffsetMsgs++;
          }
        }
      }
    }
    kafkaconsumer.unsubscribe();
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  @Test
  public void testListenerWithTabletSplit() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setCompressionAlgo("off");

    // The loop runs only for i = 0. Stream names with indexes 1 to 4 are cleared in setup but not
    // created here.
    for (int i = 0; i < 1; i++) {
      String sname = PREFIX + "listenerwithtabletsplit" + i;
      KafkaConsumer kafkaconsumer;
      KafkaProducer kafkaproducer;
      // (0 + 1) * 1024 * 1024 gives 1048576-byte messages, 1000 of them on one partition.
      int msgSize = (i + 1) * 1024 * 1024;
      // createStream and topic
      madmin.createStream(sname, sdesc);

      String topicName = ":t";
      Properties props = getProducerProperties();
      props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      kafkaproducer = new KafkaProducer(props);

      Properties listenerProps = new java.util.Properties();
      listenerProps.put("key.deserializer",
                        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      listenerProps.put("value.deserializer",
                        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      listenerProps.put("fetch.min.bytes", "1");
      listenerProps.put("auto.offset.reset", "earliest");
      // Allows up to 10 MiB from a partition per fetch, enough for several of the 1 MiB messages.
      listenerProps.put("max.partition.fetch.bytes", 10 * 1024 * 1024);
      kafkaconsumer = new KafkaConsumer(listenerProps);

      // create topics
      madmin.createTopic(sname, "t", 1);

      int numMsgs = 1000;
      ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
      SendMessagesToProducer producer =
          new SendMessagesToProducer(kafkaproducer, cb, sname + topicName, 1, numMsgs, msgSize);
      producer.run();

      List<String> topics = new ArrayList<>();
      topics.add(sname + topicName);
      kafkaconsumer.subscribe(topics);

      int totalNumMsgs = 0;
      try { Thread.sleep(5000); } catch (Exception e) { System.out.println("Sleep interrupted " + e); }
      ConsumerRecords<byte[], byte[]> recs;
      // Polls with a 2000 ms timeout until one comes back empty, then requires the total to equal
      // the 1000 sent.
      while(true) {
        recs = kafkaconsumer.poll(2000);
        totalNumMsgs += recs.count();
        if (recs.count() == 0) {
          break;
        }
      }
      assertEquals(totalNumMsgs, numMsgs);
      kafkaconsumer.unsubscribe();
      kafkaconsumer.close();
      kafkaproducer.close();
      madmin.deleteStream(sname);
    }
  }

  /**
   * Returns an empty Properties unless the JVM property TEST_CLIENT_PARTITIONER is "true",
   * ignoring case. In that case it adds client-side assignment through INTERNAL_STREAM with the
   * round-robin assignor. Callers add deserializers and group settings on top.
   */
  private java.util.Properties getConsumerProperties() {
    Properties props = new Properties();
    String clientPartitionerEnabled = System.getProperty("TEST_CLIENT_PARTITIONER");
    if (clientPartitionerEnabled != null && clientPartitionerEnabled.equalsIgnoreCase("true")) {
      props.put("streams.clientside.partition.assignment", "true");
      props.put("streams.default.internal.stream", INTERNAL_STREAM);
      props.put("streams.clientside.partition.assignment.internal.stream", INTERNAL_STREAM);
      props.put("partition.assignment.strategy",
              org.apache.kafka.clients.consumer.RoundRobinAssignor.class.getName());
    }
    return props;
  }

  /**
   * Returns empty Properties unless TEST_IDEMPOTENT_PRODUCER is "true", ignoring case. In that
   * case enable.idempotence is set as a Boolean. Callers then add serializers.
   */
  private Properties getProducerProperties() {
    Properties props = new Properties();
    String idempotentProducerEnabled = System.getProperty("TEST_IDEMPOTENT_PRODUCER");
    if (idempotentProducerEnabled != null && idempotentProducerEnabled.equalsIgnoreCase("true")) {
      props.put("enable.idempotence", true);
    }
    return props;
  }

  @Test
  public void testListenerSeekAfterPollZero() throws Exception {
    String sname = PREFIX + "testlistenerseekafterpollzero";
    KafkaConsumer kafkaconsumer;

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // createStream and topic
    madmin.createStream(sname, sdesc);

    madmin.createTopic(sname, "t", 1);

    Properties listenerProps = getConsumerProperties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // A group id is set, and subscribe is used rather than assign, so the partition comes from the
    // group.
    listenerProps.put("group.id", "testlistenerseekafterpollzero");
    kafkaconsumer = new KafkaConsumer(listenerProps);
    String topicName = ":t";
    TopicPartition tp = new TopicPartition(sname + topicName, 0);
    try {
      kafkaconsumer.subscribe(Arrays.asList(sname + topicName));
      // KafkaConsumer.seek throws for a partition this consumer is not assigned. Seeking right
      // after poll(0) therefore checks that a zero-timeout poll is enough to receive the
      // assignment.
      kafkaconsumer.poll(0);
      kafkaconsumer.seek(tp, 1);
      _logger.debug("Seek after poll with zero timeout succeeded");
    } catch (Exception e) {
      System.err.println(e);
      // Any exception is printed and turned into a failure. The finally block still unsubscribes,
      // closes and deletes the stream.
      assertTrue(false);
    } finally {
      kafkaconsumer.unsubscribe();
      kafkaconsumer.close();
      madmin.deleteStream(sname);
    }
  }

  @Test
  public void testListenerWithNullCommitted() throws Exception {
    KafkaConsumer kafkaconsumer;

    String sname = PREFIX + "listenerwithnullcommit";

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // createStream and topic
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    TopicPartition p = new TopicPartition(sname + topicName, 0);

    Properties listenerProps = new java.util.Properties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    // Auto commit is off and nothing is committed by hand, so no committed offset should exist for
    // the group "testnullcommitted".
    listenerProps.put("enable.auto.commit", false);
    listenerProps.put("auto.offset.reset", "earliest");
    listenerProps.put("streams.negativeoffset.record.on.eof", "true");
    listenerProps.put("group.id", "testnullcommitted");
    kafkaconsumer = new KafkaConsumer(listenerProps);

    List<String> topics = new ArrayList<>();
    topics.add(sname + topicName);
    kafkaconsumer.subscribe(topics);
    try { Thread.sleep(2000); } catch (Exception e) { }

    Exception ex = null;
    try {
      // The stream exists but topic "t" does not yet, so committed() must throw
      // UnknownTopicOrPartitionException.
      kafkaconsumer.committed(p);
    } catch (Exception e) {
      ex = e;
    }
    assertTrue(ex instanceof org.apache.kafka.common.errors.UnknownTopicOrPartitionException);

    madmin.createTopic(sname, "t", 1);
    try { Thread.sleep(2000); } catch (Exception e) { }
    // Once the topic exists, committed() must return null, since the group has never committed on
    // it.
    assertTrue(kafkaconsumer.committed(p) == null);
    kafkaconsumer.close();
    madmin.deleteStream(sname);
  }

  @Test
  public void testListenerBug24483() throws Exception {
    KafkaConsumer consumer;
    Properties props = new java.util.Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    // The default stream "/streams" matches the -path given to every shell command below.
    props.put("streams.consumer.default.stream", "/streams");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    props.put("enable.auto.commit", "true");
    props.put("auto.offset.reset", "latest");
    consumer = new KafkaConsumer(props);

    String createStream = "maprcli stream create -path /streams";
    String createTopic = "maprcli stream topic create -path /streams -topic topic1";
    String deleteStream = "maprcli stream delete -path /streams";
    String listTopic = "maprcli stream topic list -path /streams";

    try {
      // Stream and topic are created through an external command run by Runtime.exec. Exit codes
      // are not checked, and exec failures are only printed, so the test continues either way.
      Process p1 = Runtime.getRuntime().exec(createStream);
      p1.waitFor();
      Process p2 = Runtime.getRuntime().exec(createTopic);
      p2.waitFor();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // The topic listing is taken before the stream is deleted and recreated with the same topic.
    Map<String, List<org.apache.kafka.common.PartitionInfo>> topics_init = consumer.listTopics();
    try {
      Process p3 = Runtime.getRuntime().exec(deleteStream);
      p3.waitFor();
      Process p4 = Runtime.getRuntime().exec(createStream);
      p4.waitFor();
      Process p5 = Runtime.getRuntime().exec(createTopic);
      p5.waitFor();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Map<String, List<org.apache.kafka.common.PartitionInfo>> topics_recreate_1 = consumer.listTopics();
    // After recreation the listing must have the same number of topics, and a second listing must
    // match the first. Only sizes are compared, not names or partitions.
    assertTrue(topics_init.size() == topics_recreate_1.size());
    Map<String, List<org.apache.kafka.common.PartitionInfo>> topics_recreate_2 = consumer.listTopics();
    assertTrue(topics_recreate_1.size() == topics_recreate_2.size());
    consumer.close();
  }

  @Test
  public void testListenerPosition() throws Exception {
    String sname = PREFIX + "testListenerPosition";
    KafkaConsumer kafkaconsumer;
    final AtomicBoolean rebalanceFinished = new AtomicBoolean(false);

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // createStream and topic
    madmin.createStream(sname, sdesc);
    madmin.createTopic(sname, "t", 1);

    Properties listenerProps = getConsumerProperties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("group.id", "testListenerPosition");
    listenerProps.put("enable.auto.commit", false);
    listenerProps.put("auto.offset.reset", "earliest");
    kafkaconsumer = new KafkaConsumer(listenerProps);
    // A second consumer with the same properties and group "testListenerPosition". It reads
    // whatever offset the first one commits.
    KafkaConsumer consumer = new KafkaConsumer(listenerProps);

    String topicName = ":t";
    TopicPartition tp = new TopicPartition(sname + topicName, 0);
    try {
      Map<TopicPartition, OffsetAndMetadata> offsets =
          new HashMap<TopicPartition, OffsetAndMetadata>();
      // Offset 100 is committed for partition 0 even though nothing is ever produced to the topic.
      offsets.put(tp, new OffsetAndMetadata(100));
      kafkaconsumer.subscribe(Arrays.asList(sname + topicName));
      kafkaconsumer.poll(0);
      kafkaconsumer.commitSync(offsets);
      // The first consumer leaves the subscription before the second one subscribes, so the second
      // can take partition 0.
      kafkaconsumer.unsubscribe();
      consumer.subscribe(Arrays.asList(sname + topicName),
                         new ConsumerRebalanceListener() {
                           @Override
                           public void onPartitionsRevoked(Collection<TopicPartition> partitions) {

                           }
                           @Override
                           public void onPartitionsAssigned(java.util.Collection<TopicPartition> partitions) {
                             System.err.println("onPartitionsAssigned");
                             rebalanceFinished.set(true);
                           }
                         });
      while (rebalanceFinished.get() == false);
      // Reached only after onPartitionsAssigned has set rebalanceFinished. The preceding loop
      // spins on that flag with no sleep or timeout.
      System.err.println("consumer position " + consumer.position(tp));
      // The new member's position must be the committed 100, not the earliest offset 0 that
      // auto.offset.reset would give.
      assertTrue(consumer.position(tp) == 100);
    } catch (Exception e) {
      System.err.println(e);
      assertTrue(false);
    } finally {
      kafkaconsumer.unsubscribe();
      kafkaconsumer.close();
      consumer.unsubscribe();
      consumer.close();
      madmin.deleteStream(sname);
    }
  }

  @Test
  public void testListenerPositionMS791Earliest() throws Exception {
    // Runs the position check with "earliest". The next test runs the same check with "latest".
    testPositionMS791("earliest");
  }

  @Test
  public void testListenerPositionMS791Latest() throws Exception {
    testPositionMS791("latest");
  }

  /**
   * Writes 4 messages to each of 4 partitions of a stream with a 10-second time-to-live and waits
   * 20 seconds. It then requires every assigned partition's position to be 4 under the given reset
   * policy.
   */
  public void testPositionMS791(String resetPolicy) throws Exception {
    String sname = PREFIX + "testListenerPositionMS791-" + resetPolicy;
    String topicName = ":t";
    KafkaConsumer kafkaConsumer1;
    KafkaProducer kafkaProducer1;
    long ttlInSec = 10;

    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setTimeToLiveSec(ttlInSec);
    // createStream and topic
    madmin.createStream(sname, sdesc);
    madmin.createTopic(sname, "t", 4);

    Properties props = getProducerProperties();
    props.put("key.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer",
              "org.apache.kafka.common.serialization.ByteArraySerializer");
    kafkaProducer1 = new KafkaProducer(props);

    int numParts = 4;
    int numMsgs = 4;
    // CountCallback is created for 4 * 4 = 16 messages, the total across all partitions.
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
    SendMessagesToProducer worker1 =
        new SendMessagesToProducer(kafkaProducer1, cb, sname + topicName, numParts, numMsgs);

    Properties listenerProps = getConsumerProperties();
    listenerProps.put("key.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
                      "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("group.id", "testListenerPosition");
    listenerProps.put("enable.auto.commit", false);
    listenerProps.put("auto.offset.reset", resetPolicy);
    kafkaConsumer1 = new KafkaConsumer(listenerProps);

    Thread producer1 = new Thread(worker1);
    producer1.start();
    try {
      System.err.println("Sleeping for 20 secs");
      // The sleep runs while the producer thread sends, and lasts twice ttlInSec. join afterwards
      // makes sure sending has finished before subscribing.
      Thread.sleep(20000);
    } catch (Exception e) {
      System.out.println("Sleep interrupted " + e);
    }
    producer1.join();

    List<String> topics = new ArrayList<String>();
    topics.add(sname + topicName);
    try {
      kafkaConsumer1.subscribe(topics);
      // poll(0) fills the assignment, and the loop reads position for each assigned partition.
      kafkaConsumer1.poll(0);

      Set<TopicPartition> assignments = kafkaConsumer1.assignment();
      for (TopicPartition p : assignments) {
        long pos = kafkaConsumer1.position(p);
        System.out.println("Partition: " + p.partition() + " pos: " + pos);
        // Both reset policies must give 4, one past the last offset (3) written to each partition.
        if (pos != numMsgs) {
          // This throw is caught by the catch below, which prints it and fails the test. The
          // finally block then closes the consumer and deletes the stream.
          throw new RuntimeException("Position expected is + " + numMsgs + " received: " + pos);
        }
      }
    } catch (Exception e) {
      System.err.println(e);
      assertTrue(false);
    } finally {
      kafkaConsumer1.unsubscribe();
      kafkaConsumer1.close();
      madmin.deleteStream(sname);
    }
  }

  /*
    Consumes messages from a single stream topic, either by subscribing
    or by assigning its partitions and seeking to the end, and checks
    that the expected number of messages arrives within a fixed number of polls.
  */
  public class ConsumeMessages implements Runnable {
    /**
     * Topic path in "stream:topic" form. It is used to build partitions in seekToEnd mode or as
     * the single subscription otherwise.
     */
    private String streamTopicName;
    private int numPartitions;
    private int numMsgsPerPartition;
    /**
     * Owned by this worker once run starts: run subscribes or assigns it and closes it when done.
     */
    private KafkaConsumer consumer;
    private byte[] key;
    private byte[] value;
    /**
     * Upper bound on polls. Each poll waits up to 1000 ms, so 20 polls allow about 20 seconds.
     */
    private int numPolls;
    /**
     * numMsgsPerPartition * numPartitions, set in the constructor: 100 * 1 = 100 in
     * testListenerBeforeMsgsAreFlushed, and 10 or 0 in the seek-to-end tests.
     */
    private int expectedNumMsgs;
    /**
     * Written only by run and read by the test thread after join, which orders the write before
     * the read. It becomes true only after every check passes.
     */
    public boolean hasPassed;
    private boolean seekToEnd;

    public ConsumeMessages(KafkaConsumer c, String topicName,
                           int numparts, int numMessagesPerPartition,
                           int npolls, boolean seekToEnd) {
      this.streamTopicName = topicName;
      this.numPartitions = numparts;
      this.numMsgsPerPartition = numMessagesPerPartition;
      this.consumer = c;
      this.numPolls = npolls;
      this.expectedNumMsgs = (numMsgsPerPartition * numPartitions);
      this.seekToEnd = seekToEnd;
    }

    /**
     * Sets up the consumer in one of two modes, polls until the received count equals the expected
     * count or the polls run out, then checks positions and count. Failures throw RuntimeException
     * inside this thread, leaving hasPassed false.
     */
    public void run() {
      int numConsumedMsgs = 0;
      this.hasPassed = false;
      if (this.seekToEnd) {
        System.out.println("Seeking to end");
        List<TopicPartition> partitions = new ArrayList<TopicPartition>();
        for (int i = 0; i < numPartitions; i++) {
          partitions.add(new TopicPartition(streamTopicName, i));
        }
        // Partitions 0 to numPartitions - 1 are assigned directly rather than subscribed, so
        // seekToEnd applies to a known set at once.
        this.consumer.assign(partitions);
        Set<TopicPartition> subscribed = this.consumer.assignment();
        for (TopicPartition p : subscribed) {
          this.consumer.seekToEnd(p);
          // Printing position here also reports where each partition's end lies before any message
          // is produced.
          System.out.println("Subscribed to " + p.topic() + " partition:" + p.partition() +
                             " position:" + this.consumer.position(p));
        }
      } else {
        List<String> topics = new java.util.ArrayList<>();
        topics.add(streamTopicName);
        this.consumer.subscribe(topics);
      }
      ConsumerRecords<byte[], byte[]> polledRecs;
      for (int i = 0; i < this.numPolls; i++) {
        polledRecs = this.consumer.poll(1000);
        numConsumedMsgs += polledRecs.count();
        // An exact match stops polling early. If more records than expected arrive, the loop runs
        // all numPolls and the count check below fails.
        if (numConsumedMsgs == this.expectedNumMsgs) {
          break;
        }
      }
      _logger.info("Msgs recived " + numConsumedMsgs + ", expected " + this.expectedNumMsgs);
      // With nothing expected, the loop stops after the first poll if it returned nothing. Every
      // assigned partition must then still be at position 0.
      if (this.expectedNumMsgs == 0) {
        Set<TopicPartition> assignments = this.consumer.assignment();
        for (TopicPartition p : assignments) {
          long pos = this.consumer.position(p);
          if (pos != 0) {
            throw new RuntimeException("Position expected is + " + this.expectedNumMsgs + " received: " + pos);
          }
        }
      }
      // The consumer is closed before the count check, so a count mismatch still releases it.
      this.consumer.close();
      if (numConsumedMsgs != this.expectedNumMsgs) {
        throw new RuntimeException("Num msgs received " + numConsumedMsgs +
                                   ", expected " + this.expectedNumMsgs);
      }
      // Set only after all checks pass, and it is the value the calling test asserts after join.
      this.hasPassed = true;
    }
  }
}
