/*
 * Runs cluster tests of log compaction on streams. Each test creates its own stream under a shared
 * path prefix and adds one or more topics. It then switches compaction on through editStream,
 * writes 128 messages per partition with the producer helpers, requests compaction with
 * compactTopicNow and waits a fixed time before reading back. Readers come from makeKafkaConsumer;
 * they start at the earliest retained offset and commit nothing, so each fresh consumer sees the
 * whole surviving log, and the usual check is one record per partition at offset numMsgs - 1, that
 * is 127. The static admin is built once in setupTest, which also removes streams left by earlier
 * runs, and the stats tests also read per-partition compaction status through the admin
 * implementation class.
 */
package com.galvitor.streams.tests.compaction;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;
import com.galvitor.streams.impl.admin.TopicFeedInfo;
import com.galvitor.streams.tests.producer.ProducerMultiTest;
import com.galvitor.streams.tests.producer.SendMessagesToProducer;
import com.galvitor.streams.tests.producer.SendTimedMessagesToProducer;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.TopicPartition;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tagged with the ClusterTest JUnit category, so runners that filter by category can include or
 * exclude these tests as a group.
 */
@org.junit.experimental.categories.Category(value = {ClusterTest.class})
public class CompactionTest extends BaseTest {

    // Records polled offsets, timestamps and progress messages so a failing assertion can be
    // matched to what was actually read.
    private static final Logger _logger = LoggerFactory.getLogger(CompactionTest.class);
    // Built from the simple class name, giving "/jtest-CompactionTest-"; each test appends its own
    // suffix, for example "/jtest-CompactionTest-testbasic", and topics are then addressed as that
    // path plus ":t" or ":topic0".
    private final static String PREFIX = "/jtest-" + CompactionTest.class.getSimpleName() + "-";

    // Static because it is created in the static @BeforeClass method and shared by all test
    // methods; every stream and topic operation, and the stats lookups, go through this one
    // instance.
    private static Admin madmin;

    // Runs once before any test: it builds the admin from a default Hadoop Configuration and
    // deletes every stream name the tests later create, so each createStream call starts on a name
    // that is not in use. Exceptions from deleteStream are swallowed, because a stream that does
    // not exist, the normal case on a clean cluster, must not fail setup.
    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();

        madmin = Streams.newAdmin(conf);

        // The eleven names below match the suffixes used by the eleven test methods; a new test
        // that creates a stream should add its name here, or a stream left by an interrupted
        // earlier run would still exist when that test calls createStream.
        String sname = PREFIX + "testbasic";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testthrottle";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testeventtime";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testbasicwithstats";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testmultipartitions";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testmultipartitionswithstats";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testmultipletopicswithstats";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testdeleteandrecreatetopicswithstats";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testnullkeys";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testnullkeyswithtombstonedelete";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}

        sname = PREFIX + "testAvoidFrequentCompaction";
        try { madmin.deleteStream(sname); } catch (Exception ee) {}
    }


    // One partition, 128 messages, one compaction request: afterwards the partition must hold
    // exactly one record, at offset 127.
    @org.junit.Test
    public void testBasic() throws IOException, InterruptedException{
        String sname = PREFIX + "testbasic";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        // The stream is created with the default descriptor and the topic added before compaction
        // is switched on by editing the stream with the same descriptor object; every test in this
        // class keeps that order.
        madmin.createStream(sname, sdesc);
        int numParts = 1;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        // The callback is sized to the total number of sends, numMsgs times numParts, here 128 × 1
        // = 128.
        ProducerMultiTest.CountCallback cb =
            new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        // Sends numMsgs messages to each of numParts partitions of "<stream>:t"; run() is invoked
        // on the current thread rather than a new one, so compaction is requested only after it
        // returns.
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 10);
        producer.run();

        // The fixed 70-second wait is the only thing separating the request from the read; the
        // test has no completion signal, and if compaction has not finished the first record read
        // would be offset 0 rather than 127.
        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        List<TopicPartition> tps = new ArrayList();
        tps.add(new TopicPartition(sname + ":t", 0));

        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        // assign reads partition 0 directly without a consumer group subscription; with auto
        // commit off and auto.offset.reset set to earliest the consumer begins at the first offset
        // still in the log.
        kafkaconsumer.assign(tps);
        // Only topic "t" was created in this stream, so listing the stream's topics must return
        // exactly one name.
        List<String> topicsInStream = new ArrayList<String>(kafkaconsumer.listTopics(sname).keySet());
        Assert.assertEquals(1, topicsInStream.size());

        // After compaction only the last message of each key is expected to remain
        int nPolledMsgs = 0;
        // Polls in 100 ms steps until the first non-empty batch arrives, and that batch decides
        // the result: every record in it must be at offset 127 and it must contain exactly one
        // record. If no record ever arrives the loop keeps polling.
        while(nPolledMsgs == 0) {
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                _logger.info("messageoffset is " +rec.offset());
                Assert.assertTrue(rec.offset() == numMsgs - 1);
                nPolledMsgs++;
            }
            if ( nPolledMsgs != 0 ) {
                Assert.assertTrue(nPolledMsgs == 1);
                break;
            }
        }


        // The stream is deleted only when every assertion has passed; setupTest removes it on the
        // next run if the test stopped earlier.
        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // Same flow as testBasic with a compaction throttle factor of 1 set before editing the stream;
    // the surviving record must still be the one at offset 127.
    @org.junit.Test
    public void testThrottle() throws IOException, InterruptedException{
        String sname = PREFIX + "testthrottle";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts = 1;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);
        sdesc.setCompactionThrottleFactor(1);

        madmin.editStream(sname, sdesc);
        // Reading the descriptor back through the admin means the assertion checks the value the
        // admin returns for the stream, not the local sdesc object that was just edited.
        StreamDescriptor outDesc = madmin.getStreamDescriptor(sname);
        Assert.assertEquals(1, outDesc.getCompactionThrottleFactor());

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 10);
        producer.run();

        // An extra 20-second pause between producing and requesting compaction, on top of the
        // usual 70-second wait after the request; only this test has it.
        Thread.sleep(20000);

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        List<TopicPartition> tps = new ArrayList();
        tps.add(new TopicPartition(sname + ":t", 0));

        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        kafkaconsumer.assign(tps);
        List<String> topicsInStream = new ArrayList<String>(kafkaconsumer.listTopics(sname).keySet());
        Assert.assertEquals(1, topicsInStream.size());

        int nPolledMsgs = 0;
        while(nPolledMsgs == 0) {
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                _logger.info("messageoffset is " +rec.offset());
                Assert.assertTrue(rec.offset() == numMsgs - 1);
                nPolledMsgs++;
            }
            if ( nPolledMsgs != 0 ) {
                Assert.assertTrue(nPolledMsgs == 1);
                break;
            }
        }


        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // The stream is created with time-to-live 0 and filled by the timed producer, given a long
    // argument of 0L; after compaction the single surviving record must be at offset 127 and carry
    // a timestamp below 200.
    @org.junit.Test
    public void testEventTime() throws IOException, InterruptedException{
        String sname = PREFIX + "testeventtime";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        // Applied before createStream, so time-to-live is part of the stream from creation, while
        // compaction is still added later through editStream.
        sdesc.setTimeToLiveSec(0);
        madmin.createStream(sname, sdesc);
        int numParts = 1;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendTimedMessagesToProducer producer = new SendTimedMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 0L, 10);
        producer.run();

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        List<TopicPartition> tps = new ArrayList();
        tps.add(new TopicPartition(sname + ":t", 0));

        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        kafkaconsumer.assign(tps);
        List<String> topicsInStream = new ArrayList<String>(kafkaconsumer.listTopics(sname).keySet());
        Assert.assertEquals(1, topicsInStream.size());

        int nPolledMsgs = 0;
        while (nPolledMsgs == 0) {
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                _logger.info("messageoffset is " + rec.offset() + "timestamp " + rec.timestamp());
                // Offset and timestamp are checked in one assertion; the log line above records
                // both values, so the log shows which one did not match.
                Assert.assertTrue(rec.offset() == numMsgs - 1 && rec.timestamp() < 200);
                nPolledMsgs++;
            }
            if (nPolledMsgs != 0) {
                Assert.assertTrue(nPolledMsgs == 1);
                break;
            }
        }

        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // Ignored test: same as testBasic but it also reads per-partition compaction status before and
    // after, expecting LC_NOT_STARTED with zero times first and LC_DONE_SUCCESS with positive
    // times afterwards.
    @org.junit.Ignore
    @org.junit.Test
    public void testBasicWithStats() throws IOException, InterruptedException{
        String sname = PREFIX + "testbasicwithstats";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts = 1;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 10);
        producer.run();

        Marlinserver.LcPartitionStatus tpStatus = null;
        // infoTopic is called through MarlinAdminImpl, so the shared admin is cast; the cast
        // throws ClassCastException if Streams.newAdmin returned some other implementation.
        List<TopicFeedInfo> feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        // Each entry of the returned list is checked on its own: all must report the not-started
        // state with both last-compaction times equal to 0, the expected state for a topic that
        // has never been compacted.
        for (TopicFeedInfo tInfo : feedList) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_NOT_STARTED, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() == 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() == 0);
        }

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        // Fetched again after the 70-second wait; the status objects read before compaction are
        // not reused, since they describe the earlier state.
        feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        for (TopicFeedInfo tInfo : feedList) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_DONE_SUCCESS, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() > 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() > 0);
        }

        List<TopicPartition> tps = new ArrayList();
        tps.add(new TopicPartition(sname + ":t", 0));

        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        kafkaconsumer.assign(tps);

        int nPolledMsgs = 0;
        while(nPolledMsgs == 0) {
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                _logger.info("messageoffset is " +rec.offset());
                Assert.assertTrue(rec.offset() == numMsgs - 1);
                nPolledMsgs++;
            }
            if ( nPolledMsgs != 0 ) {
                Assert.assertTrue(nPolledMsgs == 1);
                break;
            }
        }

        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // Ten partitions with 128 messages each, so the callback expects 128 × 10 = 1280 sends; one
    // compaction request for the topic must leave every partition with a single record at offset
    // 127, which holds only if offsets are counted per partition.
    @org.junit.Test
    public void testMultiPartitions() throws IOException, InterruptedException{
        String sname = PREFIX + "testmultipartitions";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts = 10;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 10);
        producer.run();

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        // One consumer is reused for all partitions: each assign call replaces the previous
        // assignment, so each pass of the outer loop reads only partition i, starting from its
        // earliest retained offset because nothing is committed.
        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        for ( int i = 0; i < numParts ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t", i));
            kafkaconsumer.assign(tps);
            int nPolledMsgs = 0;
            while (nPolledMsgs == 0) {
                ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    _logger.info("messageoffset is " + rec.offset());
                    Assert.assertTrue(rec.offset() == numMsgs - 1);
                    nPolledMsgs++;
                }
                if (nPolledMsgs != 0) {
                    Assert.assertTrue(nPolledMsgs == 1);
                    break;
                }
            }
        }

        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // Ignored test: combines testMultiPartitions with the status checks, applied to every entry
    // that infoTopic returns for the ten-partition topic, both before and after compaction.
    @org.junit.Ignore
    @org.junit.Test
    public void testMultiPartitionsWithStats() throws IOException, InterruptedException{
        String sname = PREFIX + "testmultipartitionswithstats";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts = 10;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 10);
        producer.run();

        Marlinserver.LcPartitionStatus tpStatus = null;
        List<TopicFeedInfo> feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        for (TopicFeedInfo tInfo : feedList) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_NOT_STARTED, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() == 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() == 0);
        }

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        for (TopicFeedInfo tInfo : feedList) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_DONE_SUCCESS, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() > 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() > 0);
        }

        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        for ( int i = 0; i < numParts ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t", i));
            kafkaconsumer.assign(tps);
            int nPolledMsgs = 0;
            while (nPolledMsgs == 0) {
                ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    _logger.info("messageoffset is " + rec.offset());
                    Assert.assertTrue(rec.offset() == numMsgs - 1);
                    nPolledMsgs++;
                }
                if (nPolledMsgs != 0) {
                    Assert.assertTrue(nPolledMsgs == 1);
                    break;
                }
            }
        }

        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // Ignored test: two topics with 10 and 5 partitions in one stream, each created, deleted and
    // created again before compaction is enabled, then both compacted under a single 70-second
    // wait.
    @org.junit.Ignore
    @org.junit.Test
    public void testMultipleTopicsWithStats() throws IOException, InterruptedException{
        String sname = PREFIX + "testmultipletopicswithstats";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts1 = 10;
        int numParts2 = 5;

        // After this create-delete-create sequence the topics under test are recreated ones; their
        // status must still read LC_NOT_STARTED with zero times before any compaction is
        // requested.
        madmin.createTopic(sname, "t1", numParts1);
        madmin.createTopic(sname, "t2", numParts2);
        madmin.deleteTopic(sname, "t1");
        madmin.deleteTopic(sname, "t2");
        madmin.createTopic(sname, "t1", numParts1);
        madmin.createTopic(sname, "t2", numParts2);

        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb1 =
                new ProducerMultiTest.CountCallback(numMsgs * numParts1);
        // Each producer has its own callback, sized 128 × 10 = 1280 for t1 and 128 × 5 = 640 for
        // t2.
        ProducerMultiTest.CountCallback cb2 =
                new ProducerMultiTest.CountCallback(numMsgs * numParts2);


        KafkaProducer<byte[], byte[]> kafkaproducer1 = makeKafkaProducer();
        SendMessagesToProducer producer1 = new SendMessagesToProducer(kafkaproducer1, cb1, sname + ":t1", numParts1, numMsgs, 10);
        producer1.run();

        KafkaProducer<byte[], byte[]> kafkaproducer2 = makeKafkaProducer();
        SendMessagesToProducer producer2 = new SendMessagesToProducer(kafkaproducer2, cb2, sname + ":t2", numParts2, numMsgs, 10);
        producer2.run();

        Marlinserver.LcPartitionStatus tpStatus = null;
        List<TopicFeedInfo> feedList1 = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t1");
        for (TopicFeedInfo tInfo : feedList1) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_NOT_STARTED, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() == 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() == 0);
        }
        List<TopicFeedInfo> feedList2 = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t2");
        for (TopicFeedInfo tInfo : feedList2) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_NOT_STARTED, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() == 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() == 0);
        }

        // Both requests are issued back to back and share one wait, so both topics must reach
        // LC_DONE_SUCCESS within the same 70 seconds.
        madmin.compactTopicNow(sname, "t1");
        madmin.compactTopicNow(sname, "t2");
        Thread.sleep(70000);

        feedList1 = ((MarlinAdminImpl)madmin).infoTopic(sname + ":t1");
        feedList2 = ((MarlinAdminImpl)madmin).infoTopic(sname + ":t2");
        for (TopicFeedInfo tInfo : feedList1) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_DONE_SUCCESS, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() > 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() > 0);
        }
        for (TopicFeedInfo tInfo : feedList2) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_DONE_SUCCESS, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() > 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() > 0);
        }
        // Each topic gets its own consumer, reassigned partition by partition; t1 is checked over
        // 10 partitions and t2 over 5, each expecting one record at offset 127.
        KafkaConsumer<byte[], byte[]> kafkaconsumer1 = makeKafkaConsumer();
        for ( int i = 0; i < numParts1 ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t1", i));
            kafkaconsumer1.assign(tps);
            int nPolledMsgs = 0;
            while (nPolledMsgs == 0) {
                ConsumerRecords<byte[], byte[]> records = kafkaconsumer1.poll(100);
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    _logger.info("messageoffset is " + rec.offset());
                    Assert.assertTrue(rec.offset() == numMsgs - 1);
                    nPolledMsgs++;
                }
                if (nPolledMsgs != 0) {
                    Assert.assertTrue(nPolledMsgs == 1);
                    break;
                }
            }
        }
        kafkaconsumer1.close();

        KafkaConsumer<byte[], byte[]> kafkaconsumer2 = makeKafkaConsumer();
        for ( int i = 0; i < numParts2 ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t2", i));
            kafkaconsumer2.assign(tps);
            int nPolledMsgs = 0;
            while (nPolledMsgs == 0) {
                ConsumerRecords<byte[], byte[]> records = kafkaconsumer2.poll(100);
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    _logger.info("messageoffset is " + rec.offset());
                    Assert.assertTrue(rec.offset() == numMsgs - 1);
                    nPolledMsgs++;
                }
                if (nPolledMsgs != 0) {
                    Assert.assertTrue(nPolledMsgs == 1);
                    break;
                }
            }
        }
        kafkaconsumer2.close();
        // Both topics are deleted explicitly before the stream itself is removed.
        madmin.deleteTopic(sname, "t1");
        madmin.deleteTopic(sname, "t2");
        madmin.deleteStream(sname);
    }

    // Ignored test: runs a full produce, compact and check cycle on a topic that was deleted and
    // recreated once, then deletes and recreates it again and repeats the cycle.
    @org.junit.Ignore
    @org.junit.Test
    public void testDeleteAndRecreateTopicsWithStats() throws IOException, InterruptedException{
        String sname = PREFIX + "testdeleteandrecreatetopicswithstats";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts = 10;

        // The topic is created, deleted and created again before any data is written, so the first
        // cycle already works on a recreated topic.
        madmin.createTopic(sname, "t", numParts);
        madmin.deleteTopic(sname, "t");
        madmin.createTopic(sname, "t", numParts);

        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 10);
        producer.run();

        Marlinserver.LcPartitionStatus tpStatus = null;
        List<TopicFeedInfo> feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        for (TopicFeedInfo tInfo : feedList) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_NOT_STARTED, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() == 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() == 0);
        }

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        for (TopicFeedInfo tInfo : feedList) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_DONE_SUCCESS, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() > 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() > 0);
        }

        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        for ( int i = 0; i < numParts ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t", i));
            kafkaconsumer.assign(tps);
            int nPolledMsgs = 0;
            while (nPolledMsgs == 0) {
                ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    _logger.info("messageoffset is " + rec.offset());
                    Assert.assertTrue(rec.offset() == numMsgs - 1);
                    nPolledMsgs++;
                }
                if (nPolledMsgs != 0) {
                    Assert.assertTrue(nPolledMsgs == 1);
                    break;
                }
            }
        }
        kafkaconsumer.close();

        // Second cycle: recreating the topic after a finished compaction must reset its status to
        // LC_NOT_STARTED with zero times, and after compacting the new data each partition must
        // again hold only offset 127, so offsets start over in the recreated topic.
        madmin.deleteTopic(sname, "t");
        madmin.createTopic(sname, "t", numParts);

        // A fresh producer and callback are made for the second round; the callback is again sized
        // 128 × 10 = 1280.
        kafkaproducer = makeKafkaProducer();
        cb = new ProducerMultiTest.CountCallback(numMsgs * numParts);
        producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 10);
        producer.run();

        feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        for (TopicFeedInfo tInfo : feedList) {
            tpStatus = tInfo.logCompactionStatus();

            Assert.assertEquals(Marlinserver.LogCompactionStatus.LC_NOT_STARTED, tpStatus.getLcStatus());
            Assert.assertTrue(tpStatus.getLastLcTimeMs() == 0);
            Assert.assertTrue(tpStatus.getLastLcCompactedTimeMs() == 0);
        }

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        feedList = ((MarlinAdminImpl) madmin).infoTopic(sname + ":t");
        // A new consumer is needed because the first one was closed after the first cycle.
        kafkaconsumer = makeKafkaConsumer();
        for ( int i = 0; i < numParts ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t", i));
            kafkaconsumer.assign(tps);
            int nPolledMsgs = 0;
            while (nPolledMsgs == 0) {
                ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    _logger.info("messageoffset is " + rec.offset());
                    Assert.assertTrue(rec.offset() == numMsgs - 1);
                    nPolledMsgs++;
                }
                if (nPolledMsgs != 0) {
                    Assert.assertTrue(nPolledMsgs == 1);
                    break;
                }
            }
        }
        kafkaconsumer.close();
        madmin.deleteTopic(sname, "t");
        madmin.deleteStream(sname);
    }

    // One partition read with the same loop as testMultiPartitions, but the producer's last
    // argument is 0 instead of 10; the record at offset 127 must still be the only survivor.
    @org.junit.Test
    public void testNullKeys() throws IOException, InterruptedException{
        String sname = PREFIX + "testnullkeys";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts = 1;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 0);
        producer.run();

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        for ( int i = 0; i < numParts ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t", i));
            kafkaconsumer.assign(tps);
            int nPolledMsgs = 0;
            while (nPolledMsgs == 0) {
                ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(100);
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    _logger.info("messageoffset is " + rec.offset());
                    Assert.assertTrue(rec.offset() == numMsgs - 1);
                    nPolledMsgs++;
                }
                if (nPolledMsgs != 0) {
                    Assert.assertTrue(nPolledMsgs == 1);
                    break;
                }
            }
        }

        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // Same production as testNullKeys, but the stream is created with a delete retention of 0 ms;
    // after compaction the partition must return no records at all.
    @org.junit.Test
    public void testNullKeysWithTombstoneDelete() throws IOException, InterruptedException{
        String sname = PREFIX + "testnullkeyswithtombstonedelete";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        // Set on the descriptor before createStream, so the zero retention is part of the stream
        // from creation.
        sdesc.setDeleteRetentionMS(0);
        madmin.createStream(sname, sdesc);
        int numParts = 1;

        madmin.createTopic(sname, "t", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        KafkaProducer<byte[], byte[]> kafkaproducer = makeKafkaProducer();
        SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, sname + ":t", numParts, numMsgs, 0);
        producer.run();

        madmin.compactTopicNow(sname, "t");
        Thread.sleep(70000);

        // With zero delete retention the tombstone is expected to be dropped as well
        KafkaConsumer<byte[], byte[]> kafkaconsumer = makeKafkaConsumer();
        for ( int i = 0; i < numParts ; i++) {
            List<TopicPartition> tps = new ArrayList();
            tps.add(new TopicPartition(sname + ":t", i));
            kafkaconsumer.assign(tps);
            // A single poll with a 30-second timeout replaces the repeating 100 ms loop, because
            // an empty result is the pass condition and waiting for a first record would never
            // end; records are logged before the emptiness check so any leftover offsets show in
            // the log.
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer.poll(30 * 1000);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                _logger.info("messageoffset is " + rec.offset());
            }
            Assert.assertTrue(records.isEmpty());
        }

        kafkaconsumer.close();
        madmin.deleteStream(sname);
    }

    // Checks that compaction does not run again straight away: after one compaction and a second
    // batch, all new messages must still be there 30 seconds later, and after a further 60 seconds
    // the partition must be down to one record again.
    @org.junit.Test
    public void testAvoidFrequentCompaction() throws IOException, InterruptedException{
        String sname = PREFIX + "testAvoidFrequentCompaction";
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(sname, sdesc);
        int numParts = 1;

        madmin.createTopic(sname, "topic0", numParts);
        sdesc.setCompact(true);

        madmin.editStream(sname, sdesc);

        int numMsgs = 128;
        ProducerMultiTest.CountCallback cb1 =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);
        ProducerMultiTest.CountCallback cb2 =
                new ProducerMultiTest.CountCallback(numMsgs * numParts);

        // Both producers and callbacks are set up front, but producer2 runs only after the first
        // compaction has been verified.
        KafkaProducer<byte[], byte[]> kafkaproducer1 = makeKafkaProducer();
        KafkaProducer<byte[], byte[]> kafkaproducer2 = makeKafkaProducer();
        SendMessagesToProducer producer1 = new SendMessagesToProducer(kafkaproducer1, cb1, sname + ":topic0", numParts, numMsgs, 10);
        SendMessagesToProducer producer2 = new SendMessagesToProducer(kafkaproducer2, cb2, sname + ":topic0", numParts, numMsgs, 10);

        _logger.info("Producing "+ numMsgs +" messages.");
        producer1.run();
        // The only compaction request in this test; the second round of compaction is expected to
        // happen without another compactTopicNow call.
        madmin.compactTopicNow(sname, "topic0");
        Thread.sleep(70000);

        List<TopicPartition> tps1 = new ArrayList();
        tps1.add(new TopicPartition(sname + ":topic0", 0));

        KafkaConsumer<byte[], byte[]> kafkaconsumer1 = makeKafkaConsumer();
        kafkaconsumer1.assign(tps1);

        int nPolledMsgs = 0;
        while(nPolledMsgs == 0) {
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer1.poll(100);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                _logger.info("messageoffset is " +rec.offset());
                Assert.assertTrue(rec.offset() == numMsgs - 1);
                nPolledMsgs++;
            }
            if ( nPolledMsgs != 0 ) {
                Assert.assertTrue(nPolledMsgs == 1);
                _logger.info("First round of compaction is successfull.");
                break;
            }
        }

        // The second batch of 128 goes to the same partition and takes offsets 128 through 255,
        // after the record at 127 that survived the first round.
        _logger.info("Producing "+ numMsgs +" messages again.");
        producer2.run();

        // 30 seconds is shorter than the 70-second wait used after compactTopicNow; the check
        // below expects no second compaction within it.
        Thread.sleep(30000);

        List<TopicPartition> tps2 = new ArrayList();
        tps2.add(new TopicPartition(sname + ":topic0", 0));

        // A new consumer with nothing committed starts at the earliest retained offset, 127, so it
        // sees the earlier survivor first.
        KafkaConsumer<byte[], byte[]> kafkaconsumer2 = makeKafkaConsumer();
        kafkaconsumer2.assign(tps2);

        // Shortly after the first compaction all newly produced messages must still be present
        nPolledMsgs = 0;
        // Only the first non-empty batch is counted, and it must hold 129 records: 1 survivor from
        // the first round plus 128 new ones, that is numMsgs + 1.
        while(nPolledMsgs == 0) {
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer2.poll(100);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                nPolledMsgs++;
            }
            if ( nPolledMsgs != 0 ) {
                Assert.assertTrue(nPolledMsgs == numMsgs +1);
                _logger.info("Second round of compaction has not started yet.");
                break;
            }
        }

        // 60 more seconds, 90 in all since the second batch, for the second round of compaction to
        // run.
        Thread.sleep(60000);

        List<TopicPartition> tps3 = new ArrayList();
        tps3.add(new TopicPartition(sname + ":topic0", 0));

        KafkaConsumer<byte[], byte[]> kafkaconsumer3 = makeKafkaConsumer();
        kafkaconsumer3.assign(tps3);

        nPolledMsgs = 0;
        while(nPolledMsgs == 0) {
            ConsumerRecords<byte[], byte[]> records = kafkaconsumer3.poll(100);
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                // The survivor must be the last message of the second batch, at offset 2 × 128 − 1
                // = 255, and the batch must hold just that one record.
                Assert.assertTrue(rec.offset() == 2 * numMsgs -1);
                nPolledMsgs++;
            }
            if ( nPolledMsgs != 0 ) {
                Assert.assertTrue(nPolledMsgs == 1);
                _logger.info("Second round of compaction is successfull.");
                break;
            }
        }

        // All three consumers stay open until here, though each is read only in its own phase of
        // the test.
        kafkaconsumer1.close();
        kafkaconsumer2.close();
        kafkaconsumer3.close();
        madmin.deleteStream(sname);
    }

    // Builds a producer with byte-array serializers for key and value, matching the byte[] types
    // of KafkaProducer, so keys and values are sent as given; no other properties are set here.
    private KafkaProducer<byte[], byte[]> makeKafkaProducer() {
        Properties props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

        KafkaProducer<byte[], byte[]> kafkaproducer = new KafkaProducer<byte[], byte[]>(props);
        return kafkaproducer;
    }

    // Byte-array deserializers match the producer; earliest reset with auto commit off means each
    // new consumer, and each newly assigned partition, starts at the first offset still in the
    // log, which after compaction is the surviving record.
    private KafkaConsumer<byte[], byte[]> makeKafkaConsumer() {
        Properties listenerProps = new Properties();
        listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        listenerProps.put("auto.offset.reset", "earliest");
        listenerProps.put("enable.auto.commit", "false");

        KafkaConsumer<byte[], byte[]> kafkaconsumer = new KafkaConsumer<byte[], byte[]>(listenerProps);
        return kafkaconsumer;
    }
}
