/*
 * Cluster tests that check which partition a producer sends to under the built-in partitioner, a
 * custom partitioner class and a key-based partitioner class, all writing to one topic of a stream
 * that is recreated around every test. Each test builds its own producer from properties whose
 * config names come from the Marlinserver defaults, sends records to "stream:topic", and checks
 * the partition and offset reported back. TestCallback carries the result of a single send from
 * the producer's completion thread to the test thread, which waits in verify for onCompletion to
 * run.
 */
package com.galvitor.streams.tests.producer;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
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

/**
 * Runs against a live cluster, and the stream is created fresh before every test so partitions and
 * offsets start empty.
 */
@Category(ClusterTest.class)
public class ProducerPartitionerTest extends BaseTest {
  
  private static final Logger _logger = LoggerFactory.getLogger(ProducerPartitionerTest.class);
  /**
   * The stream path is built from the class name, so each test class works on its own stream;
   * topic names are appended after a colon.
   */
  private static final String STREAM = "/jtest-" + ProducerPartitionerTest.class.getSimpleName();
  private static final String TOPIC = "testtopic";
  private static Admin madmin;
  private static KafkaProducer producer;
  private static Properties props;

  public static int msgValueLength = 200;
  /**
   * 200 bytes, all zero, shared by every record; the content is never checked.
   */
  public static final byte[] value = new byte[msgValueLength];
  public static final byte[] key = "abc".getBytes();
  /**
   * Default partition count for the stream, and the loop bound in the custom-partitioner test,
   * which expects partitions 1 to 9 to be usable.
   */
  public static int numPartitions = 10;

  /**
   * Records one send's outcome and compares it with what was expected: whether an exception was
   * wanted and, if a partition was given, which one. Each instance is meant for a single send.
   */
  private static final class TestCallback implements Callback {
    private boolean error;
    private int expectedFeedID;
    private Exception exceptionReceived;
    private RecordMetadata metadataReceived;
    private boolean callbackCompleted;
    private boolean checkfeedID;

    /**
     * No partition check; only the presence or absence of an exception is compared.
     */
    public TestCallback(boolean errors) {
      checkfeedID = false;
      error = errors;
      callbackCompleted = false;
    }

    /**
     * Also requires the reported partition to equal feedid.
     */
    public TestCallback(int feedid, boolean errors) {
      checkfeedID = true;
      expectedFeedID = feedid;
      error = errors;
      callbackCompleted = false;
    }

    /**
     * The fields are stored before the lock is taken; releasing the lock here and reacquiring it
     * in verify makes them visible to the waiting thread.
     */
    public void onCompletion(RecordMetadata metadata, Exception exception) {
      exceptionReceived = exception;
      metadataReceived = metadata;
      synchronized(this) {
        callbackCompleted = true;
        try {
          this.notifyAll();
        } catch (Exception e) {
          System.out.println(e);
        }
      }
    }

    /**
     * Only meaningful after the callback has run, since metadataReceived stays null until then.
     */
    public int partitionid() {
      return metadataReceived.partition();
    }
    
    /**
     * Waits on this object if onCompletion has not yet set the flag, then checks the exception
     * against expectations and, when requested, the partition; each mismatch is printed and all of
     * them show up as one false result.
     */
    public boolean verify() {
      synchronized(this) {
        if (!callbackCompleted) {
          try {
            this.wait();
          } catch (Exception e) {
            System.out.println(e);
          }
        }
      }

      boolean verified = true;
      if (error && exceptionReceived == null) {
        System.out.println("Did not get exception when expected");
        verified = false;
      } else if (!error && exceptionReceived != null) {
        System.out.println("Received exception " + exceptionReceived +
                " but expected none");
        verified = false;
      }
      // Reads metadataReceived.partition(), so this check relies on the callback having supplied
      // metadata, even when an error was expected.
      if (checkfeedID && (expectedFeedID != metadataReceived.partition())) {
        System.out.println("Received partition " + metadataReceived.partition() +
                " but expected " + expectedFeedID);
        verified = false;
      }
      return verified;
    }
  }

  /**
   * Removes any stream left over from an earlier run; a failure, such as the stream not existing,
   * is ignored.
   */
  @BeforeClass
  public static void setupTest() throws Exception {
    Configuration conf = new Configuration();

    madmin = Streams.newAdmin(conf);
    
    // just in case it wasn't cleaned up
    try {
      madmin.deleteStream(STREAM);
    } catch (Exception e) {
    }
  }

  /**
   * Each test gets a stream with 10 default partitions and topic auto-creation, so the first send
   * to TOPIC creates the topic.
   */
  @Before
  public void setupTable() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    sdesc.setDefaultPartitions(numPartitions);
    sdesc.setAutoCreateTopics(true);

    madmin.createStream(STREAM, sdesc);
  }

  /**
   * Deleting after every test lets the next test's setup create the same path again.
   */
  @After
  public void cleanupTest() throws Exception {
    madmin.deleteStream(STREAM);
  }

  @Test
  public void testSendWithDefaultPartitioner() throws IOException {
    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

    // Config names are taken from the Marlinserver defaults instance rather than written out; the
    // values 100 and 500 are passed as numbers, not strings.
    props.put(cdef.getParallelFlushersPerPartition(), true);
    props.put(cdef.getMetadataMaxAge(), 100);
    props.put(cdef.getBufferTime(), 500);

    KafkaProducer producer = new KafkaProducer(props);

    // first test sending to a specific partition id
    ProducerRecord<byte[],byte[]> record = new ProducerRecord<byte[],byte[]>(STREAM+":"+TOPIC, 1, key, value);
    // Expects partition 1 and no error; future1.get() waits for the send, and any exception it
    // throws is only printed so that verify reports the outcome.
    TestCallback callback1 = new TestCallback(1, false);
    Future<RecordMetadata> future1 = producer.send(record, callback1);
    try {
      future1.get();
    } catch (Exception e) {
      System.out.println(e);
    }
    Assert.assertTrue(callback1.verify());

    // next test that key field is ignored when partition id is not specified and default partitioner
    // is used
    record = new ProducerRecord<byte[],byte[]>(STREAM+":"+TOPIC, key, value);
    // No expected partition here; callback2 only records where the keyed record landed.
    TestCallback callback2 = new TestCallback(false);
    Future<RecordMetadata> future2 = producer.send(record, callback2);
    try {
      future2.get();
    } catch (Exception e) {
      System.out.println(e);
    }
    Assert.assertTrue(callback2.verify());

    // next test that messages for the same key goes to the same partition
    record = new ProducerRecord<byte[],byte[]>(STREAM+":"+TOPIC, key, value);
    // A second record with the same key must reach the partition recorded by callback2, for
    // example partition 4 if the first keyed record went there.
    TestCallback callback3 = new TestCallback(callback2.partitionid(), false);
    Future<RecordMetadata> future3 = producer.send(record, callback3);
    try {
      future3.get();
    } catch (Exception e) {
      System.out.println(e);
    }
    Assert.assertTrue(callback3.verify());

    // call close followed by another flush - just to test
    // that flush after close is no-op
    producer.close();
    producer.flush();
    producer.close();
  }

  /**
   * Relies on TestPartitioner, set through the partitioner config, to choose the partition, since
   * the records carry a key but no partition.
   */
  @Test
  public void testSendWithCustomPartitioner() throws IOException {
    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

    props.put(cdef.getParallelFlushersPerPartition(), true);
    props.put(cdef.getMetadataMaxAge(), 100);
    props.put(cdef.getBufferTime(), 500);
    props.put(cdef.getPartitioner(), "com.galvitor.streams.tests.producer.TestPartitioner");

    KafkaProducer producer = new KafkaProducer(props);

    // The i-th send, for i from 1 to 9, is expected in partition i with no error.
    for (int i = 1; i < numPartitions; i++) {
      ProducerRecord<byte[],byte[]> record = new ProducerRecord<byte[],byte[]>(STREAM+":"+TOPIC, key, value);
      TestCallback callback = new TestCallback(i, false);
      Future<RecordMetadata> future = producer.send(record, callback);
      try {
        future.get();
      } catch (Exception e) {
        System.out.println(e);
      }
      Assert.assertTrue(callback.verify());
    }

    ProducerRecord<byte[],byte[]> record2 = new ProducerRecord<byte[],byte[]>(STREAM+":"+TOPIC, key, value);
    // After the loop, the tenth keyed record must fail, and the partition reported with it must be
    // -1.
    TestCallback callback2 = new TestCallback(-1, true);
    Future<RecordMetadata> future2 = producer.send(record2, callback2);
    try {
      future2.get();
    } catch (Exception e) {
      System.out.println(e);
    }
    Assert.assertTrue(callback2.verify());

    // call close followed by another flush - just to test
    // that flush after close is no-op
    producer.close();
    producer.flush();
    producer.close();
  }

  /**
   * Uses string serializers and KeyBasedPartitioner; 1000 records per key are sent without
   * waiting, alternating keyA and keyB.
   */
  @Test
  public void testSendWithKeyBasedPartitioner() throws IOException {
    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");

    props.put(cdef.getParallelFlushersPerPartition(), true);
    props.put(cdef.getMetadataMaxAge(), 100);
    props.put(cdef.getBufferTime(), 500);
    props.put(cdef.getPartitioner(), "com.galvitor.streams.tests.producer.KeyBasedPartitioner");

    KafkaProducer producer = new KafkaProducer(props);

    int numMsgsPerKey = 1000;
    String keyA = "abc";
    String keyB = "123456789";
    String value = "this is a value";
    // Futures are kept in send order so that offsets can be compared after everything has been
    // sent.
    Future<RecordMetadata>[] futuresA = new Future[numMsgsPerKey];
    Future<RecordMetadata>[] futuresB = new Future[numMsgsPerKey];

    for (int i = 0; i < numMsgsPerKey; i++) {
      // send msgs with keyA and keyB
      ProducerRecord<String, String> recordA = new ProducerRecord<String, String>(STREAM + ":" + TOPIC, keyA, value);
      ProducerRecord<String, String> recordB = new ProducerRecord<String, String>(STREAM + ":" + TOPIC, keyB, value);
      futuresA[i] = producer.send(recordA);
      futuresB[i] = producer.send(recordB);
    }
    // flush waits for every sent record to complete, so the gets below do not block on pending
    // sends.
    producer.flush();
    producer.close();
    // Starting at -1 lets the first offset be any value from 0 upward.
    long lastOffsetA = -1;
    long lastOffsetB = -1;
    // Expected partitions: every keyA record in 0 and every keyB record in 1.
    int feedIDA = 0;
    int feedIDB = 1;
    try {

      for (int i = 0; i < numMsgsPerKey; i++) {
        // check ordering for keyA feed
        Future<RecordMetadata> futureA = futuresA[i];
        // Offsets must rise strictly in send order within each key, e.g. 0, 1, 2 for keyA; an
        // equal or lower offset fails the test.
        Assert.assertTrue(lastOffsetA < futureA.get().offset());
        Assert.assertTrue(feedIDA == futureA.get().partition());
        lastOffsetA = futureA.get().offset();

        // check ordering for keyB feed
        Future<RecordMetadata> futureB = futuresB[i];
        Assert.assertTrue(lastOffsetB < futureB.get().offset());
        Assert.assertTrue(feedIDB == futureB.get().partition());
        lastOffsetB = futureB.get().offset();
      }
    } catch (Exception e) {
      // Any exception from get, such as a failed send, is printed and then turned into a test
      // failure.
      System.out.println(e);
      Assert.assertTrue(false);
    }
  }
}
