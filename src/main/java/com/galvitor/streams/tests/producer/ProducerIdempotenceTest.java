/*
 * Checks that an idempotent Kafka producer writes each record once to a four-partition stream
 * topic while the external ted command keeps enabling and disabling IdempotentRequestDrop.
 * setupTest recreates three streams, one for each test method, and cleanupTest deletes them and
 * leaves the drop setting disabled. Each test runs a SendMessagesToProducer on its own thread,
 * toggles the setting ten times during the sends, and joins the thread. It then polls a consumer
 * from the earliest offset and asserts that the record total equals numMsgs * numParts. The tests
 * differ in message count and size, in producing one or two rounds, and in first changing the
 * stream's region size.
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

@Category(ClusterTest.class)
public class ProducerIdempotenceTest extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(ProducerIdempotenceTest.class);
    /**
     * Stream path shared by setup, tests and cleanup. It becomes "/jtest-ProducerIdempotenceTest-"
     * before each stream suffix is appended.
     */
    private static final String PREFIX =
            "/jtest-" + ProducerIdempotenceTest.class.getSimpleName() + "-";

    private static final String TED_FILE =
            "build_fileserver/fs/common/ted/ted";
    private static Path repoRootPath = null;
    /**
     * Stays null when the source root is unknown or the file is missing. Cleanup then skips the
     * ted call, and every test throws an IOException before any helper dereferences it.
     */
    private static Path tedCmdPath = null;
    private static Admin madmin;
    /**
     * Four partitions per topic. Every expected total is numMsgs * 4, or 2 * numMsgs * 4 when two
     * rounds are produced.
     */
    private static final int numParts = 4;
    /**
     * The leading space lets the string be appended directly to the ted path as one shell command
     * line.
     */
    private static final String SET_TED_CMD= " enable IdempotentRequestDrop";
    private static final String RESET_TED_CMD= " disable IdempotentRequestDrop";

    static {
        repoRootPath = BaseTest.getSourceRoot();
        if (repoRootPath != null) {
            tedCmdPath = repoRootPath.resolve(TED_FILE);
            if (!Files.exists(tedCmdPath)) {
                tedCmdPath = null;
            }
        }
    }

    @BeforeClass
    public static void setupTest() throws Exception  {

        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);

        String sname = PREFIX + "idempotentproducer";
        // Deleting first removes a stream left from an aborted run, so createStream does not
        // collide with it. Any failure, including a missing stream, is ignored, and the same
        // pattern repeats for the other two streams.
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);

        sname = PREFIX + "idempotentproducerbucket";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);

        sname = PREFIX + "idempotentproducerwithtabletsplit";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        sdesc = Streams.newStreamDescriptor();
        // Only this stream is created with compression off. It is the one whose region size
        // testProducerIdempotenceWithTabletSplit changes.
        sdesc.setCompressionAlgo("off");
        madmin.createStream(sname, sdesc);
    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        String sname = PREFIX + "idempotentproducer";
        // Each deletion ignores its own failure, so one missing stream does not stop the other
        // deletions or the ted reset below.
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        sname = PREFIX + "idempotentproducerbucket";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        sname = PREFIX + "idempotentproducerwithtabletsplit";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }

        // Leaves IdempotentRequestDrop disabled after the class. This is skipped when the ted
        // command was not found.
        if (tedCmdPath != null) {
            String cmd = tedCmdPath.toString() + RESET_TED_CMD;
            int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
        }
    }


    private void produceMsgs(String topicName,
                             KafkaProducer<byte[], byte[]> kafkaproducer,
                             int numMsgs,
                             int numPartitions,
                             int msgSize,
                             boolean shouldClose) throws Exception {
        // The callback is sized numMsgs * 1 whatever numPartitions is.
        ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs*1);
        String cmd = null;
        int setStatus = 0;
        int numTries = 0;

        // msgSize and shouldClose are passed through to the sender. Both callers use 2097152-byte
        // messages and false.
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs, msgSize, shouldClose);
        // Drops are enabled before the thread starts, so the earliest sends already run with the
        // setting on. The loop's first enable then repeats it.
        cmd = tedCmdPath.toString() + SET_TED_CMD;
        setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
        if (setStatus != 0) {
            throw new IOException(cmd + " failed with exitStatus: " + setStatus);
        }
        Thread producerThread = new Thread(producer);
        producerThread.start();
        // Repeatedly toggle request drops while the producer runs.
        while (numTries < 10) {
            // Ten passes of 1 s on and 100 ms off take about 11 s. The last pass disables drops,
            // so sends still pending afterwards run with the setting off.
            numTries++;
            cmd = tedCmdPath.toString() + SET_TED_CMD;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }
            cmd = tedCmdPath.toString() + RESET_TED_CMD;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }
        }
        // Blocks until the sender thread's run returns. Callers produce the next round or consume
        // only after this.
        producerThread.join();
    }

    private void consumeMsgs(String topicName,
                             KafkaConsumer<byte[], byte[]> kafkaconsumer,
                             int numMsgs,
                             int numPartitions) throws Exception {
        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        // Subscription comes after producing, so the test's auto.offset.reset=earliest is what
        // makes records written earlier visible.
        kafkaconsumer.subscribe(topics);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }
        int count = 0;
        // This uses the same stop rule as produceAndConsumeMsgs. The loop exits at the first count
        // at or above the target, or after 30 s with no record, and the assertion catches any
        // excess or shortfall.
        while (count < (numMsgs*numPartitions)) {
            ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000L);
            if (recs.isEmpty()) break;
            count += recs.count();
        }

        Assert.assertEquals((numMsgs*numPartitions), count);
    }

    /**
     * Runs the same enable, toggle and join sequence as produceMsgs, followed by the same counting
     * as consumeMsgs, in one call. The sender uses the constructor without a message size or close
     * flag, so its sizes come from SendMessagesToProducer itself.
     */
    private void  produceAndConsumeMsgs(String topicName,
                                        KafkaProducer<byte[], byte[]> kafkaproducer,
                                        KafkaConsumer<byte[], byte[]> kafkaconsumer,
                                        int numMsgs,
                                        int numPartitions) throws Exception {
        ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs*1);
        String cmd = null;
        int setStatus = 0;
        int numTries = 0;

        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs);
        cmd = tedCmdPath.toString() + SET_TED_CMD;
        setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
        if (setStatus != 0) {
            throw new IOException(cmd + " failed with exitStatus: " + setStatus);
        }
        Thread producerThread = new Thread(producer);
        producerThread.start();
        // Ten passes of 1 s on and 100 ms off, ending with drops disabled before the join below.
        while (numTries < 10) {
            numTries++;
            cmd = tedCmdPath.toString() + SET_TED_CMD;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }
            cmd = tedCmdPath.toString() + RESET_TED_CMD;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }
        }
        // The consumer subscribes only after the sender thread has ended, so the count below
        // covers every record this call produced.
        producerThread.join();

        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        kafkaconsumer.subscribe(topics);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }
        int count = 0;
        // numMsgs records are expected per partition, e.g. 1000 * 4 = 4000. The loop polls until
        // at least that many arrive, or until 30 s pass with no record. The assertion fails if
        // records are missing or the last batch overshoots, as duplicates would.
        while (count < (numMsgs*numPartitions)) {
            ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000L);
            if (recs.isEmpty()) break;
            count += recs.count();
        }

        Assert.assertEquals((numMsgs*numPartitions), count);
    }


    @Test
    public void testProducerIdempotence() throws Exception {
        // Fails instead of skipping when the ted command is missing, since every helper needs it.
        if (tedCmdPath == null) {
            throw new IOException("Could not find ted command file.");
        }
        String sname = PREFIX + "idempotentproducer";
        String topicName = ":t";
        Properties props = new Properties();
        props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("enable.idempotence", true);

        KafkaProducer<byte[], byte[]> kafkaproducer =
                new KafkaProducer<byte[], byte[]>(props);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);
        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer(listenerProps);

        try {
            // Creates topic "t" with four partitions inside the stream. The helpers address it as
            // sname + ":t".
            madmin.createTopic(sname, "t", numParts);

            int numMsgs = 1000;
            // One round only, and the helper makes the count assertion itself.
            produceAndConsumeMsgs(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, numParts);

            // Unsubscribes on success. The finally block still closes both clients when the
            // assertion throws.
            kafkaconsumer.unsubscribe();
        } finally {
            kafkaconsumer.close();
            kafkaproducer.close();
        }
    }

    @Test
    public void testProducerIdempotenceBucketFlush() throws Exception {
        if (tedCmdPath == null) {
            throw new IOException("Could not find ted command file.");
        }
        // Uses its own stream from setupTest, so records from the other tests are not counted
        // here.
        String sname = PREFIX + "idempotentproducerbucket";
        String topicName = ":t";
        Properties props = new Properties();
        props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("enable.idempotence", true);

        KafkaProducer<byte[], byte[]> kafkaproducer =
                new KafkaProducer<byte[], byte[]>(props);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);
        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer(listenerProps);

        try {
            madmin.createTopic(sname, "t", numParts);

            // 2097152 bytes is 2 MiB. Two rounds of 500 give an expected 2 * 500 * 4 = 4000
            // records.
            int msgSize = 2097152;
            int numMsgs = 500;
            produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false);
            // A 5 s pause separates the two rounds on the same producer and topic.
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }
            // The second round toggles drops again, with the same ten-pass loop as the first.
            produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false);
            // Both rounds are counted together, from the start of the topic.
            consumeMsgs(sname + topicName, kafkaconsumer, (2*numMsgs), numParts);

            kafkaconsumer.unsubscribe();
        } finally {
            kafkaconsumer.close();
            kafkaproducer.close();
        }
    }

    @Test
    public void testProducerIdempotenceWithTabletSplit() throws Exception {
        if (tedCmdPath == null) {
            throw new IOException("Could not find ted command file.");
        }
        String sname = PREFIX + "idempotentproducerwithtabletsplit";
        String topicName = ":t";
        // Sets regionsizemb to 256 on the stream table through an external table edit command,
        // before the topic is created. A non-zero exit aborts the test before any client is built.
        ProcessBuilder proc = new ProcessBuilder("maprcli", "table", "edit", "-path", sname, "-regionsizemb", "256");
        Process process = proc.start();
        int exitStatus = process.waitFor();
        if (exitStatus != 0) {
            throw new IOException(proc.command() + " failed with exitStatus: " + exitStatus);
        }

        Properties props = new Properties();
        props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("enable.idempotence", true);

        KafkaProducer<byte[], byte[]> kafkaproducer =
                new KafkaProducer<byte[], byte[]>(props);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);
        // 10*1024*1024 = 10485760 bytes per partition fetch, five times the 2097152-byte message
        // size.
        listenerProps.put("max.partition.fetch.bytes", 10*1024*1024);
        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer(listenerProps);

        try {
            madmin.createTopic(sname, "t", numParts);

            int msgSize = 2097152;
            // One round of 1000 messages of 2 MiB each. consumeMsgs then expects 1000 * 4 = 4000
            // records.
            int numMsgs = 1000;
            produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false);
            consumeMsgs(sname + topicName, kafkaconsumer, numMsgs, numParts);

            kafkaconsumer.unsubscribe();
        } finally {
            // Closing in finally releases both clients even when producing or the count assertion
            // fails.
            kafkaconsumer.close();
            kafkaproducer.close();
        }
    }
}
