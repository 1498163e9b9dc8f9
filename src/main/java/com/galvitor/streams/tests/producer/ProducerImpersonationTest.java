package com.galvitor.streams.tests.producer;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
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

// Sends to a stream owned by an impersonated user, once as the current user
// (expected to fail) and once as the impersonated user (expected to succeed).
@Category(ClusterTest.class)
public class ProducerImpersonationTest extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(ProducerImpersonationTest.class);

  /**
   * Test stream is recreated around every test; the impersonation stream is created and deleted
   * inside testImpersonation as the impersonated user.
   */
  private static final String STREAM = "/jtest-" + ProducerImpersonationTest.class.getSimpleName();
  private static final String IMPERSONATION_STREAM = "/tmp/jtest-impersonation";
  private static final String TOPIC = "testtopic";

  private static Admin madmin;
  private static Admin impersonationMadmin;
  private static KafkaProducer producer;
  private static Properties props;

  public static int msgValueLength = 200;

  /**
   * A new byte array is zero-filled, so every record carries 200 zero bytes.
   */
  public static final byte[] value = new byte[msgValueLength];
  public static final byte[] key = "abc".getBytes();

  public static int numPartitions = 10;

  @BeforeClass
  public static void setupTest() throws Exception {
    org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
    madmin = Streams.newAdmin(conf);
    // Failure is ignored so a stream absent from an earlier run does not stop setup.
    try {
      madmin.deleteStream(STREAM);
    } catch (Exception e) {
    }
  }

  @Before
  public void setupTable() throws Exception {

    // Default settings
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numPartitions);
    sdesc.setAutoCreateTopics(true);
    madmin.createStream(STREAM, sdesc);
  }

  @After
  public void cleanupTest() throws Exception {
    madmin.deleteStream(STREAM);
  }

  private static UserGroupInformation createUser(String user) throws IOException {
    return UserGroupInformation.createRemoteUser(user);
  }

  /**
   * Builds a fresh producer on each call; it is called both directly and inside ugi.doAs, so the
   * calling user is the only difference between the two outcomes.
   */
  private void testSend(boolean successIsExpected) throws IOException {

    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    // Property keys come from the default config instance rather than literal strings.
    props.put(cdef.getParallelFlushersPerPartition(), true);
    props.put(cdef.getMetadataMaxAge(), 100);
    props.put(cdef.getBufferTime(), 500);
    KafkaProducer producer = new KafkaProducer(props);
    // Partition 1 exists because the stream gets 10 partitions (0 to 9); the callback checks the
    // reply against this number.
    int partitionID = 1;
    ProducerRecord<byte[], byte[]> record =
        new ProducerRecord<byte[], byte[]>(IMPERSONATION_STREAM + ":" + TOPIC, partitionID, key,
            value);
    // Created with errors=false even when failure is expected: verify() then returns false once an
    // exception arrives, which is what the failure branch asserts.
    TestCallback callback = new TestCallback(partitionID, false);
    Future<RecordMetadata> future = producer.send(record, callback);
    try {
      // A failed send makes get() throw; it is only printed, so the callback alone decides the
      // test result.
      future.get();
    } catch (Exception e) {
      System.out.println(e);
    }
    // successIsExpected is true in case of success since callback does
    // not have any errors and successfully checks that we are getting back
    // the right feedID. So verify should be true.
    if (successIsExpected) {
      Assert.assertTrue(callback.verify());
    } else {
      // The send is expected to fail, so the callback receives an
      // exception and verify should be false.
      Assert.assertFalse(callback.verify());
    }

    producer.close();
    producer.flush();
    producer.close();
  }

  @Test
  public void testImpersonation() throws Exception {
    String user = "m7user1";
    // createRemoteUser builds an identity from the name alone, with no credentials; creating the
    // stream as this user makes that user its owner.
    UserGroupInformation ugi = createUser(user);
    // create stream
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
        impersonationMadmin = Streams.newAdmin(conf);
        try {
          impersonationMadmin.deleteStream(IMPERSONATION_STREAM);
        } catch (Exception e) {
        }
        // Default settings
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(numPartitions);
        impersonationMadmin.createStream(IMPERSONATION_STREAM, sdesc);
        return null;
      }
    });
    // Two rounds of fail-then-succeed, so each outcome is also checked after the other has already
    // run.
    int numOfIterations = 2;
    for (int i = 0; i < numOfIterations; i++) {
      testSend(false);
      ugi.doAs(new PrivilegedExceptionAction<Void>() {
        @Override
        public Void run() throws Exception {
          // Create topic and test producer
          testSend(true);
          return null;
        }
      });
    }
    // Reuses the admin created inside the first doAs, again as the impersonated user.
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        impersonationMadmin.deleteStream(IMPERSONATION_STREAM);
        return null;
      }
    });
  }

  /**
   * Hands the completion result from the producer's thread to the test thread through this
   * object's monitor.
   */
  private static final class TestCallback implements Callback {
    private boolean error;
    private int expectedFeedID;
    private Exception exceptionReceived;
    private RecordMetadata metadataReceived;
    private boolean callbackCompleted;
    private boolean checkfeedID;

    public TestCallback(boolean errors) {
      this.checkfeedID = false;
      this.error = errors;
      this.callbackCompleted = false;
    }

    public TestCallback(int feedid, boolean errors) {
      this.checkfeedID = true;
      this.expectedFeedID = feedid;
      this.error = errors;
      this.callbackCompleted = false;
    }

    // Invoked by Marlin
    public void onCompletion(RecordMetadata metadata, Exception exception) {
      // Written before the lock is taken; verify() reads them only after acquiring the same
      // monitor, which makes these writes visible.
      this.exceptionReceived = exception;
      this.metadataReceived = metadata;
      synchronized (this) {
        this.callbackCompleted = true;
        try {
          this.notifyAll();
        } catch (Exception e) {
          System.out.println(e);
        }
      }
    }

    // Invoked by caller test case
    public boolean verify() {
      synchronized (this) {
        // Waits only while completion has not happened yet, so a notify sent before verify()
        // started is not waited for, and a wakeup or interrupt without it waits again.
        while (!callbackCompleted) {
          try {
            this.wait();
          } catch (Exception e) {
            System.out.println(e);
          }
        }
      }

      boolean verified = true;
      // error means an exception was expected; a mismatch in either direction fails verification.
      if (this.error && this.exceptionReceived == null) {
        System.out.println("Did not get exception when expected");
        verified = false;
      } else if (!this.error && this.exceptionReceived != null) {
        System.out
            .println("Received exception " + this.exceptionReceived + " but expected none");
        verified = false;
      }
      // The partition in the returned metadata must match the partition the record was sent to;
      // a failed send may bring no metadata, which reads as partition -1.
      int partitionReceived = this.metadataReceived == null ? -1 : this.metadataReceived.partition();
      if (checkfeedID && (expectedFeedID != partitionReceived)) {
        System.out.println("Received partition " + partitionReceived
            + " but expected " + this.expectedFeedID);
        verified = false;
      }
      return verified;
    }
  };

}
