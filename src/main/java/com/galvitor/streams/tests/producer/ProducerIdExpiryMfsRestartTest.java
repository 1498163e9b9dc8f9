/*
 * Checks that an idempotent producer, on a stream whose producer-id expiry is 3 seconds, can keep
 * sending after the warden service restarts, and that a consumer then reads both batches in full.
 * The test creates topic t with four partitions, sends one batch, waits 5 seconds, restarts the
 * service, sends a second batch with the same producer, and counts what one consumer reads from
 * the earliest offset. produceMsgs and consumeMsgs both block until their work is done, so these
 * steps run strictly in that order.
 */
package com.galvitor.streams.tests.producer;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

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
public class ProducerIdExpiryMfsRestartTest  extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(ProducerIdExpiryMfsRestartTest.class);

    /**
     * Stream paths start with "/jtest-ProducerIdExpiryMfsRestartTest-"; setup, cleanup and the
     * test each append "idempotentproducer" separately, so all three must use the same suffix.
     */
    private static final String PREFIX = "/jtest-" + ProducerIdExpiryMfsRestartTest.class.getSimpleName() + "-";

    private static Admin madmin;
    /**
     * Partition count for topic t, created in the test rather than in setup.
     */
    final private static int numParts = 4;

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
        // 3 s is shorter than the 5 s the test sleeps between the two batches, so this expiry
        // period passes before the second batch starts.
        sdesc.setProducerIdExpirySecs(3);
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
    }

    /**
     * Runs one SendMessagesToProducer on a new thread and joins it at once, so the call returns
     * only after that sender's run has finished.
     */
    private void produceMsgs(String topicName,
                                  KafkaProducer<byte[], byte[]> kafkaproducer,
                                  int numMsgs, int numPartitions,
                                  int msgSize, boolean shouldClose) throws Exception {
        // A local callback built from numMsgs, so each batch gets a fresh one.
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * 1);
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer,
                cb, topicName, numPartitions, numMsgs, msgSize, shouldClose);
        Thread producerThread = new Thread(producer);
        producerThread.start();
        producerThread.join();
    }

    /**
     * Subscribes the consumer to the single topic and counts the records it polls; unsubscribing
     * and closing are left to the caller.
     */
    private void consumeMsgs(String topicName,
                                  KafkaConsumer<byte[], byte[]> kafkaconsumer,
                                  int numMsgs, int numPartitions) throws Exception {
        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        kafkaconsumer.subscribe(topics);

        try {
            // Short pause between subscribe and the first poll; an interrupt is printed and
            // ignored.
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        int count = 0;
        // Polls until at least the expected count has arrived, or a poll waits 1 s and gets
        // nothing; receiving fewer or more than expected fails the equality check below.
        while (count < numMsgs * numPartitions) {
            ConsumerRecords<byte[],byte[]> recs = kafkaconsumer.poll(1000);
            if (recs.count() == 0) {
                break;
            }
            count += recs.count();
        }
        // The caller passes numMsgs * 2 = 20000 with 4 partitions, so exactly 20000 * 4 = 80000
        // records must be read.
        Assert.assertEquals(numMsgs * numPartitions, count);
    }

    @Test
    public void testProducerIdExpiryMfsRestart() throws Exception {
        String sname = PREFIX + "idempotentproducer";
        // Appended to the stream path to give "<stream>:t", the topic created below.
        String topicName = ":t";

        Properties props = new Properties();
        props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        // Idempotence is on, so the producer carries a producer id, which is what the stream's
        // expiry setting applies to.
        props.put("enable.idempotence", true);
        KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        // The consumer subscribes only after both batches are sent, so it must start from the
        // earliest offset to see them; with auto-commit off, no offsets are stored.
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);
        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(
                listenerProps);

        // Created here with numParts = 4 partitions, after setup has created the stream.
        madmin.createTopic(sname, "t", numParts);

        int msgSize = 20;
        int numMsgs = 10000;

        // produce a first batch of messages
        produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false);

        try {
            // Waits 5 s, longer than the 3 s producer-id expiry set in setup.
            Thread.sleep(5000);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        // Restart MFS using system command
        ProcessBuilder proc = new ProcessBuilder("sudo", "service",
                "mapr-warden", "restart");
        // Needs sudo without a password prompt and the warden service on this host; its output
        // goes to this process's, waitFor blocks until the command exits, and its exit code is not
        // checked.
        Process process = proc.inheritIO().start();
        process.waitFor();

        // produce a second batch with the same producer
        produceMsgs(sname + topicName, kafkaproducer, numMsgs, numParts, msgSize, false);

        // consume all messages
        consumeMsgs(sname + topicName, kafkaconsumer, numMsgs * 2, numParts);

        // Unsubscribes and closes the consumer, then closes the producer; none of this runs if an
        // assertion or exception ends the test earlier.
        kafkaconsumer.unsubscribe();
        kafkaconsumer.close();
        kafkaproducer.close();
    }

}
