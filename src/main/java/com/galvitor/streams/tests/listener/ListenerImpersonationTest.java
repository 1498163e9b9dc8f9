/*
 * Checks that records written to a stream by the process's own user cannot be read back by a
 * consumer running as another remote user, with and without a consumer group. Each consumer test
 * recreates a separate impersonation stream and sends two records to partition 1 of its topic
 * through testSend. It then opens a consumer inside UserGroupInformation.doAs and asserts that a
 * single one-second poll returns no records. testSend checks each send through TestCallback, whose
 * verify blocks on a monitor until the producer's completion callback has fired.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ListenerImpersonationTest extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(ListenerImpersonationTest.class);
    private static final String STREAM = "/jtest-" + ListenerImpersonationTest.class.getSimpleName();
    /**
     * Kept apart from STREAM, which the per-test setup and teardown create and delete; this stream
     * is deleted and recreated inside each consumer test instead.
     */
    private static final String IMPERSONATION_STREAM = "/tmp/jtest-ListenerImpersonation";
    private static final String TOPIC = "testtopic";
    private static Admin madmin;
    private static Admin impersonationMadmin;
    /**
     * Shared by testSend and the doAs consumer action; each replaces it with a fresh Properties
     * before building its client, so no settings carry over between them.
     */
    private static Properties props;

    public static int msgValueLength = 200;
    /**
     * The payload is msgValueLength zero bytes, since the array is only allocated here and never
     * filled.
     */
    public static final byte[] value = new byte[msgValueLength];
    public static final byte[] key = "abc".getBytes();
    /**
     * Default partition count for both streams; the single record in testSend targets partition 1,
     * which lies within this range.
     */
    public static int numPartitions = 10;

    /**
     * Deletes any STREAM left from an earlier run, ignoring the failure raised when it does not
     * exist, so that setupTable can create it fresh.
     */
    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);
        try {
            madmin.deleteStream(STREAM);
        } catch (Exception e) {}
    }
    /**
     * Runs before each test and is paired with cleanupTest after it, so every test starts with an
     * empty STREAM of numPartitions partitions whose topics are created on first use.
     */
    @Before
    public void setupTable() throws Exception {
        // create stream
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(numPartitions);
        sdesc.setAutoCreateTopics(true);
        madmin.createStream(STREAM, sdesc);
    }

    @After
    public void cleanupTest() throws Exception {
        madmin.deleteStream(STREAM);
    }

    /**
     * Builds an identity from the name alone, with no credentials; actions run under it through
     * doAs see that user name.
     */
    private static UserGroupInformation createUser(String user) throws IOException {
        return UserGroupInformation.createRemoteUser(user);
    }

    /**
     * Sends one record to partition 1 of the impersonation topic and asserts, through the
     * callback, whether the send succeeded.
     */
    private void testSend(boolean successIsExpected) throws IOException {

        // The getters on this default protobuf instance supply the property names used as keys for
        // the producer options below.
        Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
        props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put(cdef.getParallelFlushersPerPartition(), true);
        props.put(cdef.getMetadataMaxAge(), 100);
        props.put(cdef.getBufferTime(), 500);

        KafkaProducer producer = new KafkaProducer(props);

        ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(IMPERSONATION_STREAM + ":" + TOPIC, 1, key, value);

        // Expects partition 1, matching the record, and no exception; verify returns false if
        // either differs.
        TestCallback callback = new TestCallback(1, false);
        Future<RecordMetadata> future = producer.send(record, callback);
        // A failed send surfaces here as an exception that is only logged; the pass or fail
        // decision comes from the exception the callback recorded.
        try {
            future.get();
        } catch (Exception e) {
            _logger.error(e.getMessage());
        }

        try {
            if (successIsExpected) {
                Assert.assertTrue(callback.verify());
            } else {
                Assert.assertFalse(callback.verify());
            }
        } finally {
            producer.close();

            producer.flush();
            producer.close();
        }


    }

    /**
     * Recreates the impersonation stream, writes two records as the current user, then reads as
     * m7user1 and expects nothing; isPartOfGroup decides whether the consumer carries a group.id.
     */
    private void testConsumerImpersonation(final boolean isPartOfGroup) throws Exception {
        String user = "m7user1";
        UserGroupInformation ugi = createUser(user);

        Configuration conf = new Configuration();
        impersonationMadmin = Streams.newAdmin(conf);
        // Removes the stream from a previous run; the error raised when it is absent is ignored.
        try {
            impersonationMadmin.deleteStream(IMPERSONATION_STREAM);
        } catch (Exception e) {}
        // create stream
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(numPartitions);
        impersonationMadmin.createStream(IMPERSONATION_STREAM, sdesc);
        // push messages to impersonation_stream
        int numOfIterations = 2;
        // Each call sends one record and asserts it succeeded, so the topic holds two records
        // before the read.
        for (int i = 0; i < numOfIterations; i++) {
            testSend(true);
        }

        try {
            // The consumer is built inside the action so that it is created and used as the
            // impersonated user.
            ugi.doAs(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {
                    props = new Properties();
                    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
                    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
                    props.put("fetch.min.bytes", "1");
                    // earliest makes a consumer without committed offsets start from the first
                    // record, so both written records would come back if reading were allowed.
                    props.put("auto.offset.reset", "earliest");
                    if (isPartOfGroup)
                        props.put("group.id", "4004");
                    int msgCount = 0;
                    List<String> topics = new ArrayList<String>();
                    KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props);

                    String topic = IMPERSONATION_STREAM + ":" + TOPIC;
                    topics.add(topic);

                    boolean exception = false;
                    try {
                        consumer.subscribe(topics);
                        _logger.debug("subscribed to topic" + topic);
                        // A single poll of up to 1000 ms; msgCount below is taken from this one
                        // batch only.
                        ConsumerRecords<String, String> consumerRecords = consumer.poll(1000);
                        Iterator<ConsumerRecord<String, String>> iterator = consumerRecords.iterator();
                        while (iterator.hasNext()) {
                            ConsumerRecord record = iterator.next();
                        }

                        msgCount = consumerRecords.count();

                        consumer.close();
                    } catch (Exception ie) {
                        // A failure while subscribing or polling is printed and leaves msgCount at
                        // 0, so a refused read still meets the assertion below.
                        exception = true;
                        ie.printStackTrace();

                    } finally {
                        if (consumer != null)
                            consumer.close();
                    }
                    _logger.info("Total messages consumed: " + msgCount);
                    // the impersonated user cannot read the topic, so no messages are consumed
                    Assert.assertEquals(0L, msgCount);
                    return null;
                }
            } );
        } catch (Exception e) {
            // Exceptions escaping doAs are logged rather than rethrown.
            _logger.error(e.getMessage());
        }
    }

    /**
     * Runs the impersonated read with a group.id; the catch rethrows the exception unchanged.
     */
    @Test
    public void testConsumerWithGroup() throws Exception {
        try {
            testConsumerImpersonation(true);
        } catch (Exception e) {
            throw e;
        }
    }

    @Test
    public void testConsumerWithoutGroup() throws Exception {
        try {
            testConsumerImpersonation(false);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Records the producer's completion result, lets verify block until it arrives, then checks it
     * against the expected outcome.
     */
    private static final class TestCallback implements Callback {
        /**
         * True when the send is expected to fail with an exception.
         */
        private boolean error;
        private int expectedFeedID;
        private Exception exceptionReceived;
        private RecordMetadata metadataReceived;
        /**
         * Guarded by this object's monitor; set once onCompletion has stored the result.
         */
        private boolean callbackCompleted;
        private boolean checkfeedID;

        /**
         * Disables the partition check, so only the presence or absence of an exception is
         * verified.
         */
        public TestCallback(boolean errors) {
            checkfeedID = false;
            this.error = errors;
            this.callbackCompleted = false;
        }

        public TestCallback(int feedid, boolean errors) {
            this.checkfeedID = true;
            this.expectedFeedID = feedid;
            this.error = errors;
            this.callbackCompleted = false;
        }

        public void onCompletion(RecordMetadata metadata, Exception exception) {
            // The result is stored before the flag is set under the monitor, so a verify that sees
            // the flag also sees these values.
            this.exceptionReceived = exception;
            this.metadataReceived = metadata;

            synchronized (this) {
                callbackCompleted = true;
                try {
                    // Wakes a verify already blocked in wait; a verify that arrives later sees the
                    // flag and does not wait at all.
                    this.notifyAll();
                } catch (Exception e) {
                    _logger.error(e.getMessage());
                }
            }

        }

        public boolean verify() {
            // wait for callback
            synchronized (this) {
                // Waits only when the callback has not yet fired; an interrupt is logged and the
                // check proceeds with whatever has been recorded.
                if (!callbackCompleted) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                        _logger.error(e.getMessage());
                    }
                }
            }

            boolean verified = true;

            // Example: with error false and an exception received, verified becomes false; with
            // error true and none received, it also becomes false.
            if (error && exceptionReceived == null) {
                _logger.error("Did not get exception when expected");
                verified = false;
            } else if (!error && exceptionReceived != null) {
                _logger.error("Received exception " + exceptionReceived + " but expected none");
                verified = false;
            }

            // Checked only when metadata arrived: expected 1 and received partition 3 makes
            // verified false, while null metadata skips the check.
            if (checkfeedID && metadataReceived != null && expectedFeedID != metadataReceived.partition()) {
                _logger.error("Received partition " + metadataReceived.partition() + " but expected " + expectedFeedID);
                verified = false;
            }

            return verified;
        }
    }
}
