/*
 * Runs an idempotent Kafka producer through two back-to-back rounds of large sends into a stream
 * whose table is set to split into regions, then checks that exactly the sent number of records
 * can be read back. Class setup recreates the stream and class teardown disables injection through
 * the ted command and deletes it. The test turns compression off, lowers the region size with an
 * external command, creates a one-partition topic, then calls produceMsgsWithErrorInjection,
 * produceMsgsWithMfsRestart and consumeMsgs in that order. Each produce helper starts the sender
 * on its own thread, injects faults from the calling thread and joins before returning.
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

@Category({ClusterTest.class})
public class ProducerIdempotenceMfsRestartWithTabletSplit extends BaseTest {

  final private static org.slf4j.Logger _logger = org.slf4j.LoggerFactory.getLogger(ProducerIdempotenceMfsRestartWithTabletSplit.class);
  final private static String PREFIX = "/jtest-" + ProducerIdempotenceMfsRestartWithTabletSplit.class.getSimpleName() + "-";
  // Resolved against the source root in the static block below; a missing file leaves tedCmdPath
  // null.
  final private static String TED_FILE = "build_fileserver/fs/common/ted/ted";

  private static Path repoRootPath = null;
  // Null means the ted command could not be found; the test throws immediately and cleanupTest
  // skips the reset.
  private static Path tedCmdPath = null;
  // Built in setupTest and reused by the test to edit the stream and create the topic.
  private static Admin madmin;
  // Hidden inside the test method by a local numParts of 1.
  final private static int numParts = 2;
  // Concatenated to the ted path, so the leading space is what separates path and arguments.
  final private static String SET_TED_CMD = " enable IdempotentRequestDrop";
  final private static String RESET_TED_CMD = " disable IdempotentRequestDrop";

  static {
    repoRootPath = getSourceRoot();
    if (repoRootPath != null) {
      tedCmdPath = repoRootPath.resolve(TED_FILE);
      if (!Files.exists(tedCmdPath)) tedCmdPath = null;
    }
  }

  @BeforeClass
  public static void setupTest() throws Exception {
    // Clean up any old streams under our test directory...
    final Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);
    // Gives "/jtest-ProducerIdempotenceMfsRestartWithTabletSplit-idempotentproducertabletsplit",
    // distinct from the other test class's stream.
    final String sname = PREFIX + "idempotentproducertabletsplit";
    try {
      // Errors are swallowed so a stream that does not exist yet does not stop setup.
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // Ignore
    }
    final StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname,sdesc);
  }

  @AfterClass
  public static void cleanupTest() throws Exception {
    if (tedCmdPath != null) {
      // Disabling injection comes first so a test that failed while injection was on does not
      // leave it active; a non-zero exit throws and skips the stream deletion.
      final String cmd = tedCmdPath.toString() + RESET_TED_CMD;
      final int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
    }

    final String sname = PREFIX + "idempotentproducertabletsplit";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // Ignore
    }
  }

  private void produceMsgsWithErrorInjection(String topicName, KafkaProducer<byte[], byte[]> kafkaproducer, final int numMsgs, final int numPartitions, final int msgSize, final boolean shouldClose) throws Exception {
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    String cmd = null;
    int setStatus = 0;
    int numTries = 0;
    SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs, msgSize, shouldClose);
    // Turn on messaging errors.
    cmd = tedCmdPath.toString() + SET_TED_CMD;
    // Injection is on before the sender thread starts, so its first requests can already be
    // dropped.
    setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    if (setStatus != 0) {
      throw new IOException(cmd + " failed with exitStatus: " + setStatus);
    }
    Thread producerThread = new Thread(producer);
    producerThread.start();
    // Each of the ten passes keeps injection on for about 3 s and off for 100 ms, roughly 31 s in
    // all; the join afterwards waits for the sender to finish with injection off.
    while (numTries < 10) {
      numTries++;
      // Re-enabled on every pass because the pass before ended with the disable command.
      cmd = tedCmdPath.toString() + SET_TED_CMD;
      setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
      // Keep dropping requests for a while
      try {
        Thread.sleep(3000);
      } catch (Exception e) {
        System.out.println("Sleep interrupted " + e);
      }
      cmd = tedCmdPath.toString() + RESET_TED_CMD;
      setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
      if (setStatus != 0) {
        throw new IOException(cmd + " failed with exitStatus: " + setStatus);
      }
      // Give a few messages the chance to succeed
      try {
        Thread.sleep(100);
      } catch (Exception e) {
        // Interruptions are printed and ignored, keeping the number of toggles fixed at ten.
        System.out.println("Sleep interrupted " + e);
      }
    }
    // Block till the producerThread dies.
    producerThread.join();
  }

  private void produceMsgsWithMfsRestart(final String topicName, final KafkaProducer<byte[], byte[]> kafkaproducer, final int numMsgs, final int numPartitions, final int msgSize, final boolean shouldClose) throws Exception {
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    String cmd = null;
    int setStatus = 0;
    SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs, msgSize, shouldClose);
    // Turn on messaging errors.
    cmd = tedCmdPath.toString() + SET_TED_CMD;
    // Injection stays on while the service restarts and is only turned off by cleanupTest.
    setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    if (setStatus != 0) {
      throw new IOException(cmd + " failed with exitStatus: " + setStatus);
    }
    Thread producerThread = new Thread(producer);
    producerThread.start();
    try {
      // sleep for a second, let the producer at least send a couple of messages.
      Thread.sleep(1000);
    } catch (Exception e) {
      System.out.println("Sleep interrupted " + e);
    }
    // Now restart all the MFSes
    //
    ProcessBuilder proc = new ProcessBuilder("sudo", "service", "mapr-warden", "restart");
    // Blocks until the restart command exits; the sender keeps producing meanwhile, and a non-zero
    // exit throws before the join.
    Process process = proc.start();
    int exitStatus = process.waitFor();
    if (exitStatus != 0) {
      throw new IOException(proc.command() + " failed with exitStatus: " + exitStatus);
    }
    // Block till the producerThread dies.
    producerThread.join();
  }

  private void consumeMsgs(final String topicName, final KafkaConsumer<byte[], byte[]> kafkaconsumer, final int numMsgs, final int numPartitions) throws Exception{
    List<String> topics = new ArrayList<String>();
    topics.add(topicName);
    kafkaconsumer.subscribe(topics);
    try {
      Thread.sleep(100);
    } catch (Exception e) {
      System.out.println("Sleep interrupted " + e);
    }
    int count = 0;
    // Loops until at least numMsgs * numPartitions records are counted, or until 30 s pass with no
    // record, so a lost message fails the assertion below.
    while (count < (numMsgs * numPartitions)) {
      // Waits up to 30,000 ms per poll; an empty result ends the loop.
      final ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000);
      if (recs.isEmpty()) break;
      count += recs.count();
      //TODO: check the data as well
    }
    // The test passes numMsgs*2 and 1 partition, so the target is 1200; too few or too many
    // records fail the assertion.
    Assert.assertEquals(numMsgs * numPartitions, count);
  }

  @Test
  public void testMfsRestartWithTabletSplit() throws Exception {
    // A single partition puts every record in one place, so the table's region splits happen under
    // one partition's data.
    final int numParts = 1;
    if (tedCmdPath == null) {
      throw new IOException("Could not find ted command file.");
    }
    // Create streams, topics, and partitions
    //
    final StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // With compression off, the stored size follows the raw message bytes, which keeps the data
    // large enough to cross the region size below.
    sdesc.setCompressionAlgo("off");
    final String sname = PREFIX + "idempotentproducertabletsplit";
    // editStream applies to the stream created in setupTest, so setup must have run first.
    madmin.editStream(sname, sdesc);
    // split the CF every 256MB
    ProcessBuilder proc = new ProcessBuilder("maprcli", "table", "edit", "-path", sname, "-regionsizemb", "256");
    Process process = proc.start();
    int exitStatus = process.waitFor();
    if (exitStatus != 0) {
      throw new IOException(proc.command() + " failed with exitStatus: " + exitStatus);
    }
    final String topicName = ":t";
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("enable.idempotence", true);
    final KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer(props);
    Properties listenerProps = new Properties();
    listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    // 10 MiB is five times the 2 MiB message size, so each partition fetch can return whole
    // records.
    listenerProps.put("max.partition.fetch.bytes", 10 * 1024 * 1024);
    final KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer(listenerProps);

    try {
      madmin.createTopic(sname, "t", numParts);

      // 600 messages per round, 1200 across both rounds, which is the count consumeMsgs expects.
      final int numMsgs  = 600;
      final int msgSize  = 2 * 1024 * 1024;
      produceMsgsWithErrorInjection(sname + topicName,  kafkaproducer, numMsgs, numParts, msgSize, false /* don't close producer */);
      // Called right after the first round with no pause, using the same idempotent producer so
      // its session carries across the restart.
      produceMsgsWithMfsRestart(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false /* don't close producer */);
      // check messages received.
      consumeMsgs(sname+topicName, kafkaconsumer, numMsgs*2, numParts);

      // Reached only on success; the finally block closes the consumer and producer even when a
      // helper or the assertion throws.
      kafkaconsumer.unsubscribe();
    } finally {
      kafkaconsumer.close();
      kafkaproducer.close();
    }
  }
}
