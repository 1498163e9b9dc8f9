/*
 * Checks that idempotent producing survives a cluster service restart between two producers
 * writing to one stream topic. setupTest recreates the stream through the shared static Admin, and
 * cleanupTest deletes it. The test creates a single-partition topic and runs two idempotent
 * producers one after another, with a sudo service restart in between. It then counts every record
 * from the start of the topic and expects exactly the sum of both producers' messages. produceMsgs
 * and consumeMsgs each finish before returning, so the steps run strictly in order.
 */
package com.galvitor.streams.tests.producer;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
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
public class ProducerIdempotenceMfsRestartPidPersistence extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(ProducerIdempotenceMfsRestartPidPersistence.class);
    /**
     * Builds stream paths unique to this class, for example
     * "/jtest-ProducerIdempotenceMfsRestartPidPersistence-idempotentproducerpid".
     */
    private static final String PREFIX = "/jtest-" + ProducerIdempotenceMfsRestartPidPersistence.class.getSimpleName() + "-";

    /**
     * Set once in setupTest and shared by the test and cleanupTest; it is static because the JUnit
     * class hooks are static.
     */
    private static Admin madmin;
    /**
     * With a single partition, consumeMsgs expects numMsgs*1 records.
     */
    private static final int numParts = 1;


    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);

        String sname = PREFIX + "idempotentproducerpid";
        // Deleting first and ignoring errors lets setup succeed whether or not a stream from an
        // earlier run is still there.
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        String sname = PREFIX + "idempotentproducerpid";
        // Errors are ignored so that a missing stream does not fail teardown.
        try {
            madmin.deleteStream(sname);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the sender on its own thread and joins it, so the call returns only after the sender's
     * run method ends; msgSize and shouldClose are passed to SendMessagesToProducer unchanged.
     */
    private void produceMsgs(String topicName, KafkaProducer<byte[], byte[]> kafkaproducer, int numMsgs, int numPartitions,
                                       int msgSize, boolean shouldClose)
            throws Exception {
        ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs*1);

        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs, msgSize, shouldClose);

        Thread producerThread = new Thread(producer);
        producerThread.start();

        producerThread.join();
    }

    /**
     * Subscribes the consumer and counts records, passing only if the total equals
     * numMsgs*numPartitions exactly.
     */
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
        // This loop polls until at least the expected count is seen, or until 30 s pass with no
        // record. The assert below fails if records are missing or if the last poll pushed the
        // total past it, for example because of duplicates.
        while (count < numMsgs*numPartitions) {
            ConsumerRecords<byte[], byte[]> recs = kafkaconsumer.poll(30 * 1000);
            if (recs.isEmpty()) break;
            count = count + recs.count();
        }
        Assert.assertEquals(numMsgs*numPartitions, count);
    }

    @Test
    public void testPidPersistence() throws Exception {
        String sname = PREFIX + "idempotentproducerpid";
        String topicName = ":t";

        Properties props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        // Every producer built from these props is idempotent.
        props.put("enable.idempotence", true);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        // With "earliest" the consumer reads from the start of the topic, so records written
        // before it subscribed are counted; auto commit is off, so no offsets are stored.
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);

        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);

        try {
            // Creates topic "t" in the stream; the clients address it as sname + ":t".
            madmin.createTopic(sname, "t", numParts);

            int numProducers = 2;

            int numMsgs = 10;
            // Each pass builds a new KafkaProducer, so the second producer is a fresh client that
            // starts after the restart. With numProducers 2, pass 0 produces, restarts and waits,
            // and pass 1 produces and then breaks.
            for(int i=0; i<numProducers; i++) {
                KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
                produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, 20, true);

                // Leaves the loop after the last producer so that no restart happens after the
                // final batch.
                if (i == numProducers - 1) {
                    break;
                }

                //Service mapr-warden restart
                ProcessBuilder proc = new ProcessBuilder("sudo", "service", "mapr-warden", "restart");
                final Process process = proc.start();
                // waitFor blocks until the restart command exits; a nonzero status throws, and the
                // test ends before consuming.
                int exitStatus = process.waitFor();
                if (exitStatus != 0) {
                    throw new IOException(proc.command() + " failed with exitStatus: " + exitStatus);
                }

                try {
                    // Pauses 10 s after the restart before the next producer starts; an
                    // interruption is printed, not rethrown.
                    Thread.sleep(10000);
                } catch (Exception e) {
                    System.out.println("Sleep interrupted " + e);
                }
            }
            // Expects 10*2 = 20 records, since there is one partition.
            consumeMsgs(sname + topicName, kafkaconsumer, numMsgs*numProducers, numParts);

            kafkaconsumer.unsubscribe();
        } finally {
            // Runs even when producing or the assert fails, so the consumer is always closed.
            kafkaconsumer.close();
        }
    }

}
