/*
 * Runs an idempotent Kafka producer against a one-partition stream topic while faults are set
 * through the external ted command, then checks that a consumer reads back exactly the expected
 * number of records. The static block finds that command once. setupTest recreates the stream and
 * disables IdempotentRequestDrop, and cleanupTest deletes the stream and disables both the drop
 * and durability settings. The test calls produceMsgs twice on one producer, first with the
 * drop-toggling loop and then with a one-shot IdempotentSnapshotPreInsertCrash setting.
 * consumeMsgs then counts every record from the earliest offset, and any ted call with a non-zero
 * exit status aborts with an IOException.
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
public class ProducerIdempotenceSnapshotPreInsertFailureTest extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(ProducerIdempotenceSnapshotPreInsertFailureTest.class);
    /**
     * Stream path shared by setup, test and cleanup. It becomes
     * "/jtest-ProducerIdempotenceSnapshotPreInsertFailureTest-" before the stream suffix is
     * appended.
     */
    private static final String PREFIX =
            "/jtest-" + ProducerIdempotenceSnapshotPreInsertFailureTest.class.getSimpleName() + "-";

    /**
     * Relative to the source root from BaseTest.getSourceRoot. The static block resolves it into
     * tedCmdPath.
     */
    private static final String TED_FILE =
            "build_fileserver/fs/common/ted/ted";
    private static Path repoRootPath = null;
    /**
     * Stays null when the source root is unknown or the file is absent. Setup and cleanup then
     * skip every ted call, and the test method throws an IOException before produceMsgs could
     * dereference it.
     */
    private static Path tedCmdPath = null;
    private static Admin madmin;
    /**
     * One partition, so the consumer's expected total is just 2 * numMsgs = 1000.
     */
    private static final int numParts = 1;
    /**
     * Each setting string starts with a space because it is appended directly to the ted path to
     * form one shell command line.
     */
    private static final String SET_TED_CMD= " enable IdempotentRequestDrop";
    private static final String RESET_TED_CMD= " disable IdempotentRequestDrop";
    private static final String SET_DURABLE_TED_CMD= " enable PutAlwaysDurable";
    private static final String RESET_DURABLE_TED_CMD= " disable PutAlwaysDurable";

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

        String sname = PREFIX + "idempotentproducerpreinsertfailure";
        // Deleting first removes a stream left from an aborted run, so createStream does not
        // collide with it. Any failure here, including a stream that does not exist, is ignored.
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);


        // Starts the class with IdempotentRequestDrop disabled, in case an earlier run left it on.
        if (tedCmdPath != null) {
            String cmd = tedCmdPath.toString() + RESET_TED_CMD;
            int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
        }

    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        String sname = PREFIX + "idempotentproducerpreinsertfailure";
        // Deletion errors are swallowed so the ted settings below are still disabled.
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }

        if (tedCmdPath != null) {
            String cmd = tedCmdPath.toString() + RESET_TED_CMD;
            int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }

            // PutAlwaysDurable is enabled by each produceMsgs call and is only disabled here, so
            // it stays on across both rounds.
            cmd = tedCmdPath.toString() + RESET_DURABLE_TED_CMD;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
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
                             boolean shouldClose,
                             String failureTedCmd) throws Exception {
        // The callback count uses the class field numParts, not the numPartitions argument; with
        // one partition both give numMsgs.
        ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs*numParts);
        String cmd = null;
        String failureCmd = null;
        int setStatus = 0;
        int numTries = 0;

        // The sender runs on its own thread so this thread can change ted settings while sends are
        // in flight. Both calls pass false for shouldClose and the same producer instance.
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs, msgSize, shouldClose);

        cmd = tedCmdPath.toString() + SET_DURABLE_TED_CMD;
        setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
        if (setStatus != 0) {
            throw new IOException(cmd + " failed with exitStatus: " + setStatus);
        }

        // The named setting is passed with enableOnce before the producer thread starts, so it is
        // in place for the earliest sends.
        if (failureTedCmd != null) {
            failureCmd = tedCmdPath.toString() + " enableOnce " + failureTedCmd;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(failureCmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
        }

        Thread producerThread = new Thread(producer);
        producerThread.start();

        // Gives the producer 3 s of sending while the injected setting is in place, before it is
        // disabled below.
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        // When a failure name is given, this disable is the only other ted step, because the loop
        // below runs only while failureTedCmd is null.
        if (failureTedCmd != null) {
            failureCmd = tedCmdPath.toString() + " disable " + failureTedCmd;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(failureCmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
        }

        // Without an injected failure, repeatedly toggle request drops while the producer runs.
        while (numTries < 10 && failureTedCmd == null) {
            // Each of the 10 passes keeps drops on for 1 s and off for 100 ms, about 11 s in all.
            // The loop ends with drops disabled.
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
        // Blocks until the sender thread's run returns, so the next round or the consumer starts
        // only after it.
        producerThread.join();
    }

    private void consumeMsgs(String topicName,
                             KafkaConsumer<byte[], byte[]> kafkaconsumer,
                             int numMsgs,
                             int numPartitions) throws Exception {
        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        // Subscription happens after both rounds were produced, so the test's
        // auto.offset.reset=earliest is what lets the consumer see those records.
        kafkaconsumer.subscribe(topics);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }
        int count = 0;
        // This polls until at least the expected count arrives, or until 30 s pass with no record.
        // The assertion then fails if records are missing or the last batch overshoots, as
        // duplicates would.
        while (count < (numMsgs*numPartitions)) {
            ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000L);
            if (recs.isEmpty()) break;
            count += recs.count();
            System.err.println("messages fetched count " + count);
        }

        Assert.assertEquals((numMsgs*numPartitions), count);
    }



    @Test
    public void testProducerIdempotenceSnapshotPreInsertFailure() throws Exception {
        // Fails instead of skipping when the ted command is missing, since produceMsgs needs it.
        if (tedCmdPath == null) {
            throw new IOException("Could not find ted command file.");
        }
        String sname = PREFIX + "idempotentproducerpreinsertfailure";
        // Appended to sname this gives "<stream path>:t", the topic that createTopic makes as "t"
        // below.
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
        // Earliest reset with auto commit off makes the consumer read the topic from its start, so
        // records from both rounds are counted.
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);
        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer(listenerProps);

        try {
            madmin.createTopic(sname, "t", numParts);

            // 2097152 bytes is 2 MiB per message, with 500 messages in each round.
            int msgSize = 2097152;
            int numMsgs = 500;
            produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false, null);
            try {
                // A 5 s gap separates the two rounds on the same producer.
                Thread.sleep(5000);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }
            // The second round uses the one-shot crash setting and no drop toggling. consumeMsgs
            // then expects 2 * 500 * 1 = 1000 records.
            produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false, "IdempotentSnapshotPreInsertCrash");
            consumeMsgs(sname + topicName, kafkaconsumer, (2*numMsgs), numParts);

            kafkaconsumer.unsubscribe();
        } finally {
            // Closing in finally releases both clients even when produceMsgs throws or the count
            // assertion fails.
            kafkaconsumer.close();
            kafkaproducer.close();
        }
    }
}
