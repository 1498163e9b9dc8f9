/*
 * Sends two batches of 2 MiB messages with one idempotent producer while IdempotentRequestDrop is
 * enabled through the ted tool and the warden service restarts mid-batch, then requires the
 * consumer to read more records than the expected total. The static block finds the ted tool under
 * the source root; if it is missing, the test throws before sending anything. The test sends the
 * first batch, enables injection, starts the second batch on a thread, dumps the trace, restarts
 * the service, joins the thread and consumes. cleanupTest deletes the stream, then disables
 * injection and throws if that command fails.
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
public class ProducerIdExpiryMfsRestartWithErrInjectionTest extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(
            ProducerIdExpiryMfsRestartWithErrInjectionTest.class);

    // TED error injection tool, relative to the source root
    private static final String TED_FILE = "build_fileserver/fs/common/ted/ted";
    /**
     * Both paths are set once at class load and read by the test and by cleanup.
     */
    private static Path repoRootPath = null;
    private static Path tedCmdPath = null;

    static {
        repoRootPath = BaseTest.getSourceRoot();
        // getSourceRoot may return null, in which case tedCmdPath also stays null.
        if (repoRootPath != null) {
            tedCmdPath = repoRootPath.resolve(TED_FILE);
            if (!Files.exists(tedCmdPath)) {
                // A resolved path that does not exist is reset to null, so a non-null tedCmdPath
                // names a file that existed when the class loaded.
                tedCmdPath = null;
            }
        }
    }

    private static final String PREFIX = "/jtest-" +
            ProducerIdExpiryMfsRestartWithErrInjectionTest.class.getSimpleName() + "-";
    /**
     * Appended to the tool path with a leading space, forming one shell command line: the tool
     * path followed by enable IdempotentRequestDrop.
     */
    private static final String SET_TED_CMD = " enable IdempotentRequestDrop";
    private static final String RESET_TED_CMD = " disable IdempotentRequestDrop";


    private static Admin madmin;
    /**
     * One partition, so numMsgs * numPartitions in the consumer check is just the message count
     * passed in.
     */
    final private static int numParts = 1;

    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);
        String sname = PREFIX + "idempotentproducer";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
            /* ignore */
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        // The test waits 5 s after enabling injection and another 6 s after starting the second
        // batch, so at least 11 s pass after the first batch before the restart, which is longer
        // than this 5 s expiry.
        sdesc.setProducerIdExpirySecs(5);
        madmin.createStream(sname, sdesc);
    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        String sname = PREFIX + "idempotentproducer";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
            /* ignore */
        }
        // Disables IdempotentRequestDrop, which the test enables.
        if (tedCmdPath != null) {
            // Runs after the stream delete, so a failing disable still leaves the stream removed;
            // a nonzero exit makes cleanup throw IOException.
            String cmd = tedCmdPath.toString() + RESET_TED_CMD;
            int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
        }
    }

    /**
     * Subscribes to the single topic and reads until the count passes the given total or a poll
     * comes back empty.
     */
    private void consumeMsgs(String topicName,
                                  KafkaConsumer<byte[], byte[]> kafkaconsumer,
                                  int numMsgs, int numPartitions) throws Exception {
        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        kafkaconsumer.subscribe(topics);

        try {
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        int count = 0;
        // Stops once the count exceeds numMsgs * numPartitions, e.g. 1000 * 1 + 1 = 1001, or once a
        // poll waits 1 s and gets nothing.
        while (count < numMsgs * numPartitions + 1) {
            ConsumerRecords<byte[],byte[]> recs = kafkaconsumer.poll(1000);
            if (recs.count() == 0) {
                break;
            }
            count += recs.count();
        }
        // Called with numMsgs * 2 = 1000 and one partition, so the test passes only when more than
        // 1000 records are read.
        Assert.assertTrue(numMsgs * numPartitions < count);
    }

    @Test
    public void testProducerIdExpiryMfsRestart() throws Exception {
        // Without the tool, the test fails at once with IOException instead of running without
        // injection.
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
        KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);
        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);

        madmin.createTopic(sname, "t", numParts);

        // 2 * 1024 * 1024 = 2097152 bytes per message, with 500 messages per batch.
        int msgSize = 2 * 1024 * 1024;
        int numMsgs = 500;

        // First batch of messages
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs);

        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer,
                cb, sname + topicName, numParts, numMsgs, msgSize, false);
        Thread producerThread = new Thread(producer);
        producerThread.start();
        producerThread.join();

        // Enable TED error injection on current MFS
        String cmd = null;
        int setStatus = 0;
        // Enabled only after the first batch's thread has been joined, so the first batch is sent
        // without injection.
        cmd = tedCmdPath.toString() + SET_TED_CMD;
        setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
        if (setStatus != 0) {
            throw new IOException(cmd + " failed with exitStatus: " + setStatus);
        }

        // A fresh callback for the second batch, so its count starts over.
        cb = new ProducerMultiTest.CountCallback(numMsgs);

        try {
            Thread.sleep(5 * 1000);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        // Second batch of messages, sent while MFS restarts
        producer = new SendMessagesToProducer(kafkaproducer,
                cb, sname + topicName, numParts, numMsgs, msgSize, false);
        producerThread = new Thread(producer);
        // Not joined here: the second batch keeps sending while the trace dump and restart below
        // run.
        producerThread.start();

        try {
            // Gives the second batch 6 s of sending under injection before the trace dump and
            // restart.
            Thread.sleep(6 * 1000);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        // dump the trace log
        ProcessBuilder proc = new ProcessBuilder("sudo", "maprcli", "trace", "dump");
        // Its output goes to this process's output, waitFor blocks until the command exits, and
        // the exit code is not checked.
        Process process = proc.inheritIO().start();
        process.waitFor();

        // Restart MFS using system command
        proc = new ProcessBuilder("sudo", "service", "mapr-warden", "restart");
        process = proc.inheritIO().start();
        process.waitFor();

        // Waits for the second batch to finish after the restart and before consuming.
        producerThread.join();

        // consume all messages
        consumeMsgs(sname + topicName, kafkaconsumer, numMsgs * 2, numParts);

        // Unsubscribes and closes the consumer, then closes the producer; an earlier exception or
        // assertion skips these calls.
        kafkaconsumer.unsubscribe();
        kafkaconsumer.close();
        kafkaproducer.close();
    }

}
