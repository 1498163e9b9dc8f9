/*
 * Checks that an idempotent producer, on a stream whose producer-id expiry is 3 seconds, delivers
 * exactly the expected number of records. The test creates topic t with four partitions and calls
 * produceAndConsumeMsgs, which sends a batch through SendMessagesToProducer on a thread, waits for
 * it, then subscribes one consumer reading from the earliest offset and requires exactly numMsgs *
 * numPartitions records. setupTest recreates the stream, ignoring a failed delete, and cleanupTest
 * deletes it, ignoring errors.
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
public class ProducerIdExpiryTest  extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(ProducerIdExpiryTest.class);

    /**
     * Stream path prefix "/jtest-ProducerIdExpiryTest-"; setup, cleanup and the test each append
     * "idempotentproducer" and must agree.
     */
    private static final String PREFIX = "/jtest-" + ProducerIdExpiryTest.class.getSimpleName() + "-";

    private static Admin madmin;
    /**
     * Partition count for topic t, which both the sender and the expected record count use.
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
        // 3 s is shorter than the 5 s pause before the sender thread is joined, so the expiry
        // period elapses during that wait.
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
     * Produces on a thread and waits for it, then subscribes and counts, so the consumer is
     * subscribed only after sending has finished.
     */
    private void produceAndConsumeMsgs(String topicName,
                                  KafkaProducer<byte[], byte[]> kafkaproducer,
                                  KafkaConsumer<byte[], byte[]> kafkaconsumer,
                                  int numMsgs, int numPartitions) throws Exception {
        // A fresh callback built from numMsgs for this single batch.
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * 1);
        // Unlike the restart tests, this uses the five-argument constructor, passing no message
        // size or close flag.
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer,
                cb, topicName, numPartitions, numMsgs);
        Thread producerThread = new Thread(producer);
        producerThread.start();

        try {
            // Sleeps 5 s whatever the sender's progress; the join below then waits for any sending
            // still under way.
            Thread.sleep(5000);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }
        producerThread.join();

        List<String> topics = new ArrayList<String>();
        topics.add(topicName);
        // Subscribed only after production, so it sees the batch only because the caller set
        // auto.offset.reset to earliest.
        kafkaconsumer.subscribe(topics);

        try {
            Thread.sleep(100);
        } catch (Exception e) {
            System.out.println("Sleep interrupted " + e);
        }

        int count = 0;
        // Stops once a poll waits 1 s and gets nothing; e.g. 10000 * 4 = 40000 must arrive, and any
        // shortfall or extra fails the equality check.
        while (count < numMsgs * numPartitions) {
            ConsumerRecords<byte[],byte[]> recs = kafkaconsumer.poll(1000);
            if (recs.count() == 0) {
                break;
            }
            count += recs.count();
        }
        Assert.assertEquals(numMsgs * numPartitions, count);
    }

    @Test
    public void testProducerIdExpiry() throws Exception {
        String sname = PREFIX + "idempotentproducer";
        String topicName = ":t";

        Properties props = new Properties();
        props.put("key.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
        // Idempotence is on, so the producer carries a producer id, which the stream's expiry
        // setting applies to.
        props.put("enable.idempotence", true);
        KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);

        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer",
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("fetch.min.bytes", "1");
        // The consumer subscribes after all messages are sent, so it has to start at the earliest
        // offset; auto-commit is off, so no offsets are stored.
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", false);
        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(
                listenerProps);

        // Topic t is created here with numParts partitions, after setup has created the stream.
        madmin.createTopic(sname, "t", numParts);
        int numMsgs = 10000;

        // produce messages, then consume them all
        produceAndConsumeMsgs(sname + topicName, kafkaproducer,
                kafkaconsumer, numMsgs, numParts);

        // Unsubscribes and closes the consumer, then closes the producer; a failed assertion above
        // skips these calls.
        kafkaconsumer.unsubscribe();
        kafkaconsumer.close();
        kafkaproducer.close();
    }

}
