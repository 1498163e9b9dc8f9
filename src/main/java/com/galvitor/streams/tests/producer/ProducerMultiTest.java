package com.galvitor.streams.tests.producer;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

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

// This test case deals with tests for which multiple producers work
// in parallel with each other and doing different things.
// The setup involves only 1 stream with 5 partitions per topic.
//
// The test sets are as follows
//  (1) 1 stream delete while producer is active
//  (2) 20 producers running successfully together
//  (3) 100 workers sharing one producer object
@Category(ClusterTest.class)
public class ProducerMultiTest extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(ProducerMultiTest.class);

  private static final String STREAM = "/jtest-" + ProducerMultiTest.class.getSimpleName();
  private static Admin madmin;
  private static final int numPartitions = 5;
  private static final int numThreads = 20;

  @BeforeClass
  public static void setupTest() throws Exception {
    org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
    madmin = Streams.newAdmin(conf);
    try {
      // Printed and ignored, so a missing stream does not fail setup.
      madmin.deleteStream(STREAM);
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  @Before
  public void setupTable() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numPartitions);
    madmin.createStream(STREAM, sdesc);
  }

  @After
  public void cleanupTest() throws Exception {
    madmin.deleteStream(STREAM);
  }

  // (1) 1 stream delete while producer is active
  //     Expected outcome is errors.
  @Test
  public void testManyProducersTogetherDeleteStream() throws Exception {
    // Create 20 producer threads. Each thread will send msgs
    // to 5 partitions of the stream's topic. Each partition will be sent
    // 5 msgs.
    Thread[] producers = new Thread[numThreads];
    OneProducer[] oneproducers = new OneProducer[numThreads];
    for (int i = 0; i < numThreads; i++) {

      // 5 messages to each of 5 partitions is 25 sends per thread, 500 across 20 threads.
      OneProducer producer = new OneProducer(STREAM, numPartitions, 5);
      oneproducers[i] = producer;
      producers[i] = new Thread(producer);
    }

    // Start all the threads
    for (int i = 0; i < numThreads; i++) {
      producers[i].start();
    }

    // Delete the stream and recreate it
    madmin.deleteStream(STREAM);
    // Recreated while the threads may still be sending, so sends that race the delete fail; the
    // @After delete also needs the stream to exist.
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numPartitions);
    madmin.createStream(STREAM, sdesc);

    // Wait for all the threads to finish
    for (int i = 0; i < numThreads; i++) {
      producers[i].join();
    }

    // Verify that all callbacks arrived for all the workers
    boolean exceptionsHappened = false;
    for (int i = 0; i < numThreads; i++) {
      // CountCallback counts failed completions too, so success still requires a callback for
      // every one of the 25 sends.
      Assert.assertTrue(oneproducers[i].success());
      exceptionsHappened = exceptionsHappened || oneproducers[i].exceptions();
    }
    // Exceptions should have happened
    Assert.assertTrue(exceptionsHappened);

    boolean existsZombieThreads = ExistZombieThreads();
    Assert.assertTrue(!existsZombieThreads);
  }

  // (2) 20 producers running successfully together
  //     Expected outcome is no errors.
  @Test
  public void testManyProducersTogether() throws Exception {
    // Create 20 producer threads. Each thread will send msgs
    // to 5 partitions of the stream's topic. Each partition will be sent
    // 10000 msgs.
    Thread[] producers = new Thread[numThreads];
    OneProducer[] oneproducers = new OneProducer[numThreads];
    for (int i = 0; i < numThreads; i++) {

      // 10000 messages to each of 5 partitions is 50000 sends per thread, 1,000,000 in total.
      OneProducer producer = new OneProducer(STREAM, numPartitions, 10000);
      oneproducers[i] = producer;
      producers[i] = new Thread(producer);
    }

    // Start all the threads
    for (int i = 0; i < numThreads; i++) {
      producers[i].start();
    }

    // Wait for all the threads to finish
    for (int i = 0; i < numThreads; i++) {
      producers[i].join();
    }

    // Verify that successful case has no errors for
    // all the workers
    for (int i = 0; i < numThreads; i++) {
      Assert.assertTrue(oneproducers[i].success());
      Assert.assertTrue(!oneproducers[i].exceptions());
    }

    boolean existsZombieThreads = ExistZombieThreads();
    Assert.assertTrue(!existsZombieThreads);
  }

  // (3) 100 workers with the same producer object
  //     Expected outcome is no errors.
  @Test
  public void testManyProducersTogetherWithSharedObject() throws Exception {
    int numWorkers = 100;
    // Create 100 worker threads that all send through one shared
    // producer and one shared callback.
    Thread[] producers = new Thread[numWorkers];
    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(cdef.getMetadataMaxAge(), 100);
    KafkaProducer kafkaproducer = new KafkaProducer(props);
    // 50000 × 100 = 5,000,000; success() holds only if the shared callback sees exactly that many
    // completions, 50,000 per worker.
    CountCallback cb = new CountCallback(50000 * numWorkers);
    for (int i = 0; i < numWorkers; i++) {
      SendMessagesToProducer worker = new SendMessagesToProducer(kafkaproducer, cb, STREAM + ":sharedtopic", numPartitions,10000,20,false);
      producers[i] = new Thread(worker);
    }
    // Start all the threads
    for (int i = 0; i < numWorkers; i++) {
      producers[i].start();
    }
    // Wait for all the threads to finish
    for (int i = 0; i < numWorkers; i++) {
      producers[i].join();
    }
    // close the producer
    kafkaproducer.close();
    // Verify that successful case has no errors
    Assert.assertTrue(cb.success());
    // Read after close(), which waits for outstanding sends, so the counts are final.
    Assert.assertTrue(!cb.exceptions());

    boolean existsZombieThreads = ExistZombieThreads();
    Assert.assertTrue(!existsZombieThreads);
  }


  /**
   * Scans every live thread's stack and reports any thread with a frame mentioning "marlin",
   * ignoring case; matching stacks are printed.
   */
  public static boolean ExistZombieThreads() {
    boolean zombieThreads = false;
    // When true, every thread's stack is printed, not just matching ones.
    boolean enableTrace = false;
    Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
    try {

      for (Thread t : stacks.keySet()) {
        StackTraceElement[] stes = stacks.get(t);
        boolean zombieThread = false;
        // An empty array carries no frames to inspect.
        if (stes.length == 0) {
          continue;
        }
        for (StackTraceElement ste : stes) {
          if (ste.toString().toLowerCase().contains("marlin")) {
            // The test package prefix is replaced before the second check, e.g.
            // "com.galvitor.streams.tests.producer.X.run" becomes "ZOMBIE.producer.X.run".
            String ztrace = ste.toString().replace("com.galvitor.streams.tests", "ZOMBIE");
            if (ztrace.toLowerCase().contains("marlin")) {
              zombieThread = true;
              break;
            }
          }
        }
        if (zombieThread || enableTrace) {
          System.out.println("Thread: " + t.getName() + " ID: " + t.getId());
          for (StackTraceElement ste : stes) {
            System.out.println(ste.toString());
          }
        }
        if (zombieThread) {
          zombieThreads = true;
        }
      }
    } catch (Throwable e1) {
      // Any error during the scan is printed and the result found so far is returned instead of
      // failing the test.
      System.out.println("Exception while printing stacktrace " + e1);
    }
    return zombieThreads;
  }

  // Each worker uses only one instance of producer.
  public class OneProducer implements Runnable {
    private String streamName;
    private int numPartitions;
    private KafkaProducer producer;
    private int numMsgsPerPartition;
    private String topicName;
    private byte[] key;
    private byte[] value;
    private boolean success;
    private boolean exceptions;

    public OneProducer(String streamName, int numparts, int numMsgsPerPartition) {
      this.streamName = streamName;
      this.numPartitions = numparts;
      this.numMsgsPerPartition = numMsgsPerPartition;
      this.topicName = streamName + ":topicname";
      this.key = new byte[20];
      this.value = new byte[20];
      this.success = false;

      Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
      Properties props = new Properties();
      props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
      props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
      props.put(cdef.getMetadataMaxAge(), 100);
      this.producer = new KafkaProducer(props);
    }

    @Override
    public void run() {
      // One callback per record: messages per partition × partitions, e.g. 5 × 5 = 25.
      CountCallback cb = new CountCallback(numMsgsPerPartition * numPartitions);
      for (int i = 0; i < numMsgsPerPartition; i++) {
        for (int j = 0; j < numPartitions; j++) {
          ProducerRecord<byte[], byte[]> record =
              new ProducerRecord<byte[], byte[]>(topicName, j, key, value);

          this.producer.send(record, cb);
        }
      }
      // flush() and close() wait for the outstanding sends, so the counts read just below are
      // final.
      this.producer.flush();
      this.producer.close();
      success = cb.success();
      exceptions = cb.exceptions();
    }

    public boolean success() {
      return success;
    }

    public boolean exceptions() {
      return exceptions;
    }

  }


  /**
   * Counts completions, failed ones included, against an expected total; can be shared by many
   * threads.
   */
  public static final class CountCallback implements Callback {
    private int numTotalCallbacks;
    private AtomicInteger numCallbacks;
    private AtomicInteger numExceptions;

    public CountCallback(int numMsgs) {
      this.numTotalCallbacks = numMsgs;
      this.numCallbacks = new AtomicInteger(0);
      this.numExceptions = new AtomicInteger(0);
    }

    // Invoked by Marlin
    public void onCompletion(RecordMetadata metadata, Exception exception) {
      // The exception is counted before the completion itself, so it is already recorded when the
      // final count is reached.
      if (exception != null) {
        this.numExceptions.getAndIncrement();
      }
      int value = numCallbacks.getAndIncrement();
      // getAndIncrement returns the old value, so with a total of 25 the 25th call sees 24; only
      // that call notifies.
      if (value + 1 == numTotalCallbacks) {
        synchronized (this) {
          try {
            this.notifyAll();
          } catch (Exception e) {
            System.out.println("notify all on completion");
          }
        }
      }
    }

    // Invoked by caller test case
    public boolean exceptions() {
      return numExceptions.get() > 0;
    }

    /**
     * Blocks until notified by the completion that reaches the total; an interrupt is printed and
     * swallowed.
     */
    public void waitOnCompletion() {
      synchronized (this) {
        try {
          this.wait();
        } catch (Exception e) {
          System.out.println("waiting on completion interrupted");
        }
      }
    }

    public boolean success() {
      // Exact equality: fewer or more completions than expected both count as failure.
      return numCallbacks.get() == numTotalCallbacks;
    }
  };

}
