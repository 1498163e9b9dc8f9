/*
 * Runs cluster tests that drive a Kafka-API producer against streams addressed as
 * "stream-path:topic". Between sends, the tests create, edit and delete streams and topics through
 * Admin, then check how each send succeeds or fails. Every outcome is judged by a TestCallback:
 * the producer calls onCompletion, and verify blocks until then and compares the error and
 * partition seen against what the test built it with. setupTest clears every stream the tests use
 * and fills the shared props, whose 1000 ms metadata age is why the tests sleep 2100 ms to let the
 * producer notice topic changes. cleanupTest deletes the streams afterwards, and each test works
 * on its own stream.
 */
package com.galvitor.streams.tests.producer;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ProducerErrorTest extends BaseTest {
    private static final Logger _logger = LoggerFactory
            .getLogger(ProducerErrorTest.class);
    /**
     * Every stream path starts with "/jtest-" plus the class's simple name, giving
     * "/jtest-ProducerErrorTest". The constants below append a distinct suffix per test, for
     * example "/jtest-ProducerErrorTest-key" for testSendWithKey, so no two tests touch the same
     * stream.
     */
    private static final String STREAM = "/jtest-" + ProducerErrorTest.class.getSimpleName();
    private static final String STREAMFUTURES = STREAM + "-futures";
    private static final String STREAMKEY = STREAM + "-key";
    private static final String STREAMAUTO = STREAM + "-auto";
    private static final String STREAMNA = STREAM + "-noauto";
    private static final String STREAMMETA = STREAM + "-meta";
    private static final String STREAMENOENT = STREAM + "-enoent";
    private static final String STREAMENOENTAUTO = STREAM + "-enoent-auto";
    private static final String STREAMDELETE = STREAM + "-deletestream";
    private static final String TOPIC = "testtopic";
    private static KafkaProducer producer;
    /**
     * Shared producer configuration for most tests; it is only filled in setupTest, so those tests
     * rely on that method having run first.
     */
    private static Properties props;
    public static int msgValueLength = 200;
    /**
     * Sized from msgValueLength when the class loads, so changing msgValueLength later does not
     * resize it; final fixes only the reference, not the array contents.
     */
    public final static byte[] value = new byte[msgValueLength];
    /**
     * Reused across tests; testSendWithKey relies on repeated sends with this same key landing on
     * one partition.
     */
    public final static byte[] key = "abc".getBytes();

    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        // The stream-specific property names are not literals but are read from the getters of
        // this defaults instance, so props is keyed by whatever names that instance reports.
        Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
        props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put(cdef.getParallelFlushersPerPartition(), false);
        // With a 1000 ms metadata age, a 2100 ms sleep spans more than two refresh intervals,
        // which lets the tests observe topic creation, edits and deletion made after the producer
        // started.
        props.put(cdef.getMetadataMaxAge(), 1000); // 1 sec
        props.put(cdef.getBufferTime(), 500); // millisecond
        // Each delete has its own empty catch, so a stream that does not exist does not stop the
        // remaining deletes.
        try {
            madmin.deleteStream(STREAMFUTURES);
        } catch (Exception e) {
        }
        try {
            madmin.deleteStream(STREAMKEY);
        } catch (Exception e) {
        }
        try {
            madmin.deleteStream(STREAMAUTO);
        } catch (Exception e) {
        }
        try {
            madmin.deleteStream(STREAMNA);
        } catch (Exception e) {
        }
        try {
            madmin.deleteStream(STREAMMETA);
        } catch (Exception e) {
        }
        try {
            madmin.deleteStream(STREAMENOENT);
        } catch (Exception e) {
        }
        try {
            madmin.deleteStream(STREAMENOENTAUTO);
        } catch (Exception e) {
        }
        try {
            madmin.deleteStream(STREAMDELETE);
        } catch (Exception e) {
        }
        madmin.close();        
    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        // All deletes share one try block, so the first exception ends the sequence and the
        // streams after it stay until a later setupTest clears them.
        try {
           madmin.deleteStream(STREAMFUTURES);
           madmin.deleteStream(STREAMKEY);
           madmin.deleteStream(STREAMAUTO);
           madmin.deleteStream(STREAMNA);
           madmin.deleteStream(STREAMMETA);
           madmin.deleteStream(STREAMENOENT);
           madmin.deleteStream(STREAMENOENTAUTO);
           madmin.deleteStream(STREAMDELETE);
        } catch (Exception e) {
        }
        madmin.close();
    }

    @Test
    public void testStreamDelete() throws IOException {
	Future<RecordMetadata> future;
	TestCallback callback;
	Admin madmin;
	StreamDescriptor sdesc = Streams.newStreamDescriptor();
	sdesc.setDefaultPartitions(1);
	// One partition and no auto-creation make the first send, to a topic that does not exist yet,
	// fail.
	sdesc.setAutoCreateTopics(false);
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);
	madmin.createStream(STREAMDELETE, sdesc);
	madmin.close();

	// send to non-existant topic - this results in topic entry with NULL cursor in streams cache.
	KafkaProducer producer = new KafkaProducer(props);
	ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMDELETE + ":" + TOPIC, 0, key, value);
	// Expects failure with partition -1. Because verify compares -1 with the partition of the
	// metadata handed to onCompletion, the failing send must still report metadata whose partition
	// is -1.
	callback = new TestCallback(-1, true);
        future = producer.send(record, callback);
        try {
            // get throws when the send failed; the exception is only printed because the pass or
            // fail decision is made by the callback's verify.
            future.get();
	} catch (Exception e) {
 		System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // Now create the topic - this will update streams cache
	madmin = Streams.newAdmin(conf);
	madmin.createTopic(STREAMDELETE, TOPIC, 1);
	madmin.close();

	// The send should succeed - this will open the cursor in streams cache
	try { Thread.sleep(2100); } catch (Exception e) { System.out.println(e); }
	record = new ProducerRecord(STREAMDELETE + ":" + TOPIC, 0, key, value);
	// Partition 0 is the topic's only partition, so success must report partition 0.
	callback = new TestCallback(0, false);
        future = producer.send(record, callback);
        try {
	    future.get();
    	} catch (Exception e) {
 		System.out.println(e);
        }
    	Assert.assertTrue(callback.verify());

        // Delete stream - this will close the cursor in streams cache
	madmin = Streams.newAdmin(conf);
	madmin.deleteStream(STREAMDELETE);
	madmin.close();
        record = new ProducerRecord(STREAMDELETE + ":" + TOPIC, 0, key, value);
        // After the stream is deleted, only an error is required; this constructor turns the
        // partition check off.
        callback = new TestCallback(true);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
 		System.out.println("Failed as stream deleted " + e);
	}
	Assert.assertTrue(callback.verify());

	// Create the same stream again. Produce to same topic. This should caused the
	// topic cursor to be updated in streams cache (note it was closed earlier when
	// the stream was deleted).
	sdesc = Streams.newStreamDescriptor();
	sdesc.setDefaultPartitions(1);
	// Unlike the first creation, auto-creation is on, so the topic comes back through a send
	// rather than a createTopic call.
	sdesc.setAutoCreateTopics(true);
	madmin = Streams.newAdmin(conf);
	madmin.createStream(STREAMDELETE, sdesc);
	madmin.close();
	record = new ProducerRecord(STREAMDELETE + ":" + TOPIC, 0, key, value);
        // This callback is never verified; the outcome of this send only shows in printed output,
        // and the assertion waits for the send after the pause.
        callback = new TestCallback(false);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
 		System.out.println("Failed on new stream " + e);
        }
	// Try again after the metadata refresh interval; the send succeeds only if
	// the stream cache was correctly updated
	try { Thread.sleep(2100); } catch (Exception e) { System.out.println(e); }
	record = new ProducerRecord(STREAMDELETE + ":" + TOPIC, 0, key, value);
	callback = new TestCallback(0, false);
        future = producer.send(record, callback);
        try {
	    future.get();
    	} catch (Exception e) {
 		System.out.println(e);
        }
    	Assert.assertTrue(callback.verify());
    	producer.close();
    }

    @Test
    public void testFuturesAndInvalidTopicNames() throws Exception {
        // Declared outside the try so the finally block can close whatever producer was created,
        // even when setup or a send throws.
        KafkaProducer producer = null;
        try {
            StreamDescriptor sdesc = Streams.newStreamDescriptor();
            sdesc.setDefaultPartitions(1);
            sdesc.setAutoCreateTopics(true);
            Configuration conf = new Configuration();
            Admin madmin = Streams.newAdmin(conf);
            madmin.createStream(STREAMFUTURES, sdesc);
            madmin.close();
            producer = new KafkaProducer(props);

            // All sends are queued before any result is awaited, and get runs only after flush. A
            // failed send makes get throw, and the outer catch prints and rethrows it to fail the
            // test.
            Future[] futures = new Future[2];
            for (int i = 0; i < futures.length; i++) {
                String key = "key-value" + i;
                String msg = "msg-value" + i;
                ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMFUTURES + ":" + TOPIC, key.getBytes(), msg.getBytes());
                futures[i] = producer.send(record);
            }
            producer.flush();
            for (Future<RecordMetadata> future: futures) {
                future.get();
            }
            // A second batch of 5000 records checks that a large number of outstanding futures all
            // complete after one flush.
            futures = new Future[5000];
            for (int i = 0; i < futures.length; i++) {
                String key = "key-value" + i;
                String msg = "msg-value" + i;
                ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMFUTURES + ":" + TOPIC, key.getBytes(), msg.getBytes());
                futures[i] = producer.send(record);
            }
            producer.flush();
            for (Future<RecordMetadata> future: futures) {
                future.get();
            }

            /* 
             * Create two topic name formats where we store /mapr/<cluster name>/..., and 
             * also just <STREAMFUTURES> which is the shorthand currently used. Send msgs
             * and ensure offsets are continous.
             */
            String clusterName = null;
            try {
                // The cluster name is the name of the first entry in a top-level directory
                // listing. An empty listing makes the index throw, which is printed and rethrown.
                MapRFileSystem fs = new MapRFileSystem();
                fs.initialize(new URI("maprfs:///"), conf);
                FileStatus[] contents = fs.listStatus(new Path("/mapr"));
                // expect that the first entry is the cluster
                clusterName = contents[0].getPath().getName();
            }  catch (Exception e) {
                System.out.println("Exception " + e + " occurred");
                throw e;
            }

            // Both names point at the topic "fullpath" of the same stream; the first adds the
            // cluster-name prefix, the second is the short stream path.
            String fulltopicpath = "/mapr/" + clusterName + STREAMFUTURES + ":fullpath";
            String nonfullpath = STREAMFUTURES + ":fullpath";
            futures = new Future[10000];
            // Each iteration sends one record under each name. Iteration i fills futures[2*i] with
            // the prefixed name and futures[2*i+1] with the short one, so 5000 iterations fill all
            // 10000 slots in alternating order.
            for (int i = 0; i < futures.length/2; i++) {
                String key = "key-value" + i;
                String msg = "msg-value" + i;
                ProducerRecord<byte[], byte[]> record = new ProducerRecord(fulltopicpath, key.getBytes(), msg.getBytes());
                futures[2*i] = producer.send(record);
                record = new ProducerRecord(nonfullpath, key.getBytes(), msg.getBytes());
                futures[2*i+1] = producer.send(record);
            }
            producer.flush();
            long prevoffset = -1;
            for (Future<RecordMetadata> future: futures) {
                // Offsets must rise strictly across the alternating futures, starting above -1;
                // for example 0, 1, 2, 3 passes, while a repeated offset fails. This is a Java
                // assert statement, so it is evaluated only when the JVM runs with assertions
                // enabled.
                assert (prevoffset < future.get().offset());
                prevoffset = future.get().offset();
            }

            // send to an invalid topic
            String invalidtopic = STREAMFUTURES + ":@";
            // Both sides are checked: the future must throw, and the callback must see an error
            // with partition -1.
            TestCallback testcallback = new TestCallback(-1, true);
            ProducerRecord<byte[], byte[]> record = new ProducerRecord(invalidtopic, 0, "key".getBytes(), "value".getBytes());
            System.out.println("Sending to invalid topic, " + invalidtopic);
            Future<RecordMetadata> invalidFuture = producer.send(record, testcallback);
            boolean exceptionCaught = false;
            try {
               invalidFuture.get();
            } catch (Exception e) {
               exceptionCaught = true;
            }
            Assert.assertTrue(exceptionCaught);
            Assert.assertTrue(testcallback.verify());
            // send to an invalid topic by specifying only the stream name
            invalidtopic = STREAMFUTURES;
            testcallback = new TestCallback(-1, true);
            System.out.println("Sending to invalid topic, " + invalidtopic);
            record = new ProducerRecord(invalidtopic, 0, "key".getBytes(), "value".getBytes());
            invalidFuture = producer.send(record, testcallback);
            exceptionCaught = false;
            try {
               invalidFuture.get();
            } catch (Exception e) {
               exceptionCaught = true;
            }
            Assert.assertTrue(exceptionCaught);
            Assert.assertTrue(testcallback.verify());

            // Send message with . in topic name
            String dottopic = STREAMFUTURES + ":topic.dot";
            // A dot is accepted in a topic name, so this auto-created topic must take the record
            // on partition 0 without error.
            testcallback = new TestCallback(0, false);
            System.out.println("Sending to topic with . in its name, " + dottopic);
            record = new ProducerRecord(dottopic, 0, "key".getBytes(), "value".getBytes());
            Future validFuture = producer.send(record, testcallback);
            exceptionCaught = false;
            try {
               validFuture.get();
            } catch (Exception e) {
               exceptionCaught = true;
            }
            Assert.assertTrue(!exceptionCaught);
            Assert.assertTrue(testcallback.verify());

            producer.close();
        } catch (Exception e) {
            System.out.println(e);
            throw e;
        } finally {
            // On the success path the producer was already closed above, so this closes it a
            // second time; on the failure path it is the only close.
            if (producer != null) {
                producer.close();
            }
        }
    }

    @Test
    public void testSendWithKey() throws IOException {
        // set up the topic
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        // Ten partitions give key-based placement room to differ between keys, so the repeat sends
        // below test that a key keeps its partition.
        sdesc.setDefaultPartitions(10);
        sdesc.setAutoCreateTopics(true);
        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        madmin.createStream(STREAMKEY, sdesc);
        madmin.close();

        KafkaProducer producer = new KafkaProducer(props);
        ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMKEY + ":" + TOPIC, key, value);
        // The record fixes no partition, so the producer chooses one from the key. Only success is
        // checked here; the chosen partition is read back later.
        TestCallback callback1 = new TestCallback(false);
        Future<RecordMetadata> future1 = producer.send(record, callback1);
        try {
            future1.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback1.verify());
        // with key as ab
        record = new ProducerRecord(STREAMKEY + ":" + TOPIC, "ab".getBytes(), value);
        TestCallback callback2 = new TestCallback(false);
        Future<RecordMetadata> future2 = producer.send(record, callback2);
        try {
            future2.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback2.verify());
        // key abc again should go to the same partition
        record = new ProducerRecord(STREAMKEY + ":" + TOPIC, key, value);
        // partitionid reads metadata without locking, so it gives a reliable answer only because
        // callback1.verify has already waited for completion.
        TestCallback callback3 = new TestCallback(callback1.partitionid(), false);
        Future<RecordMetadata> future3 = producer.send(record, callback3);
        try {
            future3.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback3.verify());
        // key ab again should go to the same partition
        record = new ProducerRecord(STREAMKEY + ":" + TOPIC, "ab".getBytes(), value);
        TestCallback callback4 = new TestCallback(callback2.partitionid(), false);
        Future<RecordMetadata> future4 = producer.send(record, callback4);
        try {
            future4.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback4.verify());
        // The flush and second close after close sit outside any try, so an exception from either
        // would fail the test.
        producer.close();
        producer.flush();
        producer.close();        
    }

    @Test
    public void testSendMessageAutoCreate() throws IOException {
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(1);
        sdesc.setAutoCreateTopics(true);

        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        madmin.createStream(STREAMAUTO, sdesc);
        madmin.close();

        KafkaProducer producer = new KafkaProducer(props);

        // close producer and try to use it
        producer.close();
        ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMAUTO + ":" + TOPIC, 0, key, value);
        // Sending on a closed producer must return a future that fails on get. The send call
        // itself is not guarded, so a send that threw directly would fail the test.
        Future<RecordMetadata> future = producer.send(record);
        boolean exceptionCaught = false;
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
            exceptionCaught = true;
        }
        Assert.assertTrue(exceptionCaught);

        /*
         * With auto create turned on, sending to a new topic creates it
         * with the default number of partitions
         */
        producer = new KafkaProducer(props);

        // message with a specific partition id should succeed
        record = new ProducerRecord(STREAMAUTO + ":" + TOPIC, 0, key, value);
        // Auto-creation with one default partition makes partition 0 the only valid target.
        TestCallback callback = new TestCallback(0, false);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // partitionsFor must report exactly one partition with id 0, matching the stream's default
        // of one partition.
        List<PartitionInfo> partList = producer.partitionsFor(STREAMAUTO + ":" + TOPIC);
        Assert.assertTrue(partList.size() == 1);
        Assert.assertTrue(partList.get(0).partition() == 0);

        // message without partition id should succeed
        record = new ProducerRecord(STREAMAUTO + ":" + TOPIC, key, value);
        // Without an explicit partition, the producer must still pick partition 0, the topic's
        // only partition.
        callback = new TestCallback(0, false);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // a partition id beyond the topic's partitions should get an error
        record = new ProducerRecord(STREAMAUTO + ":" + TOPIC, 1, key, value);
        // Partition 1 lies outside a one-partition topic, so an error with partition -1 is
        // required.
        callback = new TestCallback(-1, true);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // the same invalid partition id with a null value should also fail
        record = new ProducerRecord(STREAMAUTO + ":" + TOPIC, 1, key, null);
        callback = new TestCallback(-1, true);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // close producer and send again, which should fail
        producer.close();
        producer.flush();
        producer.close();
        record = new ProducerRecord(STREAMAUTO + ":" + TOPIC, 1, key, null);
        callback = new TestCallback(-1, true);
        exceptionCaught = false;
        // As in the first closed-producer check, the send must return a future that fails rather
        // than throw.
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
            exceptionCaught = true;
        }
        Assert.assertTrue(exceptionCaught);
    }

    @Test
    public void testSendMessageNoAutoCreate() throws IOException {
        // setupTest deleted this stream and it is created only further down, so neither the stream
        // nor the topic exists yet.
        KafkaProducer producer = new KafkaProducer(props);

        // send to a stream that does not exist fails
        ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMNA + ":" + TOPIC, 0, key, value);
        TestCallback callback = new TestCallback(-1, true);
        Future<RecordMetadata> future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // set up the stream with auto create turned off
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(1);
        sdesc.setAutoCreateTopics(false);
        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        madmin.createStream(STREAMNA, sdesc);
        madmin.close();

        // send with a partition id to a topic that does not exist should fail
        record = new ProducerRecord(STREAMNA + ":" + TOPIC, 0, key, value);
        callback = new TestCallback(-1, true);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // the send should fail as the topic does not exist
        record = new ProducerRecord(STREAMNA + ":" + TOPIC, key, value);
        // Leaving the partition choice to the producer does not help: with auto-creation off,
        // nothing creates the topic.
        callback = new TestCallback(-1, true);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        producer.close();
        producer.flush();
        producer.close();
    }

    @Test
    public void testMetadataRefresher() throws IOException {
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(1);
        // With auto-creation off, the topic changes only through the createTopic, editTopic and
        // deleteTopic calls below, and the producer must pick each change up from its metadata.
        sdesc.setAutoCreateTopics(false);
        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        madmin.createStream(STREAMMETA, sdesc);
        madmin.close();
        KafkaProducer producer = new KafkaProducer(props);
        // Send fails since the topic does not exist
        ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMMETA + ":" + TOPIC, 1, key, value);
        TestCallback callback = new TestCallback(-1, true);
        Future<RecordMetadata> future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());
        // Create topic with partition 1
        madmin = Streams.newAdmin(conf);
        madmin.createTopic(STREAMMETA, TOPIC, 1);
        madmin.close();
        // The message send fails since partition 1 does not exist in a
        // single-partition topic
        callback = new TestCallback(-1, true);
        record = new ProducerRecord(STREAMMETA + ":" + TOPIC, 1, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // edit topic set partition 3
        madmin = Streams.newAdmin(conf);
        madmin.editTopic(STREAMMETA, TOPIC, 3);
        madmin.close();
        // the message send succeeds once the metadata has been refreshed
        try {
            // The 2100 ms sleep outlasts the 1000 ms metadata age, so the next send sees three
            // partitions and partition 1 becomes valid.
            Thread.sleep(2100);
        } catch (Exception e) {
            System.out.println(e);
        }
        callback = new TestCallback(1, false); // partition 1
        record = new ProducerRecord(STREAMMETA + ":" + TOPIC, 1, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // Delete topic
        madmin = Streams.newAdmin(conf);
        madmin.deleteTopic(STREAMMETA, TOPIC);
        madmin.close();
        // the message fails once the metadata has been refreshed
        try {
            // The same wait, so the refreshed metadata no longer lists the deleted topic.
            Thread.sleep(2100);
        } catch (Exception e) {
            System.out.println(e);
        }
        callback = new TestCallback(-1, true);
        record = new ProducerRecord(STREAMMETA + ":" + TOPIC, 1, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // Recreate topic with 2 partitions
        madmin = Streams.newAdmin(conf);
        madmin.createTopic(STREAMMETA, TOPIC, 2);
        madmin.close();

        // This send follows createTopic with no sleep, yet partition 1 must still succeed on the
        // two-partition topic.
        callback = new TestCallback(1, false); // partition 1
        record = new ProducerRecord(STREAMMETA + ":" + TOPIC, 1, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // The message send fails as the max partition id is 1
        callback = new TestCallback(-1, true);
        // Partition ids run from 0 to count minus one, so with two partitions, id 2 is out of
        // range.
        record = new ProducerRecord(STREAMMETA + ":" + TOPIC, 2, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        producer.close();
        producer.flush();
        producer.close();
    }

    @Test
    public void testENOENTWithoutAutoCreateFromServer() throws IOException {
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(1);
        sdesc.setAutoCreateTopics(false);
        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        madmin.createStream(STREAMENOENT, sdesc);
        madmin.close();
        Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
        Properties myprops = new Properties();
        myprops.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        myprops.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        // Unlike props, parallel flushers are on, metadata may be 300000 ms old and the buffer
        // time is 3000 ms. With that metadata age, the 2100 ms sleeps below are too short for a
        // refresh, so the producer still believes the topic exists and any failure must come from
        // the server's reply.
        myprops.put(cdef.getParallelFlushersPerPartition(), true);
        myprops.put(cdef.getMetadataMaxAge(), 300000); // 5 mins
        myprops.put(cdef.getBufferTime(), 3000); // 3 secs
        madmin = Streams.newAdmin(conf);
        madmin.createTopic(STREAMENOENT, TOPIC, 1);
        madmin.close();
        KafkaProducer producer = new KafkaProducer(myprops);
        // First send should succeed
        ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMENOENT + ":" + TOPIC, 0, key, value);
        TestCallback callback = new TestCallback(0, false);
        Future<RecordMetadata> future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        madmin = Streams.newAdmin(conf);
        madmin.deleteTopic(STREAMENOENT, TOPIC);
        madmin.close();
        try {
            Thread.sleep(2100);
        } catch (Exception e) {
            System.out.println(e);
        }
        // send after the topic is deleted should fail
        callback = new TestCallback(0, true);
        record = new ProducerRecord(STREAMENOENT + ":" + TOPIC, 0, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        // verify that the topic is gone or marked deleted on the server
        try {
            Thread.sleep(2100);
        } catch (Exception e) {
            System.out.println(e);
        }
        boolean exceptionCaught = false;
        Marlinserver.MarlinTopicMetaEntry topicEntry = null;
        madmin = Streams.newAdmin(conf);
        try {
            // The cast sits inside the try, so a failing cast counts like a failed lookup. The
            // assertion passes on an exception or on an entry flagged deleted, and
            // short-circuiting calls getIsDeleted only when the lookup returned.
            MarlinAdminImpl admin = (MarlinAdminImpl) madmin;
            topicEntry = admin.getTopicMetaEntry(STREAMENOENT + ":" + TOPIC);
        } catch (Exception e) {
            exceptionCaught = true;
        }
        madmin.close();
        Assert.assertTrue(exceptionCaught || topicEntry.getIsDeleted());

        // also failure on the deleted topic
        callback = new TestCallback(-1, true);
        // After the server error the send must fail with partition -1, so the producer no longer
        // routes the record to the deleted topic's partition 0.
        record = new ProducerRecord(STREAMENOENT + ":" + TOPIC, 0, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        producer.flush();
        producer.close();
    }

    @Test
    public void testENOENTWithAutoCreateFromServer() throws IOException {
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(1);
        sdesc.setAutoCreateTopics(true);
        Configuration conf = new Configuration();
        Admin madmin = Streams.newAdmin(conf);
        madmin.createStream(STREAMENOENTAUTO, sdesc);
        madmin.close();
        Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
        Properties myprops = new Properties();
        myprops.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        myprops.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        myprops.put(cdef.getParallelFlushersPerPartition(), true);
        myprops.put(cdef.getMetadataMaxAge(), 300000); // 5 mins
        myprops.put(cdef.getBufferTime(), 3000); // 3 secs
        // Uses the same long-lived metadata as the previous test, but with auto-creation on, a
        // send may recreate the topic on the server.
        KafkaProducer producer = new KafkaProducer(myprops);
        // First send should succeed
        ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAMENOENTAUTO + ":" + TOPIC, 0, key, value);
        // The topic does not exist yet; this send creates it through auto-creation and must land
        // on partition 0.
        TestCallback callback = new TestCallback(0, false);
        Future<RecordMetadata> future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        boolean exceptionCaught = false;
        Marlinserver.MarlinTopicMetaEntry topicEntryFirst = null;
        madmin = Streams.newAdmin(conf);
        // Unlike the previous test, the cast is outside the try, so a failing cast propagates and
        // fails the test instead of setting exceptionCaught.
        MarlinAdminImpl admin = (MarlinAdminImpl) madmin;
        try {
            // Kept so its unique id can be compared with the recreated topic's entry at the end.
            topicEntryFirst = admin.getTopicMetaEntry(STREAMENOENTAUTO + ":" + TOPIC);
        } catch (Exception e) {
            exceptionCaught = true;
        }
        madmin.close();
        Assert.assertFalse(exceptionCaught);

        madmin = Streams.newAdmin(conf);
        madmin.deleteTopic(STREAMENOENTAUTO, TOPIC);
        madmin.close();
        try {
            Thread.sleep(2100);
        } catch (Exception e) {
            System.out.println(e);
        }
        // Second send should return an error.
        callback = new TestCallback(0, true);
        // Cached metadata still routes the record to partition 0, so the expected failure must
        // report partition 0.
        record = new ProducerRecord(STREAMENOENTAUTO + ":" + TOPIC, 0, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());
        // Third send should succeed
        try {
            Thread.sleep(2100);
        } catch (Exception e) {
            System.out.println(e);
        }
        // After another pause the send must succeed on partition 0, which requires auto-creation
        // to have made the topic again.
        callback = new TestCallback(0, false);
        record = new ProducerRecord(STREAMENOENTAUTO + ":" + TOPIC, 0, key, value);
        future = producer.send(record, callback);
        try {
            future.get();
        } catch (Exception e) {
            System.out.println(e);
        }
        Assert.assertTrue(callback.verify());

        exceptionCaught = false;
        Marlinserver.MarlinTopicMetaEntry topicEntrySecond = null;
        madmin = Streams.newAdmin(conf);
        try {
            MarlinAdminImpl iadmin = (MarlinAdminImpl) madmin;
            topicEntrySecond = iadmin.getTopicMetaEntry(STREAMENOENTAUTO+ ":" + TOPIC);
        } catch (Exception e) {
            exceptionCaught = true;
        }
        madmin.close();
        Assert.assertFalse(exceptionCaught);
        // A different unique id shows the topic seen now is a new one created after the delete,
        // not the first incarnation.
        Assert.assertTrue(topicEntryFirst.getTopicUniq() != topicEntrySecond.getTopicUniq());
        producer.flush();
        producer.close();
    }

    // Callback that records the send result and checks it against expectations
    private static final class TestCallback implements Callback {
        /**
         * When true, verify requires an exception; when false, it requires none.
         */
        private boolean error;
        private int expectedFeedID;
        private Exception exceptionReceived;
        private RecordMetadata metadataReceived;
        /**
         * Written and read only under this object's monitor; it is the condition verify waits on.
         */
        private boolean callbackCompleted;
        /**
         * When set, verify also compares expectedFeedID with the received partition; the tests
         * pass -1 for sends expected to fail.
         */
        private boolean checkfeedID;

        /**
         * Checks only success or failure, for sends whose partition is not asserted.
         */
        public TestCallback(boolean errors) {
            this.checkfeedID = false;
            this.error = errors;
            this.callbackCompleted = false;
        }
        /**
         * Also checks the partition, which must equal feedid exactly.
         */
        public TestCallback(int feedid, boolean errors) {
            this.checkfeedID = true;
            this.expectedFeedID = feedid;
            this.error = errors;
            this.callbackCompleted = false;
        }

        /**
         * The exception and metadata are written before the lock is taken. verify reads them only
         * after taking the same lock and seeing callbackCompleted, so releasing the lock here
         * makes both writes visible to the waiting thread.
         */
        public void onCompletion(RecordMetadata metadata, Exception exception) {
            this.exceptionReceived = exception;
            this.metadataReceived = metadata;
            synchronized (this) {
                callbackCompleted = true;
                try {
                    // Wakes any thread blocked in verify; calling notifyAll is legal here because
                    // the monitor is held.
                    notifyAll();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }

        /**
         * Reads metadata without locking or waiting, so call it only after verify has returned;
         * before that, metadata may still be null or not yet visible.
         */
        public int partitionid() {
            return metadataReceived.partition();
        }

        public boolean verify() {
            synchronized (this) {
                // The flag is re-checked after every wake-up, so spurious wake-ups and interrupts,
                // which are printed and ignored, cannot end the wait early; if the callback never
                // fires, this blocks indefinitely.
                while (!this.callbackCompleted) {
                    try {
                        wait();
                    }  catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
            boolean verified = true;
            // Example: a TestCallback(true) whose send succeeded has exceptionReceived null, so it
            // is marked unverified here.
            if (error && exceptionReceived == null) {
                System.out.println("Did not get exception when expected");
                verified = false;
            } 
            else if(!error && exceptionReceived != null) {
                System.out.println("Received exception " + exceptionReceived + " but expected none");
		verified = false;
            }
            // Runs regardless of the error check, and metadataReceived must be non-null whenever
            // checkfeedID is set. For example, TestCallback(-1, true) passes only if the failure
            // arrived with metadata whose partition is -1.
            if (checkfeedID && (expectedFeedID != metadataReceived.partition())) {
                System.out.println("Received partition " + metadataReceived.partition() + " but expected " + expectedFeedID);
                verified = false;
            }
            // Every mismatch is printed, not only the first, before the combined result is
            // returned.
            return verified;
        }
    }

}
