/*
 * Exercises topic administration against a live cluster by creating, editing, deleting and
 * counting topics through the Admin interface. Results are checked by reading descriptors back, or
 * by casting to MarlinAdminImpl to read raw topic metadata entries and feed lists. The class-level
 * setup builds the shared stream once, deleting any leftover copy first, and the teardown removes
 * it, so every test adds its own uniquely named topics to that one stream. The two bulk tests
 * instead create topics by producing records through a Kafka producer, then compare countTopics
 * with the number sent.
 */
package com.galvitor.streams.tests.admin;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.TimestampType;
import com.galvitor.streams.TopicDescriptor;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;
import com.galvitor.streams.impl.admin.TopicFeedInfo;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grouped under the ClusterTest JUnit category, so suites can include or exclude it by that
 * category.
 */
@Category(ClusterTest.class)
public class TopicTest extends BaseTest {
    private final static Logger _logger = LoggerFactory.getLogger(TopicTest.class);
    /**
     * Evaluates to "/jtest-TopicTest"; full topic names append ":" and the topic name, e.g.
     * "/jtest-TopicTest:testCreate".
     */
    private static final String STREAM = "/jtest-" + TopicTest.class.getSimpleName();
    /**
     * Created once in setupTest and reused by every test; the casts to MarlinAdminImpl rely on
     * Streams.newAdmin returning that implementation.
     */
    private static Admin madmin;

    @BeforeClass
    public static void setupTest() throws  Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);
        // Clears a stream left by an earlier run; the failure when none exists is swallowed so the
        // create below starts from an empty stream.
        try {
            madmin.deleteStream(STREAM);
        } catch (Exception ex) {
            // ignore
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(STREAM, sdesc);
    }

    @AfterClass
    public static void cleanupTest() throws  Exception {
        // Removing the stream also discards every topic the tests added to it, including ones they
        // never delete themselves.
        madmin.deleteStream(STREAM);
    }

    @Test
    public void testCreate() throws IOException {
        String topicName = "testCreate";
        // getTopicMetaEntry takes the combined "stream:topic" form, while the Admin methods take
        // stream and short name separately.
        String topicFullName = STREAM + ":" + topicName;
        _logger.info("Verify topic create");
        // The count argument sets the number of partitions, which the metadata entry exposes as
        // its feed id list, so 4 here must give 4 feed ids.
        madmin.createTopic(STREAM, topicName, 4);
        MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;
        Marlinserver.MarlinTopicMetaEntry mentry = iadmin.getTopicMetaEntry(topicFullName);
        Assert.assertTrue(mentry.getFeedIdsList().size() == 4);
        Assert.assertTrue(!mentry.getIsDeleted());

        // creating an already existing topic fails
        _logger.info("Test topic create with same name");
        Exception ex = null;
        try {
            // A second create under the same name must throw; the catch records the exception so
            // the assertion, not the exception, decides the outcome.
            madmin.createTopic(STREAM, topicName);
        } catch (Exception _ex) {
            ex = _ex;
        }
        Assert.assertTrue(ex != null);

        // a dot character in the topic name is accepted
        ex = null;
        try {
            // Success is signalled by ex staying null; this topic is never deleted and remains in
            // the shared stream until teardown.
            madmin.createTopic(STREAM, "test.DotTopic");
        } catch (Exception _ex) {
            ex = _ex;
        }
        Assert.assertTrue(ex == null);
    }

    @Test
    public void testCreateDesc() throws IOException {
        String topicName = "testCreateDesc";
        _logger.info("Verify topic create with descriptor");
        TopicDescriptor desc = Streams.newTopicDescriptor();
        desc.setPartitions(3);
        // Both fields are set so the read-back below checks that partitions and timestamp type
        // each round-trip.
        desc.setTimestampType(TimestampType.LOG_APPEND_TIME);
        madmin.createTopic(STREAM, topicName, desc);
        TopicDescriptor retrievedDesc = madmin.getTopicDescriptor(STREAM, topicName);
        Assert.assertTrue(retrievedDesc.getPartitions() == 3);
        Assert.assertTrue(retrievedDesc.getTimestampType().equals(TimestampType.LOG_APPEND_TIME));
    }

    @Test
    public void testEdit() throws IOException {
        String topicName = "testEdit";
        String topicFullName = STREAM + ":" + topicName;
        madmin.createTopic(STREAM, topicName, 4);
        _logger.info("Verify topic edit");
        // Growing from 4 to 8 feeds must succeed; the later attempt to shrink to 6 is expected to
        // throw, so the count may only increase.
        madmin.editTopic(STREAM, topicName, 8);
        MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;
        Marlinserver.MarlinTopicMetaEntry mentry = iadmin.getTopicMetaEntry(topicFullName);
        Assert.assertTrue(mentry.getFeedIdsList().size() == 8);
        Assert.assertTrue(!mentry.getIsDeleted());
        _logger.info("Test topic edit with reduced feeds");
        Exception ex = null;
        try {
            madmin.editTopic(STREAM, topicName, 6);
        } catch (Exception _ex) {
            ex = _ex;
        }
        Assert.assertTrue(ex != null);
    }

    @Test
    public void testEditDesc() throws IOException {
        String topicName = "testEditDesc";
        _logger.info("Verify topic edit with descriptor");
        // Created without a count; only the values after the descriptor edit are checked, not the
        // starting partition count.
        madmin.createTopic(STREAM, topicName);
        TopicDescriptor desc = Streams.newTopicDescriptor();
        desc.setPartitions(3);
        desc.setTimestampType(TimestampType.LOG_APPEND_TIME);
        madmin.editTopic(STREAM, topicName, desc);
        TopicDescriptor retrievedDesc = madmin.getTopicDescriptor(STREAM, topicName);
        Assert.assertTrue(retrievedDesc.getPartitions() == 3);
        Assert.assertTrue(retrievedDesc.getTimestampType().equals(TimestampType.LOG_APPEND_TIME));
    }


    @Test
    public void testDelete() throws IOException {
        String topicName = "testDelete";
        String topicFullName = STREAM + ":" + topicName;
        MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;

        madmin.createTopic(STREAM, topicName, 4);
        Marlinserver.MarlinTopicMetaEntry mentry = iadmin.getTopicMetaEntry(topicFullName);
        // topicUniq tells incarnations of the same name apart; a live topic is expected to carry a
        // value of at least 1.
        int uniq = mentry.getTopicUniq();
        Assert.assertTrue(uniq >= 1);

        _logger.info("Verify topic delete");
        madmin.deleteTopic(STREAM, topicName);
        // The test expects the entry to stay readable after deletion, marked through isDeleted
        // instead of disappearing.
        mentry = iadmin.getTopicMetaEntry(topicFullName);
        Assert.assertTrue(mentry.getIsDeleted());

        _logger.info("Test topic delete on deleted topic");
        Exception ex = null;
        try {
            // Deleting a topic that is already marked deleted must throw.
            madmin.deleteTopic(STREAM, topicName);
        } catch (Exception _ex) {
            ex = _ex;
        }
        Assert.assertTrue(ex != null);

        // recreate the deleted topic. Should succeed, and come up with a new topicUniq
        _logger.info("Verify topic recreate");
        // Recreating with 1 feed must yield a live entry whose topicUniq exceeds the old one, e.g.
        // old 5 gives something above 5.
        madmin.createTopic(STREAM, topicName, 1);
        mentry = iadmin.getTopicMetaEntry(topicFullName);
        Assert.assertTrue(!mentry.getIsDeleted());
        Assert.assertTrue(mentry.getFeedIdsList().size() == 1);
        Assert.assertTrue(mentry.getTopicUniq() > uniq);
    }


    @Test
    public void testAutoOptions() throws IOException {
        String topicName = "testAutoOptions";
        String topicFullName = STREAM + ":" + topicName;
        _logger.info("Test #feeds is picked up from the default value on stream");
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        // This default stays on the shared stream for the rest of the class run; it is never
        // reset.
        sdesc.setDefaultPartitions(3);
        madmin.editStream(STREAM, sdesc);
        // No count is passed, so the 3 feed ids asserted below must come from the stream default
        // just set.
        madmin.createTopic(STREAM, topicName);

        MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;
        Marlinserver.MarlinTopicMetaEntry mentry = iadmin.getTopicMetaEntry(topicFullName);
        Assert.assertTrue(!mentry.getIsDeleted());
        Assert.assertTrue(mentry.getFeedIdsList().size() == 3);
   }

   @Test
    public void testError() throws IOException {
        // bad topicname
       _logger.info("Test create with bad topic name");
        // Each case below resets ex and expects a throw: empty topic name, empty stream name,
        // missing stream, and edit, delete or metadata lookup of a missing topic.
        Exception ex = null;
        try {
            madmin.createTopic(STREAM, "");
        } catch (Exception _ex) {
            ex = _ex;
        }
       Assert.assertTrue(ex != null);

       // bad streamname
       _logger.info("Test create with bad stream name");
       ex = null;
       try {
           madmin.createTopic("", "xyz");
       } catch (Exception _ex) {
           ex = _ex;
       }
       Assert.assertTrue(ex != null);

        // create on non-existent stream
       _logger.info("Test create with non-existent stream");
       ex = null;
       try {
           madmin.createTopic("/non-existent", "xyz");
       } catch (Exception _ex) {
           ex = _ex;
       }
       Assert.assertTrue(ex != null);

        // edit of non-existent topic
       _logger.info("Test edit with non-existent topic");
       ex = null;
       try {
           madmin.editTopic(STREAM, "non-existent", 4);
       } catch (Exception _ex) {
           ex = _ex;
       }
       Assert.assertTrue(ex != null);

        // delete non-existent topic
       _logger.info("Test delete with non-existent topic");
       ex = null;
       try {
           madmin.deleteTopic(STREAM, "non-existent");
       } catch (Exception _ex) {
           ex = _ex;
       }
       Assert.assertTrue(ex != null);

        //getTopicMetaEntry on a non-existent topic
       _logger.info("Test getTopicMetaEntry on non-existent topic");
       ex = null;
       try {
           MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;
           // The lookup must throw for a topic never created rather than return an entry.
           Marlinserver.MarlinTopicMetaEntry mentry = iadmin.getTopicMetaEntry(STREAM + ":non-existent");
       } catch (Exception _ex) {
           ex = _ex;
       }
       Assert.assertTrue(ex != null);
    }


    @Test
    public void testTestCount() throws IOException {
        // Evaluates to "/jtest-TopicTest2", a separate stream so counts are not disturbed by
        // topics other tests add to the shared one.
        String streamName = STREAM + "2";
        String sampleTopic = "testCount5";
        String sampleFullTopic = streamName + ":" + sampleTopic;
        try {
            // Removes a stream left by an earlier run so the create below succeeds.
            madmin.deleteStream(streamName);
        } catch (Exception _ex) {
            // ignore
        }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        madmin.createStream(streamName, sdesc);

        // test on an empty stream.
        _logger.info("test on empty stream");
        // A fresh stream must report 0 topics and an empty listing map.
        int count = madmin.countTopics(streamName);
        Assert.assertTrue(count == 0);
        MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;
        Map<String, List<TopicFeedInfo>> map = iadmin.listTopicsForStream(streamName);
        Assert.assertTrue(map.size() == 0);

        Exception ex = null;
        try {
            // With no topics present, this lookup by short name must throw; later lookups use the
            // full name.
            List<TopicFeedInfo> flist = iadmin.infoTopic(sampleTopic);
        } catch (Exception _ex) {
            ex = _ex;
        }
        Assert.assertTrue(ex != null);

        _logger.info("Create 10 topics & test count");
        // Creates testCount0 through testCount9; infoTopic on testCount5 then returns one
        // TopicFeedInfo.
        for (int i = 0; i < 10; i++) {
            String tname = "testCount" + i;
            madmin.createTopic(streamName, tname);
        }
        count = madmin.countTopics(streamName);
        Assert.assertTrue(count == 10);
        map = iadmin.listTopicsForStream(streamName);
        Assert.assertTrue(map.size() == 10);
        Assert.assertTrue(map.containsKey(sampleTopic));
        List<TopicFeedInfo> flist = iadmin.infoTopic(sampleFullTopic);
        Assert.assertTrue(flist.size() == 1);

        // delete half the topics & check count
        _logger.info("delete 5 topics & test count");
        // Deletes testCount0 through testCount4, leaving testCount5 to testCount9, so count and
        // map size are 5, testCount5 survives and testCount4 is gone.
        for (int i = 0; i < 5; i++) {
            String tname = "testCount" + i;
            madmin.deleteTopic(streamName, tname);
        }
        count = madmin.countTopics(streamName);
        _logger.info("count after deletes : " + count);
        Assert.assertTrue(count == 5);
        map = iadmin.listTopicsForStream(streamName);
        Assert.assertTrue(map.size() == 5);
        Assert.assertTrue(map.containsKey(sampleTopic));
        Assert.assertTrue(!map.containsKey("testCount4"));

        flist = iadmin.infoTopic(sampleFullTopic);
        Assert.assertTrue(flist.size() == 1);

        ex = null;
        try {
            // Looking up a deleted topic by full name must throw.
            flist = iadmin.infoTopic(streamName + ":testCount4");
        } catch (Exception _ex) {
            ex = _ex;
        }
        Assert.assertTrue(ex != null);

        // recreate a couple of topics
        _logger.info("recreate 2 topics & test count");
        // Recreating testCount0 and testCount1 gives 5 + 2 = 7, showing deleted names can be
        // reused and only live topics are counted.
        for (int i = 0; i < 2; i++) {
            String tname = "testCount" + i;
            madmin.createTopic(streamName, tname);
        }
        count = madmin.countTopics(streamName);
        Assert.assertTrue(count == 7);
        map = iadmin.listTopicsForStream(streamName);
        Assert.assertTrue(map.size() ==7);

        // Reached only when every assertion passed; otherwise the delete at the start of the next
        // run clears the leftover stream.
        madmin.deleteStream(streamName);
    }

    @Test
    public void testFiveThousandTopics() throws IOException {
        String sname = "/jtest-fivethousand";
        int numTopics = 5000;
        // Any leftover stream is removed so the count starts from zero topics.
        try {
            madmin.deleteStream(sname);
        } catch (Exception ex) {
            // ignore
        }
        madmin.createStream(sname, Streams.newStreamDescriptor());

        Properties props = new Properties();
        // Key and value are byte arrays; records carry no key and a 200-byte zero-filled value.
        props.put("bootstrap.servers", "127.0.0.1:7222");
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props);
        byte[] value = new byte[200];
        // Each record targets its own topic named by index, "/jtest-fivethousand:0" to ":4999",
        // and the final count relies on producing to create each one; progress prints at 0, 1000,
        // 2000, 3000 and 4000.
        for (int i = 0; i < numTopics; i++) {
            String topicFullName = sname + ":" + i;
            ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topicFullName, value);
            producer.send(record);
            if (i % 1000 == 0) {
                System.out.println("sending " + i);
            }
        }
        // send is asynchronous, so flush waits for every buffered record to complete before the
        // count is read; close then releases the producer.
        producer.flush();
        producer.close();

        int count = madmin.countTopics(sname);
        // Exactly one topic per index is expected, 5000 in all.
        Assert.assertTrue(count == numTopics);
        madmin.deleteStream(sname);
    }


    /**
     * Skipped by JUnit; same flow as the five-thousand test with 1,000,000 topics and a progress
     * line every 10000 (100 lines), but the stream is not deleted first.
     */
    @Ignore("This test takes very, very long")
    @Test
    public void testMillionTopics() throws IOException {
        String sname = "/jtest-million";
        madmin.createStream(sname, Streams.newStreamDescriptor());

        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:7222");
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props);
        byte[] value = new byte[200];
        int numTopics = 1000000;
        for (int i = 0; i < numTopics; i++) {
            String topicFullName = sname + ":" + i;
            ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topicFullName, value);
            producer.send(record);
            if (i % 10000 == 0) {
                System.out.println("sending " + i);
            }
        }
        producer.flush();
        producer.close();

        int count = madmin.countTopics(sname);
        Assert.assertTrue(count == numTopics);
        madmin.deleteStream(sname);
    }

}
