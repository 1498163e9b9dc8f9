/*
 * Cluster tests check that a Kafka-API consumer sees offsets without gaps on a stream under heavy
 * production, after a service restart, and after a server setting is changed during production.
 * Each test produces a known number of messages to partitions of STREAM + ":t". It then checks the
 * result in one of three ways: the end offset from seekToEnd plus position, the offset of the last
 * polled record, or the maximum sequence the admin reports for each topic feed. setupTestClass
 * deletes any leftover stream once per class. setupTest recreates the stream, sets its region size
 * through an external command, and builds a byte-array producer and consumer. cleanupTest closes
 * both clients and deletes the stream, so each test starts from empty partitions.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;
import com.galvitor.streams.impl.admin.TopicFeedInfo;
import com.galvitor.streams.tests.producer.ProducerMultiTest;
import com.galvitor.streams.tests.producer.SendMessagesToProducer;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.TopicPartition;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class OffsetsGapTest extends BaseTest {

  private static final Logger _logger = LoggerFactory
      .getLogger(OffsetsGapTest.class);

  /**
   * The topic name is formed as STREAM + topicName, which gives "/jtest-OffsetsGapTest:t".
   */
  private static final String STREAM =
      "/jtest-" + OffsetsGapTest.class.getSimpleName();
  private static Admin madmin;

  /**
   * With one partition, every partition list holds only partition 0. The checks compare each
   * partition's end offset to the full message count, which presumes every partition received that
   * many messages.
   */
  private static final int numParts = 1;
  /**
   * The stream's default partition count, which the 5 partitions in testListTopicsAfterRestart
   * match.
   */
  private static final int defaultNumParts = 5;
  private static final int numMsgs = 1000000;
  private static final int numTopics = 1;
  private String topic = "t";
  private String topicName = ":t";
  private KafkaProducer kafkaProducer;
  private org.apache.kafka.clients.consumer.KafkaConsumer kafkaConsumer;
  /**
   * The test thread writes this flag and Seeker reads it, both while holding the shared lock, so
   * the lock gives visibility even though the field is not volatile.
   */
  private boolean produceDone = false;

  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);
    // A failed delete is ignored because the stream may not exist; deleting first keeps a stream
    // left by an aborted run from breaking createStream.
    try {
      madmin.deleteStream(STREAM);
    } catch (Exception e) {
      ;
    }
  }

  @Before
  public void setupTest() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(defaultNumParts);
    madmin.createStream(STREAM, sdesc);

    // Only the exit code of this external command is logged; a nonzero code does not stop the
    // test, and the process output is never read.
    ProcessBuilder proc =
        new ProcessBuilder("maprcli", "table", "edit", "-path", STREAM,
            "-regionsizemb", "256");
    Process process = proc.start();
    int errorCode = process.waitFor();
    _logger.info("Set region size, completed with return code " + errorCode);

    Properties props = new Properties();
    props.put("key.serializer",
        "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer",
        "org.apache.kafka.common.serialization.ByteArraySerializer");
    kafkaProducer = new KafkaProducer(props);

    Properties listenerProps = new Properties();
    listenerProps.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    // Each test gets a freshly created stream, so the group has no committed position, and polling
    // in testPollOnTabletSplit starts at offset 0.
    listenerProps.put("auto.offset.reset", "earliest");
    listenerProps.put("group.id", "mygroup");
    kafkaConsumer =
        new org.apache.kafka.clients.consumer.KafkaConsumer(listenerProps);

  }

  @After
  public void cleanupTest() throws Exception {
    kafkaProducer.close();
    kafkaConsumer.close();
    madmin.deleteStream(STREAM);
  }

  @Test
  public void testGapsOnTabletSplit() throws Exception {
    ProducerMultiTest.CountCallback cb =
        new ProducerMultiTest.CountCallback(numMsgs);

    // Start producing messages
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaProducer, cb, STREAM + topicName,
            numParts, numMsgs, 20000);
    // run() is called directly, so producing happens on the test thread before the consumer is
    // assigned.
    producer.run();

    List<TopicPartition> topicPartitionList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      topicPartitionList.add(new TopicPartition(STREAM + topicName, i));
    }

    kafkaConsumer.assign(topicPartitionList);

    for (TopicPartition tp : topicPartitionList) {
      // seekToEnd only marks the partition; position() is the call that fetches the end offset.
      // The end offset is the next offset to be written, so 1,000,000 messages at offsets
      // 0..999,999 give 1,000,000.
      kafkaConsumer.seekToEnd(tp);
      long endPos = kafkaConsumer.position(tp);
      _logger.info("endPos " + endPos + "numMsgs " + numMsgs);
      Assert.assertTrue(endPos == numMsgs);
    }
  }

  @Test
  public void testSeekDuringTabletSplit() throws Exception {
    Lock lock = new ReentrantLock();

    // The topic is created explicitly so that Seeker can assign and seek before the producer has
    // written anything.
    madmin.createTopic(STREAM, topic);
    Thread seeker = new Thread(new Seeker(lock));
    // An assertion failing in the Seeker ends only its thread; it is kept to fail the test.
    final Throwable[] seekerFailure = new Throwable[1];
    seeker.setUncaughtExceptionHandler((t, e) -> seekerFailure[0] = e);
    seeker.start();

    ProducerMultiTest.CountCallback cb =
        new ProducerMultiTest.CountCallback(numMsgs);

    // Start producing messages
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaProducer, cb, STREAM + topicName,
            numParts, numMsgs, 20000);
    producer.run();
    // The flag is set only after run() returns; Seeker then makes one last check of the end
    // offset.
    lock.lock();
    produceDone = true;
    lock.unlock();

    // Joining first ensures the handler has recorded any Seeker failure before it is asserted.
    seeker.join();
    Assert.assertNull(seekerFailure[0]);
  }

  /**
   * In testSeekDuringTabletSplit only this thread uses kafkaConsumer; the test thread touches it
   * only in cleanup, after the join.
   */
  private class Seeker implements Runnable {
    List<TopicPartition> topicPartitionList = new ArrayList<TopicPartition>();
    Lock lock;

    public Seeker(Lock l) {
      for (int i = 0; i < numParts; i++) {
        topicPartitionList
            .add(new TopicPartition(STREAM + topicName, i));
      }
      lock = l;
    }

    /**
     * The loop keeps seeking and reading the end position while production runs, without
     * asserting. After it sees produceDone, it seeks once more and requires every end offset to
     * equal numMsgs.
     */
    public void run() {
      kafkaConsumer.assign(topicPartitionList);

      // seekToEnd() while producing, should run into producing tablet
      // splits
      while (true) {
        for (TopicPartition tp : topicPartitionList) {
          kafkaConsumer.seekToEnd(tp);
          long endPos = kafkaConsumer.position(tp);
          _logger.info("endPos " + endPos);
        }
        // The lock is released on both branches before any further consumer calls, so the test
        // thread is never held up by a seek.
        lock.lock();
        if (produceDone) {
          lock.unlock();

          for (TopicPartition tp : topicPartitionList) {
            kafkaConsumer.seekToEnd(tp);
            long endPos = kafkaConsumer.position(tp);
            _logger.info("endPos " + endPos);
            Assert.assertTrue(endPos == numMsgs);
          }
          break;
        } else {
          lock.unlock();
        }
      }
    }
  }

  @Test
  public void testPollOnTabletSplit() throws Exception {
    ProducerMultiTest.CountCallback cb =
        new ProducerMultiTest.CountCallback(numMsgs);

    // Start producing messages
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaProducer, cb, STREAM + topicName,
            numParts, numMsgs, 20000);
    producer.run();

    List<TopicPartition> topicPartitionList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      topicPartitionList.add(new TopicPartition(STREAM + topicName, i));
    }

    kafkaConsumer.assign(topicPartitionList);

    // poll until all produced messages have been read
    int numRecs = 0;
    // lastOffset stays 0 if numMsgs records are never counted, so the assertion below fails in
    // that case too.
    long lastOffset = 0;
    boolean outerBreak = false;
    int emptyPolls = 0;
    // Exits only after exactly numMsgs records are counted; any later records in the same batch
    // are not counted. 100 empty polls in a row end it too, and the assertion below then fails.
    while (!outerBreak && emptyPolls < 100) {
      // Each poll waits up to 100 ms, so with no data the loop gives up after about 10 seconds.
      ConsumerRecords<String, byte[]> recs = kafkaConsumer.poll(100);
      emptyPolls = recs.isEmpty() ? emptyPolls + 1 : 0;
      for (ConsumerRecord<String, byte[]> rec : recs) {
        numRecs++;
        if (numRecs == numMsgs) {
          lastOffset = rec.offset();
          outerBreak = true;
          break;
        }
      }
    }

    // If any offset were skipped, the millionth record would carry an offset above 999,999, so
    // this checks that there are no gaps as well as the count.
    Assert.assertTrue(lastOffset == numMsgs - 1);
  }

  @Test
  public void testSeekAfterRestart() throws Exception {
    int localNumMsgs = 100;
    ProducerMultiTest.CountCallback cb =
        new ProducerMultiTest.CountCallback(localNumMsgs * numParts);

    // Start producing messages
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaProducer, cb, STREAM + topicName,
            numParts, localNumMsgs, 20000);
    producer.run();

    // The cluster service is restarted through sudo, and the test waits for the command to finish.
    // The consumer is assigned only afterward, so the end offsets are read from the restarted
    // service.
    ProcessBuilder proc =
        new ProcessBuilder("sudo", "service", "mapr-warden", "restart");
    Process process = proc.start();
    process.waitFor();

    List<TopicPartition> topicPartitionList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      topicPartitionList.add(new TopicPartition(STREAM + topicName, i));
    }
    kafkaConsumer.assign(topicPartitionList);

    for (TopicPartition tp : topicPartitionList) {
      kafkaConsumer.seekToEnd(tp);
      long endPos = kafkaConsumer.position(tp);
      _logger.info("endPos " + endPos + "localNumMsgs " + localNumMsgs);
      Assert.assertTrue(endPos == localNumMsgs);
    }
  }

  @Test
  public void testSeekAfterBucketSwitch() throws Exception {
    int localNumMsgs = 10000;
    ProducerMultiTest.CountCallback cb =
        new ProducerMultiTest.CountCallback(localNumMsgs * numParts);

    // streams.saveseq.maxmsgs is set to 8193 before the 10,000 messages are produced and to 524288
    // afterward. The end offset is read only after the second change.
    ProcessBuilder proc =
        new ProcessBuilder("/opt/mapr/server/mrconfig", "set", "config",
            "streams.saveseq.maxmsgs", "8193");
    Process process = proc.start();
    int errorCode = process.waitFor();
    _logger.info(
        "Set streams.saveseq.maxmsgs, completed with return code " + errorCode);

    // Start producing messages
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaProducer, cb, STREAM + topicName,
            numParts, localNumMsgs, 100);
    producer.run();

    proc = new ProcessBuilder("/opt/mapr/server/mrconfig", "set", "config",
        "streams.saveseq.maxmsgs", "524288");
    process = proc.start();
    errorCode = process.waitFor();
    _logger.info(
        "Set streams.saveseq.maxmsgs, completed with return code " + errorCode);

    List<TopicPartition> topicPartitionList = new ArrayList<TopicPartition>();
    for (int i = 0; i < numParts; i++) {
      topicPartitionList.add(new TopicPartition(STREAM + topicName, i));
    }
    kafkaConsumer.assign(topicPartitionList);

    for (TopicPartition tp : topicPartitionList) {
      kafkaConsumer.seekToEnd(tp);
      long endPos = kafkaConsumer.position(tp);
      _logger.info("endPos " + endPos + "localNumMsgs " + localNumMsgs);
      Assert.assertTrue(endPos == localNumMsgs);
    }
  }

  @Test
  public void testListTopicsAfterRestart() throws Exception {
    int localNumMsgs = 100;
    int localNumParts = 5;
    ProducerMultiTest.CountCallback cb =
        new ProducerMultiTest.CountCallback(localNumMsgs * localNumParts);

    // Start producing messages
    SendMessagesToProducer producer =
        new SendMessagesToProducer(kafkaProducer, cb, STREAM + topicName,
            localNumParts, localNumMsgs, 20000);
    producer.run();

    ProcessBuilder proc =
        new ProcessBuilder("sudo", "service", "mapr-warden", "restart");
    Process process = proc.start();
    process.waitFor();

    // The cast is needed because listTopicsForStream is available on the implementation class, not
    // on Admin.
    MarlinAdminImpl admin = (MarlinAdminImpl) madmin;
    Map<String, List<TopicFeedInfo>> tfMap = admin.listTopicsForStream(STREAM);

    Assert.assertTrue(tfMap.isEmpty() != true);

    for (List<TopicFeedInfo> feedInfoList : tfMap.values()) {
      for (TopicFeedInfo fi : feedInfoList) {
        _logger.info("statmaxseq " + fi.stat().getMaxSeq() + "localNumMsgs " +
            localNumMsgs);
        // Every feed of every topic is checked: with 100 messages per partition at offsets 0..99,
        // each reported maximum sequence must be 99.
        Assert.assertTrue((fi.stat().getMaxSeq() == localNumMsgs - 1));
      }
    }
  }

}
