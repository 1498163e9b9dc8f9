/*
 * Integration tests for the Kafka consumer's offset-commit calls against streams: setupTestClass
 * builds one producer, two consumers (kc with no group id, kclg with group committest) and freshly
 * created streams, and each @Test hands one consumer and its own stream:topic name to a scenario
 * helper. The poll-based scenarios run testPhase1, commit, testPhase2, commit, then testPhase3.
 * Along the way they publish one record per partition twice, check that nothing is committed
 * before the first commit, and check that each commit lands one past the records just polled. The
 * explicit-offset scenarios create their topic, commit chosen offsets to the even partitions and
 * then to all partitions, reading each back with committed(). RebalanceCb and CommitCb let the
 * test thread block until the consumer reports a partition assignment or a finished asynchronous
 * commit.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.clients.consumer.RoundRobinAssignor;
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

/**
 * Grouped as a cluster test because every test creates streams and topics through Admin and sends
 * real records through the producer.
 */
@Category(ClusterTest.class)
public class ListenerCommitTest extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(ListenerCommitTest.class);

    /**
     * Stream used for client-side partition assignment; setup drops and recreates it even when the
     * client-partitioner properties are not enabled.
     */
    private final static String INTERNAL_STREAM = "/var/mapr/kafka-internal-stream";
    /**
     * Evaluates to /jtest-ListenerCommitTest; each test appends a colon and a topic name, and the
     * part before the colon is what createTopic receives as the stream path.
     */
    private final static String STREAM = "/jtest-" + ListenerCommitTest.class.getSimpleName();
    /**
     * The producer and both consumers are created once in setupTestClass and closed in
     * cleanupTestClass, so every scenario ends by unsubscribing its consumer so the next test
     * starts from an unsubscribed client.
     */
    private static Admin madmin;
    private static KafkaProducer producer;
    private static KafkaConsumer kc;
    private static KafkaConsumer kclg ;


    /**
     * Partition count for every topic; it equals setDefaultPartitions(10) in setup, which the
     * poll-based scenarios need because they never create their topic and send straight to
     * partitions 0 through numParts-1.
     */
    private final static int numParts = 10;

    /**
     * A 200-byte zero-filled payload; the tests discard polled records and check only offsets,
     * never the content.
     */
    public static final byte[] value = new byte[200];
    public static final byte[] key = "abc".getBytes();

    /**
     * Builds the base consumer settings: when the system property TEST_CLIENT_PARTITIONER is
     * "true" (any case) it enables client-side assignment through INTERNAL_STREAM with round-robin
     * assignment; otherwise it returns empty properties for the caller to fill.
     */
    private static Properties getConsumerProperties() {
        Properties props = new Properties();
        String clientPartitionerEnabled = System.getProperty("TEST_CLIENT_PARTITIONER");
        // A missing property counts as disabled, and the null check runs first so equalsIgnoreCase
        // is never called on null.
        if ((clientPartitionerEnabled != null) && (clientPartitionerEnabled.equalsIgnoreCase("true"))) {
            props.put("streams.clientside.partition.assignment", "true");
            props.put("streams.default.internal.stream", INTERNAL_STREAM);
            props.put("streams.clientside.partition.assignment.internal.stream", INTERNAL_STREAM);
            props.put("partition.assignment.strategy", RoundRobinAssignor.class.getName());
        }
        return props;
    }

    /**
     * Runs once before any test and leaves both streams newly created, so no committed offsets
     * carry over from an earlier run.
     */
    @BeforeClass
    public static void setupTestClass() throws Exception {
        Configuration conf = new Configuration();
        // Its getters supply the property key names used for the stream-specific producer and
        // consumer settings below.
        Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
        madmin = Streams.newAdmin(conf);

        Properties props = new Properties();
        // Byte-array serializers match the byte[] key and value in every ProducerRecord built by
        // the phases.
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put(cdef.getParallelFlushersPerPartition(), false);
        props.put(cdef.getMetadataMaxAge(), 100);
        props.put(cdef.getBufferTime(), 5000);
        producer = new KafkaProducer(props);

        // Starting from getConsumerProperties means the client-partitioner settings, when enabled,
        // apply to both consumers.
        props = getConsumerProperties();
        props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        // With nothing committed a consumer starts at the earliest record, so the polls in
        // testPhase1 reach records published before the subscribe call.
        props.put("auto.offset.reset", "earliest");
        // Auto commit is off so committed offsets move only through the explicit commit calls
        // under test; testPhase2's unchanged-offset checks rely on that.
        props.put("enable.auto.commit", false);
        props.put(cdef.getMetadataMaxAge(), 5000);
        // kc has no group.id; the tests without the LG suffix run against it.
        kc = new KafkaConsumer(props);
        // The same Properties object is reused, so kclg gets every setting kc has plus group.id
        // committest.
        props.put("group.id", "committest");
        kclg = new KafkaConsumer(props);

        //recreate the test stream and the internal stream
        try {
            // Deletion failures are ignored, for example when the stream does not exist yet, so
            // setup works whether or not an earlier run left the streams behind.
            madmin.deleteStream(STREAM);
        } catch (Exception e) {}

        try {
            madmin.deleteStream(INTERNAL_STREAM);
        } catch (Exception e) {}

        // Both streams get 10 default partitions, equal to numParts.
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(10);
        madmin.createStream(INTERNAL_STREAM, sdesc);
        madmin.createStream(STREAM, sdesc);
    }

    /**
     * Closes the clients before deleting the streams they use; unlike setup, a deletion error here
     * is not caught and fails the teardown.
     */
    @AfterClass
    public  static void cleanupTestClass() throws Exception {        
        producer.close();
        kc.close();
        kclg.close();

        madmin.deleteStream(INTERNAL_STREAM);
        madmin.deleteStream(STREAM);
    }

    /**
     * Each test pairs one commit variant with a consumer and uses its own topic inside STREAM, so
     * offsets committed by one test do not show up in another.
     */
    @Test
    public void testCommitSyncNoParam() throws Exception {
        String topicname = STREAM + ":CommitSyncNoParam";
        commitSyncNoParam(kc, topicname);
    }

    /**
     * LG variants run the same scenario on kclg, which carries group.id committest.
     */
    @Test
    public void testCommitSyncNoParamLG() throws Exception {
        String topicname = STREAM + ":CommitSyncNoParamLG";
        commitSyncNoParam(kclg, topicname);
    }

    @Test
    public void testCommitSyncWithOffsets() throws Exception {
        String topicname = STREAM + ":CommitSyncWithOffsets";
        commitSyncWithOffsets(kc, topicname);
    }

    @Test
    public void testCommitSyncWithOffsetsLG() throws Exception {
        String topicname = STREAM + ":CommitSyncWithOffsetsLG";
        commitSyncWithOffsets(kclg, topicname);
    }

    @Test
    public void testCommitSyncWithOffsetsAndMetadata() throws Exception {
        String topicname = STREAM + ":CommitSyncWithOffsetsAndMetadata";
        commitSyncWithOffsetsAndMetadata(kc, topicname);
    }

    @Test
    public void testCommitSyncWithOffsetsAndMetadataLG() throws Exception {
        String topicname = STREAM + ":CommitSyncWithOffsetsAndMetadataLG";
        commitSyncWithOffsetsAndMetadata(kclg, topicname);
    }

    @Test
    public void testCommitAsyncNoParam() throws Exception {
        String topicname = STREAM + ":CommitAsyncNoParam";
        commitAsyncNoParam(kc, topicname);
    }

    @Test
    public void testCommitAsyncNoParamLG() throws Exception {
        String topicname = STREAM + ":CommitAsyncNoParamLG";
        commitAsyncNoParam(kclg, topicname);
    }

    @Test
    public void testCommitAsyncCallback() throws Exception {
        String topicname = STREAM + ":CommitAsyncCallback";
        commitAsyncCallback(kc, topicname);
    }

    @Test
    public void testCommitAsyncCallbackLG() throws Exception {
        String topicname = STREAM + ":CommitAsyncCallbackLG";
        commitAsyncCallback(kclg, topicname);
    }

    @Test
    public void testCommitAsyncCallbackOffsets() throws Exception {
        String topicname = STREAM + ":CommitAsyncCallbackOffsets";
        commitAsyncCallbackOffsets(kc, topicname);
    }

    @Test
    public void testCommitAsyncCallbackOffsetsLG() throws Exception {
        String topicname = STREAM + ":CommitAsyncCallbackOffsetsLG";
        commitAsyncCallbackOffsets(kclg, topicname);
    }

    @Test
    public void testCommitAsyncCallbackOffsetsAndMetadata() throws Exception {
        String topicname = STREAM + ":CommitAsyncCallbackOffsetsAndMetadata";
        commitAsyncCallbackOffsetsAndMetadata(kc, topicname);
    }

    @Test
    public void testCommitAsyncCallbackOffsetsAndMetadataLG() throws Exception {
        String topicname = STREAM + ":CommitAsyncCallbackOffsetsAndMetadataLG";
        commitAsyncCallbackOffsetsAndMetadata(kclg, topicname);
    }

    /**
     * Fills topicpartitions and futures for the caller, which passes them on to testPhase2 and
     * testPhase3; both arrays need numParts slots. It returns with the consumer subscribed and
     * assigned, the first batch polled and nothing committed.
     */
    public void testPhase1(KafkaConsumer consumer,
                           String topicname,
                           TopicPartition[] topicpartitions,
                           Future[] futures) throws Exception {
        //phase 1, consuming from the beginning of all partitions
        //publish numParts messages, one for each partition
        //poll, but do not commit
        //verify committed offsets is 0 for all partitions

        for(int i = 0; i < numParts; i++) {
            // Later phases call committed() through these same TopicPartition objects.
            topicpartitions[i] = new TopicPartition(topicname, i);
        }

        //publish numPArts messages, one for each partition
        for(int i = 0; i < numParts; i++) {
            // Naming partition i sends exactly one record to each partition, so each partition's
            // committed offset can be checked against that single record's offset.
            ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topicname, i, key, value);
            futures[i] = producer.send(record);
        }

        // flush() pushes the sends out and each get() blocks until its record is acknowledged,
        // throwing if the send failed, so every record exists before the consumer subscribes.
        producer.flush();
        for(Future<RecordMetadata> future: futures) {
            future.get();
        }

        //subscribe to topic
        RebalanceCb callback = new RebalanceCb();
        List<String> subscribeList = new ArrayList<String>();
        subscribeList.add(topicname);
        // Registering the RebalanceCb lets the next step block until the assignment callback
        // fires.
        consumer.subscribe(subscribeList, callback);

        //wait for assignment
        callback.assignDone();
        // After the assignment, a short pause and two 100 ms polls give the consumer time to fetch
        // the record in each partition; the returned records are discarded, since only the
        // position they advance matters for the caller's commit.
        try{
            Thread.sleep(200);
        } catch (InterruptedException ie) {}


        consumer.poll(100);

        //Should fetch available messages
        consumer.poll(100);

        //verify that committed returns null or 0
        for(int i = 0; i < numParts; i++) {
            // A thrown exception, a null result and offset 0 all count as nothing committed; any
            // other offset fails the test.
            boolean committedException = false;
            OffsetAndMetadata offset = null;
            try {
                offset = consumer.committed(topicpartitions[i]);
            } catch (Exception e) {
                committedException = true;
                System.out.println("committed exception: " + e);
            }
            Assert.assertTrue(committedException || offset == null || offset.offset() == 0);
        }
    }

    /**
     * Expects the caller to have committed after testPhase1 and to pass that phase's futures as
     * futuresOld; fills futuresNew, which the caller hands to testPhase3 after committing again.
     */
    public void testPhase2(KafkaConsumer consumer,
                           String topicname,
                           TopicPartition[] topicpartitions,
                           Future[] futuresOld,
                           Future[] futuresNew) throws Exception {
        //phase 2, offsets from phase 1 were committed by the caller
        //now publish another numParts messages and poll again
        //check that the committed offset still points past the phase 1 messages

        //verify commited offset is still packets from Phase 1
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata offset = consumer.committed(topicpartitions[i]);
            // A committed offset names the next record to read, so it must equal the phase 1
            // record's offset plus one; a record written at offset 0 gives committed offset 1. The
            // cast is needed because the arrays hold raw Futures.
            Assert.assertTrue(offset.offset() == ((RecordMetadata) futuresOld[i].get()).offset() + 1);
        }

        //publish new messages
        for(int i = 0; i < numParts; i++) {
            // One more record per partition, so polling moves each position one past the phase 1
            // record.
            ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topicname, i, key, value);
            futuresNew[i] = producer.send(record);
        }
        producer.flush();
        for(Future<RecordMetadata> future: futuresNew) {
            future.get();
        }

        //verify commited offset is still old packets
        for(int i = 0; i < numParts; i++) {
            // Publishing alone must not change what is committed.
            OffsetAndMetadata offset = consumer.committed(topicpartitions[i]);
            Assert.assertTrue(offset.offset() == ((RecordMetadata) futuresOld[i].get()).offset() + 1);
        }

        // Same pause-and-poll pattern as testPhase1, this time advancing the position past the new
        // records.
        try{
            Thread.sleep(200);
        } catch (InterruptedException ie) {}

        //poll for the new messages
        consumer.poll(100);

        consumer.poll(100);

        //verify commited offset is still old packets
        for(int i = 0; i < numParts; i++) {     
            // Polling advanced the position, but with auto commit off the committed offset stays
            // at the phase 1 value until the caller commits.
            OffsetAndMetadata offset = consumer.committed(topicpartitions[i]);
            Assert.assertTrue(offset.offset() == ((RecordMetadata) futuresOld[i].get()).offset() + 1);
        }
    }

    /**
     * Checks that the caller's last commit landed one past each record in futures, then
     * unsubscribes so the shared consumer is ready for the next test.
     */
    public void testPhase3(KafkaConsumer consumer,
                           String topicname,
                           TopicPartition[] topicpartitions,
                           Future[] futures) throws Exception {
        //verify committed offset points past the given messages
        //then unsubscribe

        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata offset = consumer.committed(topicpartitions[i]);
            Assert.assertTrue(offset.offset() == ((RecordMetadata) futures[i].get()).offset() + 1);
        }

        consumer.unsubscribe();
    }

    /*
     * Test commitSync();
     */
    public void commitSyncNoParam(KafkaConsumer consumer, String topicname) throws Exception {
        // futures holds the first batch from testPhase1 and futures2 the second batch from
        // testPhase2.
        TopicPartition[] topicpartitions = new TopicPartition[numParts];
        Future[] futures = new Future[numParts];
        Future[] futures2 = new Future[numParts];

        testPhase1(consumer, topicname, topicpartitions, futures);
        // commit offsets
        consumer.commitSync();

        // The blocking commitSync() above has already stored the positions reached by the polls,
        // so testPhase2 can read them back at once.
        testPhase2(consumer, topicname, topicpartitions, futures, futures2);
        // Commits the positions past the second batch, which testPhase3 checks against futures2.
        consumer.commitSync();

        testPhase3(consumer, topicname, topicpartitions, futures2);
    }

    /*
     * Test commitSync(final Map<TopicPartition, OffsetAndMetadata> offsets);
     *
     */
    public void commitSyncWithOffsets(KafkaConsumer consumer, String topicname) throws Exception {
        // Splits stream:topic into stream path and topic name so the topic exists with numParts
        // partitions before anything is committed.
        String[] tokens = topicname.split(":");
        madmin.createTopic(tokens[0], tokens[1], numParts);
        TopicPartition[] topicpartitions = new TopicPartition[numParts];
        for(int i = 0; i < numParts; i++) {
            topicpartitions[i] = new TopicPartition(topicname, i);
        }

        //commit even offsets
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        // Only even partitions are committed, so the odd ones show what committed() returns for a
        // partition with nothing stored.
        for(int i = 0; i < numParts; i+=2) {
            // 2^i is bitwise XOR in Java, so partitions 0, 2, 4, 6 and 8 get offsets 2, 0, 6, 4
            // and 10; the asserts use the same expression and expect these values.
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(2^i));
        }

        RebalanceCb callback = new RebalanceCb();
        List<String> subscribeList = new ArrayList<String>();
        subscribeList.add(topicname);
        consumer.subscribe(subscribeList, callback);
        // Waits for the assignment callback before committing.
        callback.assignDone();
        consumer.commitSync(toCommit);

        //verify even one is committed and odd ones are null
        for(int i = 0; i < numParts; i++) {
            // Odd partitions were never in toCommit and must read back as null; unlike the async
            // variants, an exception or offset 0 is not accepted here.
            OffsetAndMetadata offset = consumer.committed(topicpartitions[i]);
            if(i % 2 == 0) {
                Assert.assertTrue(offset.offset() == (2^i));
            } else Assert.assertTrue(offset == null);
        }

        //commit all partitions
        toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        for(int i = 0; i < numParts; i++) {
            // Overwrites every partition, including the even ones above: partition 0 gets 1024 and
            // partition 9 gets 1033.
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(i + 1024));
        }
        consumer.commitSync(toCommit);

        //verify all committed
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata offset = consumer.committed(topicpartitions[i]);
            Assert.assertTrue(offset.offset() == i + 1024);
        }

        consumer.unsubscribe();
    }

    /*
     * Tests commitSync(final Map<TopicPartition, OffsetAndMetadata> offsets);
     *
     */
    public void commitSyncWithOffsetsAndMetadata(KafkaConsumer consumer, String topicname) throws Exception {
        String[] tokens = topicname.split(":");
        madmin.createTopic(tokens[0], tokens[1], numParts);
        TopicPartition[] topicpartitions = new TopicPartition[numParts];
        for(int i = 0; i < numParts; i++) {
            topicpartitions[i] = new TopicPartition(topicname, i);
        }

        //commit even offsets
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        for(int i = 0; i < numParts; i+=2) {
            // Offsets use XOR again, so partition 4 gets offset 6 with metadata4.
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(2^i, "metadata"+i));
        }

        RebalanceCb callback = new RebalanceCb();
        List<String> subscribeList = new ArrayList<String>();
        subscribeList.add(topicname);
        consumer.subscribe(subscribeList, callback);
        callback.assignDone();

        consumer.commitSync(toCommit);

        //verify even one is committed and odd ones are null
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata om = consumer.committed(topicpartitions[i]);
            if(i % 2 == 0) {
                Assert.assertTrue(om.offset() == (2^i));
                Assert.assertTrue(om.metadata().equals("metadata"+i));
            } else Assert.assertTrue(om == null);
        }

        //commit all partitions
        toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        for(int i = 0; i < numParts; i++) {
            // The metadata strings match the first round, so the offset check is what shows the
            // second commit replaced the first on the even partitions.
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(i + 1024, "metadata" + i));
        }
        consumer.commitSync(toCommit);

        //verify all committed
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata om = consumer.committed(topicpartitions[i]);
            Assert.assertTrue(om.offset() == i + 1024);
            Assert.assertTrue(om.metadata().equals("metadata" + i));
        }

        consumer.unsubscribe();
    }

    /*
     * Test commitAsync();
     */
    public void commitAsyncNoParam(KafkaConsumer consumer, String topicname) throws Exception {
        TopicPartition[] topicpartitions = new TopicPartition[numParts];
        Future[] futures = new Future[numParts];
        Future[] futures2 = new Future[numParts];

        testPhase1(consumer, topicname, topicpartitions, futures);

        // commit offsets
        consumer.commitAsync();
        // An interruption is printed and otherwise ignored, so the test continues after a shorter
        // wait.
        try {
            Thread.sleep(300);
        } catch (Exception e) {
            System.out.println(e);
        }

        testPhase2(consumer, topicname, topicpartitions, futures, futures2);

        consumer.commitAsync();
        try {
            Thread.sleep(300);
        } catch (Exception e) {
            System.out.println(e);
        }

        testPhase3(consumer, topicname, topicpartitions, futures2);
    }


    /*
     * Test commitAsync(final OffsetCommitCallback callback);
     */
    public void commitAsyncCallback(KafkaConsumer consumer, String topicname) throws Exception {
        TopicPartition[] topicpartitions = new TopicPartition[numParts];
        Future[] futures = new Future[numParts];
        Future[] futures2 = new Future[numParts];

        testPhase1(consumer, topicname, topicpartitions, futures);

        // commit offsets
        CommitCb ccb = new CommitCb();
        consumer.commitAsync(ccb);
        // Blocks until onComplete has run; only after that are the exception and offsets in ccb
        // meaningful.
        ccb.commitDone();
        //no exceptions thrown
        Assert.assertTrue(ccb.getException() == null);
        //committed offsets should match
        Map<TopicPartition, OffsetAndMetadata> committedOffsets = ccb.getCommittedOffsets();
        for(Map.Entry<TopicPartition, OffsetAndMetadata> entry : committedOffsets.entrySet()) {
            // equals compares the whole OffsetAndMetadata, so each reported entry must read back
            // identically through committed().
            Assert.assertTrue(entry.getValue().equals(consumer.committed(entry.getKey())));
        }

        testPhase2(consumer, topicname, topicpartitions, futures, futures2);

        // A fresh callback is needed because the first one's committed flag stays set and its
        // commitDone would return at once.
        ccb = new CommitCb();
        consumer.commitAsync(ccb);
        ccb.commitDone();
        //no exceptions thrown
        Assert.assertTrue(ccb.getException() == null);
        //committed offsets should match
        committedOffsets = ccb.getCommittedOffsets();
        for(Map.Entry<TopicPartition, OffsetAndMetadata> entry : committedOffsets.entrySet()) {
            Assert.assertTrue(entry.getValue().equals(consumer.committed(entry.getKey())));
        }

        testPhase3(consumer, topicname, topicpartitions, futures2);
    }

    /*
     * Tests commitAsync(final Map<TopicPartition, OffsetAndMetadata> offsets, final OffsetCommitCallback callback);
     */
    public void commitAsyncCallbackOffsets(KafkaConsumer consumer, String topicname) throws Exception {
        String[] tokens = topicname.split(":");
        madmin.createTopic(tokens[0], tokens[1], numParts);
        TopicPartition[] topicpartitions = new TopicPartition[numParts];
        for(int i = 0; i < numParts; i++) {
            topicpartitions[i] = new TopicPartition(topicname, i);
        }

        //commit even offsets
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        for(int i = 0; i < numParts; i+=2) {
            // Same XOR values as the sync variant: 2, 0, 6, 4 and 10 for partitions 0, 2, 4, 6 and
            // 8.
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(2 ^ i));
        }
        RebalanceCb callback = new RebalanceCb();
        List<String> subscribeList = new ArrayList<String>();
        subscribeList.add(topicname);
        consumer.subscribe(subscribeList, callback);
        callback.assignDone();
        CommitCb ccb = new CommitCb();
        consumer.commitAsync(toCommit, ccb);
        ccb.commitDone();
        Assert.assertTrue(ccb.getException() == null);
        //committed offsets should match
        Map<TopicPartition, OffsetAndMetadata> committedOffsets = ccb.getCommittedOffsets();
        for(Map.Entry<TopicPartition, OffsetAndMetadata> entry : committedOffsets.entrySet()) {
            Assert.assertTrue(entry.getValue().equals(consumer.committed(entry.getKey())));
        }

        // Even partitions must hold their XOR value, for example 4 for partition 6; odd partitions
        // pass if committed() throws, returns null or returns offset 0.
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata offset = null;
            boolean exceptionCaught = false;
            try {
                offset = consumer.committed(topicpartitions[i]);
            } catch (Exception e) {
                exceptionCaught = true;
                System.out.println("commited exception: " + e);
            }
            if(i % 2 == 0) {
                Assert.assertTrue(offset.offset() == (2 ^ i));
            } else Assert.assertTrue(exceptionCaught || offset == null || offset.offset() == 0);
        }

        //commit all partitions
        toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        for(int i = 0; i < numParts; i++) {
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(i + 1024));
        }
        // New CommitCb for the second commit, which sets offsets 1024 through 1033 on partitions 0
        // through 9.
        ccb = new CommitCb();
        consumer.commitAsync(toCommit, ccb);
        ccb.commitDone();
        Assert.assertTrue(ccb.getException() == null);
        //committed offsets should match
        committedOffsets = ccb.getCommittedOffsets();
        for(Map.Entry<TopicPartition, OffsetAndMetadata> entry : committedOffsets.entrySet()) {
            Assert.assertTrue(entry.getValue().equals(consumer.committed(entry.getKey())));
        }

        //verify all committed
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata offset = consumer.committed(topicpartitions[i]);
            Assert.assertTrue(offset.offset() == i + 1024);
        }

        consumer.unsubscribe();
    }

    /*
     * Tests commitAsync(final Map<TopicPartition, OffsetAndMetadata> offsets, final OffsetCommitCallback callback);
     */
    public void commitAsyncCallbackOffsetsAndMetadata(KafkaConsumer consumer, String topicname) throws Exception {
        // Combines commitAsyncCallbackOffsets with the metadata checks of
        // commitSyncWithOffsetsAndMetadata.
        String[] tokens = topicname.split(":");
        // Creates the topic and allocates the partition array on the same line.
        madmin.createTopic(tokens[0], tokens[1], numParts);TopicPartition[] topicpartitions = new TopicPartition[numParts];
        for(int i = 0; i < numParts; i++) {
            topicpartitions[i] = new TopicPartition(topicname, i);
        }

        //commit even offsets
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        for(int i = 0; i < numParts; i+=2) {
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(2 ^ i, "metadata" + i));
        }
        RebalanceCb callback = new RebalanceCb();
        List<String> subscribeList = new ArrayList<String>();
        subscribeList.add(topicname);
        consumer.subscribe(subscribeList, callback);
        callback.assignDone();
        CommitCb ccb = new CommitCb();
        consumer.commitAsync(toCommit, ccb);
        ccb.commitDone();
        Assert.assertTrue(ccb.getException() == null);
        //committed offsets should match
        Map<TopicPartition, OffsetAndMetadata> committedOffsets = ccb.getCommittedOffsets();
        for(Map.Entry<TopicPartition, OffsetAndMetadata> entry : committedOffsets.entrySet()) {
            Assert.assertTrue(entry.getValue().equals(consumer.committed(entry.getKey())));
        }

        // Even partitions must return both the XOR offset and the matching metadata, such as
        // offset 10 with metadata8 for partition 8; odd partitions accept an exception, null or
        // offset 0.
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata om = null;
            boolean exceptionCaught = false;
            try {
                om = consumer.committed(topicpartitions[i]);
            } catch (Exception e) {
                exceptionCaught = true;
                System.out.println("commited exception: " + e);
            }
            if(i % 2 == 0) {
                Assert.assertTrue(om.offset() == (2 ^ i));
                Assert.assertTrue(om.metadata().equals("metadata" + i));
            } else Assert.assertTrue(exceptionCaught || om == null || om.offset() == 0);
        }

        //commit all partitions
        toCommit = new HashMap<TopicPartition, OffsetAndMetadata>();
        for(int i = 0; i < numParts; i++) {
            toCommit.put(topicpartitions[i], new OffsetAndMetadata(i + 1024, "metadata" + i));
        }
        ccb = new CommitCb();
        consumer.commitAsync(toCommit, ccb);
        ccb.commitDone();
        Assert.assertTrue(ccb.getException() == null);
        //committed offsets should match
        committedOffsets = ccb.getCommittedOffsets();
        for(Map.Entry<TopicPartition, OffsetAndMetadata> entry : committedOffsets.entrySet()) {
            Assert.assertTrue(entry.getValue().equals(consumer.committed(entry.getKey())));
        }

        //verify all committed
        for(int i = 0; i < numParts; i++) {
            OffsetAndMetadata om = consumer.committed(topicpartitions[i]);
            Assert.assertTrue(om.offset() == i + 1024);
            Assert.assertTrue(om.metadata().equals("metadata" + i));
        }

        // Leaves the shared consumer unsubscribed for the next test.
        consumer.unsubscribe();
    }

    /*
     * Rebalance listener class
     */
    public final class RebalanceCb implements ConsumerRebalanceListener {
        /**
         * Each flag records that its callback fired and is consumed by the matching wait method;
         * every read and write happens under this object's monitor, which also carries the wait
         * and notifyAll signals.
         */
        private boolean revoked = false;
        private boolean assigned = false;

        /**
         * Resets both flags so a later wait blocks for a new event instead of returning on an old
         * one.
         */
        public synchronized void clear() {
            revoked = false;
            assigned = false;
        }

        /**
         * Blocks until onPartitionsRevoked has set revoked; interrupts are swallowed and the wait
         * resumes.
         */
        public synchronized void revokeDone() {
            while(revoked == false) {
                try {
                    this.wait();
                } catch (Exception e) {
                }
            }
            // Consumes the event so the next call waits for a fresh revocation.
            revoked = false;
        }

        /**
         * Blocks the caller until onPartitionsAssigned sets assigned; the tests call it straight
         * after subscribe and before any poll. If the callback fired before this call, the flag is
         * already set and it returns at once.
         */
        public synchronized void assignDone() {
            while(assigned == false) {
                try {
                    this.wait();
                } catch (Exception e) {
                }
            }
            // Clears the flag so a later assignDone waits for the next assignment.
            assigned = false;
        }

        /**
         * Sets the flag and wakes every waiting thread; the partition collection itself is not
         * kept.
         */
        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
            synchronized(this) {
                assigned = true;
                this.notifyAll();
            }
        }

        /**
         * Same signalling as onPartitionsAssigned, for the revoked flag.
         */
        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            synchronized(this) {
                revoked = true;
                this.notifyAll();
            }
        }
    }

    /*
     * Commit callback class
     */
    public final class CommitCb implements OffsetCommitCallback {
        /**
         * Set to true once and never reset, so an instance serves a single commit.
         */
        private boolean committed = false;
        /**
         * Null until onComplete runs, then whatever map the consumer passed in.
         */
        private Map<TopicPartition, OffsetAndMetadata> committedOffsets = null;
        private Exception committedException = null;

        /**
         * Stores offsets and exception before setting committed and notifying, all under the
         * monitor, so a thread woken in commitDone sees both results.
         */
        public void onComplete(Map<TopicPartition, OffsetAndMetadata> offsets, Exception exception) {
            synchronized (this) {
                committedOffsets = offsets;
                committedException = exception;
                committed = true;
                this.notifyAll();
            }
        }

        /**
         * Waits until onComplete has run and returns at once if it already has; it does not check
         * for errors, so callers read getException afterwards.
         */
        public synchronized void commitDone() {
            while (committed == false) {
                try {
                    this.wait();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Read without locking; callers use it only after commitDone returned, and that call took
         * the monitor after onComplete released it, so the stored map is visible.
         */
        public Map<TopicPartition, OffsetAndMetadata> getCommittedOffsets() {
            return committedOffsets;
        }

        /**
         * Null when the commit succeeded, per the OffsetCommitCallback contract; the tests assert
         * it is null before reading offsets.
         */
        public Exception getException() {
            return committedException;
        }
    }
}
