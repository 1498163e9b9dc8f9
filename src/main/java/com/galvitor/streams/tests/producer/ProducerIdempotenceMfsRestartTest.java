/*
 * Checks that one idempotent producer's records are neither lost nor duplicated when
 * IdempotentRequestDrop is enabled and the cluster service restarts mid-send on a four-partition
 * topic. The static block finds the ted tool, setupTest recreates the stream, and cleanupTest
 * disables the setting and deletes the stream. testMfsRestart builds the producer and consumer and
 * hands both to produceAndConsumeMsgsWithMfsRestart. That method enables the setting, sends on a
 * background thread, restarts the service about 1 s later, joins the sender, and counts every
 * record from the start of the topic.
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
public class ProducerIdempotenceMfsRestartTest extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(ProducerIdempotenceMfsRestartTest.class);
    private static final String PREFIX = "/jtest-" + ProducerIdempotenceMfsRestartTest.class.getSimpleName() + "-";

    private static final String TED_FILE = "build_fileserver/fs/common/ted/ted";
    private static Path repoRootPath = null;
    private static Path tedCmdPath = null;

    static {
        // tedCmdPath stays null when the source root is unknown or the file is absent;
        // testMfsRestart then throws, and cleanupTest skips the reset.
        repoRootPath = BaseTest.getSourceRoot();
        if (repoRootPath != null) {
            tedCmdPath = repoRootPath.resolve(TED_FILE);
            if (!Files.exists(tedCmdPath)) {
                tedCmdPath = null;
            }
        }
    }

    private static Admin madmin;
    /**
     * Four partitions, so the consumer expects numMsgs*4 records.
     */
    private static final int numParts = 4;

    private static final String SET_TED_CMD = " enable IdempotentRequestDrop";
    private static final String RESET_TED_CMD = " disable IdempotentRequestDrop";


    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);

        String sname = PREFIX + "idempotentproducer";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        // Disables the setting first; a nonzero exit throws before the stream delete runs.
        if (tedCmdPath != null) {
            String cmd = tedCmdPath.toString() + RESET_TED_CMD;
            int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
        }

        String sname = PREFIX + "idempotentproducer";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
    }

    /**
     * Shorter overload that passes a message size of 20 and shouldClose true.
     */
    private void produceAndConsumeMsgsWithMfsRestart(
            String topicName, KafkaProducer<byte[], byte[]> kafkaproducer, KafkaConsumer<byte[], byte[]> kafkaconsumer, int numMsgs, int numPartitions)
            throws Exception {
        produceAndConsumeMsgsWithMfsRestart(topicName, kafkaproducer, kafkaconsumer, numMsgs, numPartitions, 20, true);
    }

    private void produceAndConsumeMsgsWithMfsRestart(
            String topicName, KafkaProducer<byte[], byte[]> kafkaproducer, KafkaConsumer<byte[], byte[]> kafkaconsumer,
            int numMsgs, int numPartitions, int msgSize, boolean shouldClose)
            throws Exception {
        ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs*1);
        String cmd = null;
        int setStatus = 0;

        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs);

        // Enabled before the sender thread starts and never disabled in this method, so it stays
        // on until cleanupTest.
        cmd = tedCmdPath.toString() + SET_TED_CMD;
        setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
        if (setStatus != 0) {
            throw new IOException(cmd + " failed with exitStatus: " + setStatus);
        }

        Thread producerThread = new Thread(producer);
        producerThread.start();

        try {
            // The 1 s wait lets sending begin before the restart.
            Thread.sleep(1000);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        //Service mapr-warden restart
        ProcessBuilder proc = new ProcessBuilder("sudo", "service", "mapr-warden", "restart");
        final Process process = proc.start();
        // waitFor blocks until the restart command exits; a nonzero status throws before the join
        // and the count.
        int exitStatus = process.waitFor();
        if (exitStatus != 0) {
            throw new IOException(proc.command() + " failed with exitStatus: " + exitStatus);
        }

        // Joining first means the consumer subscribes only after the sender thread has ended.
        producerThread.join();

        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        // Subscribes only after producing; with "earliest" reset, the consumer still reads every
        // record from the start of the topic.
        kafkaconsumer.subscribe(topics);


        try {
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        int count = 0;
        // This polls until the count is reached or 30 s pass with no record. The assert fails if
        // records are missing or the last poll overshot it.
        while (count < numMsgs*numPartitions) {
            ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000);
            if (recs.isEmpty()) break;
            count = count + recs.count();
        }
        Assert.assertEquals(numMsgs*numPartitions, count);
    }

    @Test
    public void testMfsRestart() throws Exception {
        // Throws so the test fails when the tool is missing.
        if (tedCmdPath == null) {
            throw new IOException ("Could not find ted command file.");
        }

        String sname = PREFIX + "idempotentproducer";
        String topicName = ":t";

        Properties props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        // The single producer is idempotent.
        props.put("enable.idempotence", true);
        KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);

        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);

        try {
            madmin.createTopic(sname, "t", numParts);

            // With 4 partitions, the count must reach exactly 10000*4 = 40000 records.
            int numMsgs = 10000;
            produceAndConsumeMsgsWithMfsRestart(sname + topicName, kafkaproducer, kafkaconsumer, numMsgs, numParts);

            kafkaconsumer.unsubscribe();
        } finally {
            // Closes the consumer whether the test passes or throws.
            kafkaconsumer.close();
        }
    }

}
