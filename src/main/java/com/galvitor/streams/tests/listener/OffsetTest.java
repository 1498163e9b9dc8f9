/*
 * Checks offset behaviour of a Kafka-API stream client against a cluster. Producer send futures
 * must report strictly increasing offsets, and a consumer that seeks to any returned offset must
 * read exactly the messages from there up to a terminator record. seekToEnd must report each
 * topic's message count, including for empty topics and after later writes. setupTest builds a
 * shared admin, producer and consumer once per class, and the offset tests write into topics of
 * that one stream. The seek-to-end helpers create, use and delete their own streams, each with its
 * own producer and consumer.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Test offset produced by KafkaProducer, and test basic offset seek commands for consumers */
@Category(ClusterTest.class)
public class OffsetTest extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(OffsetTest.class);

    /**
     * Topics are addressed as STREAM + ":" + topic name, and the per-helper streams append
     * suffixes to this path.
     */
    private final static String STREAM = "/jtest-" + OffsetTest.class.getSimpleName();
    private static Admin madmin;
    private static KafkaProducer producer;
    private static KafkaConsumer consumer;
    /**
     * Every stream gets one default partition, which is why consumeMsgs only ever reads partition
     * 0.
     */
    private final static int numParts = 1;

    private static Properties GetProducerProps() throws Exception {
        Properties props = new Properties();
        props.put("key.serializer","org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer","org.apache.kafka.common.serialization.StringSerializer");
        props.put("streams.parallel.flushers.per.partition", false);
        return props;
    }

    private static Properties GetConsumerProps() throws Exception {
        Properties props = new Properties();
        props.put("key.deserializer","org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer","org.apache.kafka.common.serialization.StringDeserializer");
        // With auto commit off, nothing is committed by the consumer, so positions in these tests
        // come from the explicit seek and seekToEnd calls.
        props.put("enable.auto.commit", false);
        return props;
    }

    /**
     * An existing stream of the same name is deleted first and any failure (such as the stream not
     * existing) is ignored, so leftover messages from an earlier run cannot shift expected offsets
     * or counts.
     */
    private static void CreateStream(String streamName) throws Exception {
        try {
            madmin.deleteStream(streamName);
        }
        catch (Exception e) { }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(numParts);
        madmin.createStream(streamName, sdesc);
    }

    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        // madmin must be assigned before CreateStream runs, because CreateStream uses the static
        // field.
        madmin = Streams.newAdmin(conf);
        CreateStream(STREAM);
        producer = new KafkaProducer(GetProducerProps());
        consumer = new KafkaConsumer(GetConsumerProps());
    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        producer.close();
        consumer.close();
        madmin.deleteStream(STREAM);
    }

    /**
     * Returns the offsets of the nMsgs data messages in send order; the terminator's offset is not
     * included. Keys are the message index as a string, and each value is msgSz copies of "R", so
     * msgSz 3 gives "RRR".
     */
    public List<Long> produceMsgs(String topicName, int msgSz, int nMsgs) throws Exception {
        // Generate a msgValue of size msgSz
        StringBuffer outputBuffer = new StringBuffer(msgSz);
        for (int i = 0; i < msgSz; i++) {
            outputBuffer.append("R");
        }
        String msgValue = outputBuffer.toString();

        List<Future<RecordMetadata>> futureList = new ArrayList<>();
        for (int i=0; i < nMsgs; i++) {
            ProducerRecord<String, String> rec = new ProducerRecord<String, String>(topicName, Integer.toString(i), msgValue);
            Future<RecordMetadata> future = producer.send(rec);
            futureList.add(future);
        }
        // flush blocks until every earlier send completes, so the terminator is written after all
        // data messages and lands at a higher offset.
        producer.flush();

        // Add a terminator message
        ProducerRecord<String, String> rec = new ProducerRecord<String, String>(topicName, "", "terminator");
        // The terminator's future is not kept, and its key is the empty string.
        producer.send(rec);
        producer.flush();

        // Retrieve offset info from the send futures - a blocking call
        List<Long> offsetsList = new ArrayList<>(nMsgs);
        int idx = 0;

        for (Future<RecordMetadata> future : futureList) {
          // Each future is already complete after the flushes; a failed send makes get() throw
          // here and fails the test.
          long offset = future.get().offset();
          offsetsList.add(offset);

          idx++;
        }

        _logger.info("produced " + nMsgs + " msgs, each of sz " + msgSz);
        return offsetsList;
    }

    /**
     * Counts records from the given offset up to, but not including, the first "terminator" value.
     * If no terminator exists at or after the offset, the loop never ends. Each test uses a
     * distinct topic, so only one terminator exists per topic.
     */
    public int consumeMsgs(String topicName, long offset) throws Exception {
        TopicPartition p0 = new TopicPartition(topicName, 0);
        List<TopicPartition> plist = new ArrayList<>();
        plist.add(p0);

        consumer.assign(plist);
        consumer.seek(p0, offset);
        boolean terminated = false;
        int numMsgs = 0;

        while (!terminated) {
          // Polls with a 10 ms timeout and keeps looping until the terminator arrives, so empty
          // polls are simply retried.
          ConsumerRecords<String, String> consumerRecs = consumer.poll(10);
          Iterator<ConsumerRecord<String, String>> iter = consumerRecs.iterator();
          while (iter.hasNext()) {
            ConsumerRecord<String, String> record = iter.next();
            if (record.value().equals("terminator")) {
                // Records that follow the terminator in the same batch are not counted; break
                // leaves the inner loop and the flag ends the outer one.
                terminated = true;
                break;
            }

            numMsgs++;
          }
        }

        // Dropping the manual assignment lets the next call assign and seek afresh.
        consumer.unsubscribe();
        return numMsgs;
    }

    /**
     * Keys run "0" to nMsgs-1. The flush makes the writes complete before the caller checks end
     * positions.
     */
    private void writeMsgs(KafkaProducer kp, String topicName, int nMsgs) throws Exception {
        String msgValue = "seekToEndMessage";
        for (int i=0; i < nMsgs; i++) {
            kp.send(new ProducerRecord<String, String>(topicName, Integer.toString(i), msgValue));
        }

        kp.flush();
    }

    /**
     * Topic i gets (i+1)*1000 messages except the one at emptyTopicIdx, which gets none. With
     * topicCount 3 and emptyTopicIdx 1, this gives t0 1000, t1 0 and t2 3000. The stream name
     * includes the index, so each run works on its own stream.
     */
    private void testSeekToEnd0(int topicCount, int emptyTopicIdx) throws Exception {
        String[] topicName = new String[topicCount];
        int[] nMsgs = new int[topicCount];

        String streamName = STREAM + "-SeekToEnd0-" + emptyTopicIdx;
        CreateStream(streamName);

        KafkaProducer<String, String> pr = new KafkaProducer(GetProducerProps());

        for (int i=0; i < topicCount; i++) {
            nMsgs[i] = (i + 1) * 1000;
            topicName[i] = "t" + i;
            // Each topic has one partition, so partition 0 holds all of its messages.
            madmin.createTopic(streamName, topicName[i], 1);
        }

        for (int i=0; i < topicCount; i++) {
            if (i != emptyTopicIdx)
                writeMsgs(pr, streamName + ":" + topicName[i], nMsgs[i]);
        }

        KafkaConsumer<String, String> cs = new KafkaConsumer<String, String>(GetConsumerProps());

        List<TopicPartition> topicPartitionList = new ArrayList<TopicPartition>();

        // Create topicPartition objects
        for (int i=0; i < topicCount; i++) {
            topicPartitionList.add(new TopicPartition(streamName + ":" + topicName[i], 0));
        }

        // Here all writes finish before the assignment, unlike testSeekToEnd1.
        cs.assign(topicPartitionList);

        // This function writes different count of messages (including zero messages)
        // for different partitions, and ensures that seek until end behaves correctly. The empty
        // partition is shifted back and forth from the 0th to the last index of the partition
        // list, and checks that all of these are correct.

        for (int i=0; i < topicCount; i++) {
            cs.seekToEnd(topicPartitionList.get(i));
            long seekToEndPosition = cs.position(topicPartitionList.get(i));
            // Offsets here start at 0, so the end position is the message count: 1000 messages on
            // t0 gives 1000, and the empty topic gives 0.
            Assert.assertTrue(seekToEndPosition == (i != emptyTopicIdx ? nMsgs[i] : 0));
        }

        // These cleanup steps are reached only if every assertion passed; otherwise CreateStream
        // removes the stream on the next run.
        pr.close();
        cs.close();
        madmin.deleteStream(streamName);
    }

    /**
     * Places the empty topic at index 0, then 1, then 2.
     */
    private void testSeekToEnd0() throws Exception {
        int topicCount = 3;

        for (int i=0; i < topicCount; i++) {
            testSeekToEnd0(topicCount, i);
        }
    }

    /**
     * Assigns before any write, then checks that seekToEnd follows messages written after
     * assignment, in three rounds. The expected counts start as {0, 100, 0, 100, 0}.
     */
    private void testSeekToEnd1() throws Exception {
        int topicCount = 5;
        String[] topicName = new String[topicCount];
        int[] nMsgs = new int[topicCount];

        String streamName = STREAM + "-SeekToEnd1";
        CreateStream(streamName);

        KafkaProducer<String, String> pr = new KafkaProducer(GetProducerProps());

        for (int i=0; i < topicCount; i++) {
            // Only t1 and t3 start with messages; nMsgs holds each topic's expected end position
            // throughout.
            nMsgs[i] = (i == 1 || i == 3) ? 100 : 0;
            topicName[i] = "t" + i;
            madmin.createTopic(streamName, topicName[i], 1);
        }

        KafkaConsumer<String, String> cs = new KafkaConsumer<String, String>(GetConsumerProps());

        List<TopicPartition> topicPartitionList = new ArrayList<TopicPartition>();

        // Create topicPartition objects
        for (int i=0; i < topicCount; i++) {
            topicPartitionList.add(new TopicPartition(streamName + ":" + topicName[i], 0));
        }

        cs.assign(topicPartitionList);

        // Write 100 messages to partition index 1 and 3
        for (int i=0; i < topicCount; i++) {
            if (nMsgs[i] != 0)
                writeMsgs(pr, streamName + ":" + topicName[i], nMsgs[i]);
        }

        for (int i=0; i < topicCount; i++) {
            cs.seekToEnd(topicPartitionList.get(i));
            long seekToEndPosition = cs.position(topicPartitionList.get(i));
            // With 100 messages on t1 and t3 their end position is 100; the empty topics t0, t2
            // and t4 must report 0.
            Assert.assertTrue(seekToEndPosition == nMsgs[i]);
        }

        // Write more messages to partition index 1 and 3
        for (int i=0; i < topicCount; i++) {
            if (nMsgs[i] != 0) {
                int nMessages = 100000;
                // nMsgs[i] accumulates the expected end position, 100 + 100000 for t1 and t3.
                nMsgs[i] += nMessages;
                writeMsgs(pr, streamName + ":" + topicName[i], nMessages);
            }
        }

        for (int i=0; i < topicCount; i++) {
            cs.seekToEnd(topicPartitionList.get(i));
            long seekToEndPosition = cs.position(topicPartitionList.get(i));
            // The end position must follow later writes on the same assignment: 100 plus 100000
            // messages gives 100100.
            Assert.assertTrue(seekToEndPosition == nMsgs[i]);
        }

        // Write 1 last message to partitions with 0 messages: 0, 2, 4
        for (int i=0; i < topicCount; i++) {
            if (nMsgs[i] == 0) {
                // The previously empty topics t0, t2 and t4 now expect 1, while t1 and t3 keep
                // 100100.
                nMsgs[i] = 1;
                writeMsgs(pr, streamName + ":" + topicName[i], nMsgs[i]);
            }
        }

        for (int i=0; i < topicCount; i++) {
            cs.seekToEnd(topicPartitionList.get(i));
            long seekToEndPosition = cs.position(topicPartitionList.get(i));
            // A topic that was empty until now moves from position 0 to 1 after a single message.
            Assert.assertTrue(seekToEndPosition == nMsgs[i]);
        }

        pr.close();
        cs.close();
        madmin.deleteStream(streamName);
    }

    @Test
    public void testSeekToEnd() throws Exception {
        // The first failing assertion stops the method, so testSeekToEnd1 runs only if
        // testSeekToEnd0 passed.
        testSeekToEnd0();
        testSeekToEnd1();
    }

    @Test
    public void testProducerOffsetsSmallMsgs() throws Exception {
        String topicName = STREAM + ":psmall";
        int numProduced = 2000;
        List<Long> offsets = produceMsgs(topicName, 1, numProduced);

        // Only strict increase between neighbours is checked, so gaps between offsets are allowed.
        for (int i=1; i < numProduced; i++) {
            Assert.assertTrue(offsets.get(i) > offsets.get(i-1));
        }
    }

    @Test
    public void testProducerOffsetsLargeMsgs() throws Exception {
        String topicName = STREAM + ":plarge";
        int numProduced = 1000;
        // 1024-character values are used here, against 1-character values in the small-message
        // test.
        List<Long> offsets = produceMsgs(topicName, 1024, numProduced);

        for (int i=1; i < numProduced; i++) {
            Assert.assertTrue(offsets.get(i) > offsets.get(i-1));
        }
    }

    @Test
    public void testSeeksWithSmallMsgs() throws Exception {
        String topicName = STREAM + ":small";
        int numProduced = 200;
        List<Long> offsets = produceMsgs(topicName, 1, numProduced);

        int numConsumed = 0;
        // The topic is new, so reading from offset 0 must return all 200 data messages.
        numConsumed = consumeMsgs(topicName, 0);
        _logger.info("consumed " + numConsumed + " msgs starting from offset 0");

        if (numConsumed != numProduced) {
            _logger.error("consumed " + numConsumed + " msgs starting from offset 0, expected " + numProduced);
            // Logs first, then fails the test via assertTrue(false).
            Assert.assertTrue(false);
        }

        for (int i=0; i < numProduced; i++) {
            // Seeking to the i-th message's offset must yield the messages from i onward, e.g. i =
            // 150 gives 200 - 150 = 50. Each call reassigns and re-polls up to the terminator.
            numConsumed = consumeMsgs(topicName, offsets.get(i));
            if (numConsumed != numProduced - i) {
                _logger.error("consumed " + numConsumed + " msgs starting from offset " + offsets.get(i) + ", expected " + (numProduced - i));
                Assert.assertTrue(false);
            }
        }
    }

    @Test
    public void testSeeksWithLargeMsgs() throws Exception {
        String topicName = STREAM + ":large";
        int numProduced = 100;
        // 100 messages of 1000 characters each go through the same offset-0 read and per-offset
        // seek checks.
        List<Long> offsets = produceMsgs(topicName, 1000, numProduced);

        int numConsumed = 0;
        numConsumed = consumeMsgs(topicName, 0);
        if (numConsumed != numProduced) {
            _logger.error("consumed " + numConsumed + " msgs starting from offset 0, expected " + numProduced);
            Assert.assertTrue(false);
        }

        for (int i=0; i < numProduced; i++) {
            numConsumed = consumeMsgs(topicName, offsets.get(i));
            if (numConsumed != numProduced - i) {
                _logger.error("consumed " + numConsumed + " msgs starting from offset " + offsets.get(i) + ", expected " + (numProduced - i));
                Assert.assertTrue(false);
            }
        }
    }

}
