/*
 * Runs an idempotent Kafka-API producer against a freshly created one-partition stream topic while
 * toggling named switches through the ted executable, then checks that a consumer reads back
 * exactly the number of records sent. The test produces two rounds through produceMsgs. The first
 * round passes no failure name, so produceMsgs repeatedly enables and disables
 * IdempotentRequestDrop while sending. The second arms IdempotentSnapshotCleanupCrash with
 * enableOnce before sending starts and disables it three seconds later, after which consumeMsgs
 * counts both rounds. Setup, test and cleanup share the static Admin and stream name, and
 * tedCmdPath, resolved once at class load, gates every switch command.
 */
package com.galvitor.streams.tests.producer;

import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This test tests failure at the time of trying to cleanup old snapshots.
 */
@Category(ClusterTest.class)
public class ProducerIdempotenceSnapshotCleanupFailureTest extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(ProducerIdempotenceSnapshotCleanupFailureTest.class);
  /**
   * Stream paths start with this prefix, so the full path is, e.g.,
   * /jtest-ProducerIdempotenceSnapshotCleanupFailureTest-idempotentproducercleanupfailure.
   */
  private static final String PREFIX = "/jtest-" + ProducerIdempotenceSnapshotCleanupFailureTest.class.getSimpleName() + "-";
  private static final String TED_FILE = "build_fileserver/fs/common/ted/ted";
  private static Path repoRootPath = null;
  private static Path tedCmdPath = null;

  static {
    // Runs once at class load: tedCmdPath stays null when the source root is unknown or the ted
    // file is absent under it, in which case setup and cleanup skip their switch resets and the
    // test method throws before producing anything.
    repoRootPath = getSourceRoot();
    if (repoRootPath != null) {
      tedCmdPath = repoRootPath.resolve(TED_FILE);
      if (!(Files.exists(tedCmdPath))) {
        tedCmdPath = null;
      }
    }
  }

  private static Admin madmin;
  private static final int numParts = 1;

  /**
   * Each switch argument begins with a space so it can be appended straight to the executable path
   * to form one shell command.
   */
  private static final String SET_TED_CMD = " enable IdempotentRequestDrop";
  private static final String RESET_TED_CMD = " disable IdempotentRequestDrop";

  private static final String SET_DURABLE_TED_CMD = " enable PutAlwaysDurable";
  private static final String RESET_DURABLE_TED_CMD = " disable PutAlwaysDurable";

  @BeforeClass
  public static void setupTest() throws Exception {
    Configuration conf = new Configuration();
    // madmin is shared with the test method and cleanupTest, so it has to exist before either of
    // them runs.
    madmin = Streams.newAdmin(conf);
    String sname = PREFIX + "idempotentproducercleanupfailure";
    // Deleting first, with any failure ignored, means createStream starts from an empty stream, so
    // the consumer, which reads from the earliest offset, counts only this run's records.
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // The stream may not exist yet.
    }
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);
    // Reset the ted command.
    if (tedCmdPath != null) {
      // Only the request-drop switch is reset here; the durable switch is turned on by produceMsgs
      // and turned off again in cleanupTest.
      String cmd = tedCmdPath.toString() + RESET_TED_CMD;
      int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
    }
  }

  @AfterClass
  public static void cleanupTest() throws Exception {
    String sname = PREFIX + "idempotentproducercleanupfailure";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // The stream may already be gone.
    }
    // Reset the ted commands.
    if (tedCmdPath != null) {
      // The two switches are reset in turn; a nonzero exit from the first throws before the second
      // is tried.
      String cmd = tedCmdPath.toString() + RESET_TED_CMD;
      int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
      cmd = tedCmdPath.toString() + RESET_DURABLE_TED_CMD;
      setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
    }
  }

  private void produceMsgs(String topicName, KafkaProducer<byte[], byte[]> kafkaproducer,
                           int numMsgs, int numPartitions, int msgSize,
                           boolean shouldClose, String failureTedCmd) throws Exception {
    // The callback is sized for numMsgs completions, the number of records each round sends.
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    String cmd = null;
    String failureCmd = null;
    int setStatus = 0;
    int numTries = 0;

    SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb,
                                                                 topicName, numPartitions, numMsgs,
                                                                 msgSize, shouldClose);

    // Set durable mode.
    cmd = tedCmdPath.toString() + SET_DURABLE_TED_CMD;
    setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    if (setStatus != 0) {
      throw new IOException(cmd + " failed with exitStatus: " + setStatus);
    }

    // With a failure name, the switch is armed through enableOnce before the producer thread
    // starts and disabled again after three seconds of sending; without one, the toggling loop
    // below runs instead.
    if(failureTedCmd != null) {
      // Preset the failure at the same time.
      failureCmd = tedCmdPath.toString() + " enableOnce " + failureTedCmd;
      setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(failureCmd);
      if (setStatus != 0) {
        throw new IOException(failureCmd + " failed with exitStatus: " + setStatus);
      }
    }

    // Start producer thread.
    Thread producerThread = new Thread(producer);
    // Sending runs on its own thread so this thread can flip switches while requests are in
    // flight; join at the end waits for that thread to finish.
    producerThread.start();
    // sleep a while
    try {Thread.sleep(3000);} catch (Exception e) {System.out.println("Sleep interrupted " + e);}

    if(failureTedCmd != null) {
      // Disable the preset failure.
      failureCmd = tedCmdPath.toString() + " disable " + failureTedCmd;
      setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(failureCmd);
      if (setStatus != 0) {
        throw new IOException(failureCmd + " failed with exitStatus: " + setStatus);
      }
    }
    // Set the failure command in a try-loop so we can catch things at the right spot.
    while (numTries < 10 && failureTedCmd == null) { // Disable this loop when no failure test is present.
      numTries++;
      cmd = tedCmdPath.toString() + SET_TED_CMD;
      setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
      // sleep a while
      try {Thread.sleep(1000);} catch (Exception e) {System.out.println("Sleep interrupted " + e);}
      cmd = tedCmdPath.toString() + RESET_TED_CMD;
      setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
      // sleep a while
      try {Thread.sleep(100);} catch (Exception e) {System.out.println("Sleep interrupted " + e);}
    }
    producerThread.join();
  }

  /**
   * Polls until at least numMsgs * numPartitions records arrive, or until 30 s pass with no record.
   * If records are missing, or the last batch pushes the count past the target, e.g.
   * 1002 against 1000, the assertion fails.
   */
  private void consumeMsgs(String topicName, KafkaConsumer<byte[], byte[]> kafkaconsumer,
                           int numMsgs, int numPartitions) throws Exception {
    List<String>  topics = new ArrayList<String>();

    topics.add(topicName);
    // With auto.offset.reset at earliest and no committed offsets, a new subscription starts at
    // the beginning of the topic, so every earlier round is counted.
    kafkaconsumer.subscribe(topics);
    // sleep a while
    try {Thread.sleep(100);} catch (Exception e) {System.out.println("Sleep interrupted " + e);}
    int count = 0;
    while (count < (numMsgs * numPartitions) ) {
      // poll waits up to 30 seconds; an empty result ends the loop early and the assertion then
      // reports the shortfall.
      ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000);
      if (recs.isEmpty()) break;
      count += recs.count();
      System.err.println("messages fetched count " + count);
    }
    Assert.assertEquals((numMsgs * numPartitions), count);
  }

  @Test
  public void testProducerIdempotenceSnapshotCleanupFailure() throws Exception {
    // produceMsgs dereferences tedCmdPath, so the test stops here rather than run without the
    // switches.
    if (tedCmdPath == null) {
      throw new IOException("Could not find ted command file.");
    }
    String sname = PREFIX + "idempotentproducercleanupfailure";
    // Appended to the stream path, ":t" names topic t, the topic created below.
    String topicName = ":t";

    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    // With idempotence on, resent batches must not appear twice, and consumeMsgs treats any extra
    // record as a failure.
    props.put("enable.idempotence", true);
    KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<>(props);

    Properties listenerProps = new Properties();
    listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // A fetch returns as soon as any data is available instead of waiting to fill a larger batch.
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    // Auto commit is off, so no offset is stored and nothing carries over to a later subscription.
    listenerProps.put("enable.auto.commit", false);
    KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<>(listenerProps);

    try {
      madmin.createTopic(sname, "t", numParts);

      // Each message is 2,097,152 bytes, so a 500-message round sends 1,048,576,000 bytes (1000
      // MiB).
      int msgSize = 2*1024*1024;
      int numMsgs = 500;
      // First round: no failure name, so produceMsgs toggles request drops while sending;
      // shouldClose is false because the same producer is reused and then closed in the finally
      // block.
      produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false, null);
      // sleep a while
      try {Thread.sleep(5000);} catch (Exception e) {System.out.println("Sleep interrupted " + e);}

      // Second round arms the cleanup failure once, after the first round has finished and the
      // five-second pause has passed.
      produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false, "IdempotentSnapshotCleanupCrash ");

      // Two rounds of 500 on one partition give an expected count of 1000.
      consumeMsgs(sname + topicName, kafkaconsumer, numMsgs * 2, numParts);

      kafkaconsumer.unsubscribe();
    } finally {
      // Close the consumer and the producer
      kafkaconsumer.close();
      kafkaproducer.close();
    }
  }
}
