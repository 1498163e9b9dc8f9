/*
 * Stress-tests idempotent producers on one single-partition topic while a fault setting is toggled
 * and the cluster service is restarted. A static block finds the ted tool under the source root.
 * Every produce method runs that tool to enable or disable IdempotentRequestDrop, and cleanupTest
 * disables it again before dropping the stream. testStressWithMfsRestart first runs rounds of 100
 * parallel producers while the setting is switched on and off, then one more round with larger
 * messages during a sudo service restart. It finally reads the whole topic and expects one record
 * per message sent, and each produce method joins its threads so rounds never overlap.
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
public class ProducerIdempotenceMfsRestartStressTest extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(ProducerIdempotenceMfsRestartStressTest.class);
    private static final String PREFIX = "/jtest-" + ProducerIdempotenceMfsRestartStressTest.class.getSimpleName() + "-";

    /**
     * Location of the ted tool, relative to the source root.
     */
    private static final String TED_FILE = "build_fileserver/fs/common/ted/ted";
    private static Path repoRootPath = null;
    private static Path tedCmdPath = null;

    static {
        repoRootPath = BaseTest.getSourceRoot();
        if (repoRootPath != null) {
            tedCmdPath = repoRootPath.resolve(TED_FILE);
            if (!Files.exists(tedCmdPath)) {
                tedCmdPath = null;
            }
        }
    }

    private static Admin madmin;
    private static final int numParts = 1;

    /**
     * Each string is appended to the tool path with a leading space, which forms one shell command
     * line such as "<path> enable IdempotentRequestDrop".
     */
    private static final String SET_TED_CMD = " enable IdempotentRequestDrop";
    private static final String RESET_TED_CMD = " disable IdempotentRequestDrop";


    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);

        String sname = PREFIX + "idempotentproducerstress";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        // Turns compression off for this stream.
        sdesc.setCompressionAlgo("off");
        madmin.createStream(sname, sdesc);

    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        // Disables the setting so it is not left enabled after the class; a nonzero exit throws
        // before the stream delete runs.
        if (tedCmdPath != null) {
            String cmd = tedCmdPath.toString() + RESET_TED_CMD;
            int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }
        }

        String sname = PREFIX + "idempotentproducerstress";
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
    }

    /**
     * Builds numProducers senders, each with its own KafkaProducer but all sharing one callback.
     * It enables the setting, starts every sender thread, switches the setting on and off 10
     * times, and then joins all threads.
     */
    private void produceMsgsWithErrorInjection(String topicName, int numMsgs, int numPartitions,
                                                 int msgSize, int numProducers)
            throws Exception {
        ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs*1);
        String cmd = null;
        int setStatus = 0;
        int numTries =0;

        SendMessagesToProducer[] producers = new SendMessagesToProducer[numProducers];
        Properties props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("enable.idempotence", true);


        for (int i=0; i<numProducers; i++) {
            KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
            producers[i] = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs, msgSize);
        }

        // Enabled before any thread starts, so the first sends already run with the setting on.
        cmd = tedCmdPath.toString() + SET_TED_CMD;
        setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
        if (setStatus != 0) {
            throw new IOException(cmd + " failed with exitStatus: " + setStatus);
        }

        Thread[] producerThreads = new Thread[numProducers];
        for (int i=0; i<numProducers; i++) {
            producerThreads[i] = new Thread(producers[i]);
            producerThreads[i].start();
        }

        // Each of the 10 cycles leaves the setting on for about 3 s and off for about 100 ms. The
        // toggling lasts about 31 s plus command time, whether or not the senders finish sooner.
        while (numTries < 10) {
            numTries++;

            cmd = tedCmdPath.toString() + SET_TED_CMD;
            setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
            if (setStatus != 0) {
                throw new IOException(cmd + " failed with exitStatus: " + setStatus);
            }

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

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }
        }

        // Joining every thread ensures the caller's next round starts only after all senders have
        // finished.
        for (int i=0; i<numProducers; i++) {
            producerThreads[i].join();
        }
    }

    /**
     * Same sender setup as produceMsgsWithErrorInjection, but the setting is enabled once and the
     * service is restarted about 1 s after the senders start.
     */
    private void produceMsgsWithMfsRestart(String topicName, int numMsgs, int numPartitions,
                                                 int msgSize, int numProducers)
            throws Exception {
        ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs*1);
        String cmd = null;
        int setStatus = 0;

        SendMessagesToProducer[] producers = new SendMessagesToProducer[numProducers];
        Properties props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("enable.idempotence", true);


        for (int i=0; i<numProducers; i++) {
            KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
            producers[i] = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs, msgSize);
        }

        cmd = tedCmdPath.toString() + SET_TED_CMD;
        setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
        if (setStatus != 0) {
            throw new IOException(cmd + " failed with exitStatus: " + setStatus);
        }

        Thread[] producerThreads = new Thread[numProducers];
        for (int i=0; i<numProducers; i++) {
            producerThreads[i] = new Thread(producers[i]);
            producerThreads[i].start();
        }

        try {
            // The 1 s wait lets the senders begin sending before the restart.
            Thread.sleep(1000);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        //Service mapr-warden restart
        ProcessBuilder proc = new ProcessBuilder("sudo", "service", "mapr-warden", "restart");
        final Process process = proc.start();
        // waitFor blocks until the restart command exits; a nonzero status throws an IOException.
        int exitStatus = process.waitFor();
        if (exitStatus != 0) {
            throw new IOException(proc.command() + " failed with exitStatus: " + exitStatus);
        }

        for (int i=0; i<numProducers; i++) {
            producerThreads[i].join();
        }
    }

    private void consumeMsgs(String topicName, KafkaConsumer<byte[], byte[]> kafkaconsumer, int numMsgs, int numPartitions)
            throws Exception {

        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        kafkaconsumer.subscribe(topics);


        try {
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        int count = 0;
        // Polls until the expected count is reached or 30 s pass with no record. The assert fails
        // if records are missing or more records arrived in the last poll.
        while (count < numMsgs*numPartitions) {
            ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000);
            if (recs.isEmpty()) break;
            count = count + recs.count();
        }
        Assert.assertEquals(numMsgs*numPartitions, count);
    }

    @Test
    public void testStressWithMfsRestart() throws Exception {
        // This local shadows the class field numParts; both are 1.
        final int numParts = 1;
        // Total producers across all rounds, including the restart round.
        final int numProds = 500;

        // Throws so the test fails, rather than skips, when the tool is not found.
        if (tedCmdPath == null) {
            throw new IOException ("Could not find ted command file.");
        }

        //Produce messages with error injection
        String sname = PREFIX + "idempotentproducerstress";
        String topicName = ":t";

        // Sets the stream path's -regionsizemb option to 256 with the command-line tool, before
        // the topic is created; a nonzero exit throws.
        ProcessBuilder proc = new ProcessBuilder("maprcli", "table", "edit", "-path", sname, "-regionsizemb", "256");
        final Process process = proc.start();
        int exitStatus = process.waitFor();
        if (exitStatus != 0) {
            throw new IOException(proc.command() + " failed with exitStatus: " + exitStatus);
        }

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);

        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);

        try {
            madmin.createTopic(sname, "t", numParts);

            int msgSize = 10;
            int numMsgs = 100;
            int numParallelProds = 100;
            // Runs numProds/numParallelProds-1 = 500/100-1 = 4 rounds; the restart round below is
            // the fifth, which brings the producer count to numProds.
            for (int i = 0; i < numProds/numParallelProds-1; i++) {
                produceMsgsWithErrorInjection(sname + topicName, numMsgs, numParts, msgSize, numParallelProds);
            }

            try {
                // Pauses 5 s between the toggling rounds and the restart round.
                Thread.sleep(5000);
            } catch (Exception e) {
                System.out.println("Sleep interrupted " + e);
            }

            // The restart round sends 1024-byte messages instead of 10-byte ones.
            msgSize = 1024; //large message size
            produceMsgsWithMfsRestart(sname + topicName, numMsgs, numParts, msgSize, numParallelProds);

            // Expects numMsgs*numProds*numParts = 100*500*1 = 50000 records: 100 messages from
            // each of the 400 toggling-round producers and each of the 100 restart-round
            // producers.
            consumeMsgs(sname + topicName, kafkaconsumer, numMsgs*numProds, numParts);

            kafkaconsumer.unsubscribe();
        } finally {
            // Closes the consumer whether the test passes or throws.
            kafkaconsumer.close();
        }
    }

}
