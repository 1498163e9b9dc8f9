/*
 * Integration tests for a consumer's pause, resume and wakeup against a stream that class setup
 * deletes and recreates with ten default partitions. testPauseResume writes one record per
 * partition, checks that one poll covers all ten, then writes a second round and checks which
 * partitions each poll returns while half of them are paused and after they are resumed. The two
 * wakeup tests run a near-endless poll on a PollForLongTime worker thread and call wakeup either
 * during that poll or before it starts; the worker records whether the poll ended with a
 * WakeupException. testPauseResumeSameFeed repeats pause, send, resume and poll on a single
 * partition and expects exactly that round's record each time.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests pause resume, and wakeup functionality.
 */


@Category(ClusterTest.class)
public class ListenerPauseResumeWakeupTest extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(ListenerPauseResumeWakeupTest.class);
  /**
   * Every topic in these tests is addressed as STREAM + ":" + name, so all of them live in this
   * per-class stream.
   */
  private static final String STREAM = "/jtest-" + ListenerPauseResumeWakeupTest.class.getSimpleName();
  private static Admin madmin;
  /**
   * testPauseResume splits the partitions into halves with numPartitions/2, here 5: partitions 0-4
   * are paused and 5-9 stay active.
   */
  private static final int numPartitions = 10;

  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);
    try {
      // Removing a leftover stream first means its topics start empty, so consumers reading from
      // the earliest offset see only records written in this run.
      madmin.deleteStream(STREAM);
    } catch (Exception e) {
      // Ignore in case the stream doesn't exist.
    }
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // The tests send to partitions 0 through numPartitions-1 of topics they never create
    // explicitly, so they rely on this default count.
    sdesc.setDefaultPartitions(numPartitions);
    madmin.createStream(STREAM, sdesc);
  }

  @AfterClass
  public static void cleanupTestClass() throws Exception {
    madmin.deleteStream(STREAM);
  }

  @Test
  public void testPauseResume() throws IOException {
    /* Create a consumer and producer.
     * publish to different partitions and make sure the consumer picks up all messages(amongst
     * different partitions)
     */
    String topicname =  "producertest";

    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();

    Properties props = new Properties();
    props.put("key.serializer","org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer","org.apache.kafka.common.serialization.ByteArraySerializer");
    // The property key comes from the defaults instance rather than a literal string; the producer
    // sets it to "false".
    props.put(cdef.getParallelFlushersPerPartition(),"false");

    KafkaProducer producer = new KafkaProducer(props);

    props = new Properties();

    props.put("key.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    // Another key taken from the defaults instance, this one for metadata max age, set to 3000.
    props.put(cdef.getMetadataMaxAge(), 3000);

    KafkaConsumer consumer = new KafkaConsumer(props);

    for(int i=0;i<numPartitions;i++){
      String key = "key-value" + i;
      String msg = "msg-value" + i;

      // The constructor's second argument pins the record to partition i, so the round places
      // exactly one record in each of the ten partitions.
      ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAM + ":" + topicname, i, key.getBytes(), msg.getBytes());
      producer.send(record);
    }
    // flush blocks until every send has completed, so the records are in the stream before the
    // consumer subscribes and polls.
    producer.flush();

    List<String> topics = new ArrayList<String>(1);
    topics.add(STREAM + ":" + topicname);
    consumer.subscribe(topics);

    try {
      Thread.sleep(50);
    }catch (InterruptedException ie){

    }

    // With auto.offset.reset set to earliest, this single 1000 ms poll must return records from
    // all ten partitions for the assertions below to pass.
    ConsumerRecords<byte[], byte[]> recs = consumer.poll(1000);  // This will result in subscription.

    Set<Integer> resultSet = new HashSet<Integer>();
    Set<Integer> expectedSet = new HashSet<Integer>();

    for(int i=0;i<numPartitions;i++)
      expectedSet.add(i);

    Iterator<ConsumerRecord<byte[], byte[]>> iter = recs.iterator();

    while(iter.hasNext()){
      ConsumerRecord<byte[], byte[]> rec = iter.next();
      resultSet.add(rec.partition());
    }

    // Only the set of partitions is compared, not the number of records, since several records
    // from one partition add a single entry.
    Assert.assertTrue(resultSet.size() == numPartitions);
    Assert.assertTrue(expectedSet.equals(resultSet));

    // A second round puts one new record in each partition, beyond the offsets the first poll has
    // already consumed.
    for(int i=0;i<numPartitions;i++){
      String key = "key-value" + i;
      String msg = "msg-value" + i;

      ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAM + ":" + topicname, i, key.getBytes(), msg.getBytes());
      producer.send(record);
    }
    producer.flush();
    /* Pause partitions 0-4 and make sure poll returns only records from partitions 5-9 */
    TopicPartition tps[] = new TopicPartition[numPartitions/2];
    for(int i=0;i<numPartitions/2;i++) {
      tps[i] = new TopicPartition(STREAM + ":" + topicname, i);
    }

    consumer.pause(tps);
    try {
      Thread.sleep(10);
    } catch (InterruptedException ie) {

    }
    // The paused partitions still hold unread records, but this poll must return only partitions 5
    // through 9.
    recs = consumer.poll(1000);
    resultSet = new HashSet<Integer>();
    expectedSet = new HashSet<Integer>();

    for(int i=numPartitions/2;i<numPartitions;i++)
      expectedSet.add(i);

    iter = recs.iterator();

    while(iter.hasNext()){
      ConsumerRecord<byte[], byte[]> rec = iter.next();
      resultSet.add(rec.partition());
    }

    Assert.assertTrue(resultSet.size() == numPartitions/2);
    Assert.assertTrue(expectedSet.equals(resultSet));

    /* Resume the paused partitions and make sure poll returns records from the resumed partitions */
    consumer.resume(tps);

    try {
      Thread.sleep(10);
    } catch (InterruptedException ie) {

    }
    // Partitions 5-9 were drained by the previous poll, so after resume the only unread records
    // are in 0-4, and the expected set is exactly those.
    recs = consumer.poll(1000);
    resultSet = new HashSet<Integer>();
    expectedSet = new HashSet<Integer>();

    for(int i=0;i<numPartitions/2;i++)
      expectedSet.add(i);

    iter = recs.iterator();

    while(iter.hasNext()){
      ConsumerRecord<byte[], byte[]> rec = iter.next();
      resultSet.add(rec.partition());
    }

    Assert.assertTrue(resultSet.size() == numPartitions/2);
    Assert.assertTrue(expectedSet.equals(resultSet));

    producer.close();
    consumer.close();
  }

  /**
   * The worker blocks in poll on a topic nobody writes to; the main thread waits one second so
   * that poll is under way, then calls wakeup, joins, and checks how the poll ended.
   */
  @Test
  public void testWakeup() throws Exception {
    /* Create consumer, subscribe and get to blocking poll. Then wakeup the consumer and verify it gets the WakeupException */
    String topicname =  "producertest";

    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();

    Properties props = new Properties();

    props.put("key.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put(cdef.getMetadataMaxAge(), 3000);

    KafkaConsumer consumer = new KafkaConsumer(props);

    List<String> topics = new ArrayList<String>(1);
    // No records are ever produced to this topic, so poll has nothing to return and keeps waiting
    // until it is woken.
    topics.add(STREAM + ":RANDOMTOPIC");
    consumer.subscribe(topics);
    PollForLongTime worker = new PollForLongTime(consumer);
    Thread workerThread = new Thread(worker);
    workerThread.start();
    // If wakeup happened to arrive before the worker polled, the next poll still throws, as
    // testWakeupBeforePoll asserts, so the test does not depend on exact timing.
    Thread.sleep(1000);
    consumer.wakeup();
    workerThread.join();
    Assert.assertTrue(worker.verify());
    consumer.close();
  }

  @Test
  public void testWakeupBeforePoll() throws Exception {
    /* In this case consumer wakeup is first called when the consumer hasn't done a poll yet. Verify that poll will fail */
    String topicname =  "producertest";

    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();

    Properties props = new Properties();

    props.put("key.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put(cdef.getMetadataMaxAge(), 3000);

    KafkaConsumer consumer = new KafkaConsumer(props);

    List<String> topics = new ArrayList<String>(1);
    topics.add(STREAM + ":RANDOMTOPIC");
    consumer.subscribe(topics);
    // The wakeup comes before any poll, so the worker's first poll is expected to throw at once.
    consumer.wakeup();
    PollForLongTime worker = new PollForLongTime(consumer);
    Thread workerThread = new Thread(worker);
    workerThread.start();
    // join has no timeout: if poll were not woken, the test would wait for the full poll timeout.
    workerThread.join();
    Assert.assertTrue(worker.verify());
    consumer.close();
  }

  /**
   * The fields are written on the worker thread and read by the test thread only after join, which
   * makes those writes visible there without volatile.
   */
  public class PollForLongTime implements Runnable {
    private KafkaConsumer consumer;
    private boolean interrupted;
    private boolean correctTypeOfException;

    public PollForLongTime(KafkaConsumer c) {
      consumer = c;
      interrupted = false;
      correctTypeOfException = false;
    }

    public void run() {
      try {
        System.out.println("Polling...");
        // The timeout is one billion milliseconds, about 11.6 days, so in practice only a wakeup
        // or an error ends this call.
        consumer.poll(1000000000);
        System.out.println("Done polling...");
      } catch (Exception e) {
        // WakeupException
        System.out.println("Interrupted polling thread with wake up, " + e);
        // Any exception sets interrupted, but only a WakeupException also sets
        // correctTypeOfException.
        interrupted = true;
        if ( e instanceof WakeupException)
          correctTypeOfException = true;
      }
    }

    public boolean verify() {
      // True only when the poll ended in a WakeupException; a normal return or any other exception
      // gives false.
      return interrupted && correctTypeOfException;
    }
  }

  @Test
  public void testPauseResumeSameFeed() throws IOException {
    /* Pause and resume a topic feed in a loop  */
    // A topic of its own: testPauseResume leaves records in "producertest" that this consumer
    // would read from the earliest offset.
    String topicname =  "producertestsamefeed";
    // One partition, index 0, is paused and resumed in every round.
    int numPart = 1;

    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();

    Properties props = new Properties();
    props.put("key.serializer","org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer","org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(cdef.getParallelFlushersPerPartition(),"false");

    KafkaProducer producer = new KafkaProducer(props);

    props = new Properties();

    props.put("key.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    // A fetch may return as soon as one byte is available, so each round's single record does not
    // wait for more data.
    props.put("fetch.min.bytes", "1");
    props.put(cdef.getMetadataMaxAge(), 2000);

    KafkaConsumer consumer = new KafkaConsumer(props);

    List<String> topics = new ArrayList<String>(1);
    topics.add(STREAM + ":" + topicname);
    consumer.subscribe(topics);

   /* Partition to pause and resume */
    TopicPartition tps[] = new TopicPartition[numPart];
    tps[0] = new TopicPartition(STREAM + ":" + topicname, 0);

    // Ten rounds; each writes one record with key suffix i and expects the poll to return that
    // record alone.
    for(int i=0;i <10;i++) {
      int numMsgsConsumed = 0;

      // From the second round on, the partition is already paused by the final step of the
      // previous round.
      consumer.pause(tps);
      String key = "key-value" + i;
      String msg = "msg-value" + i;

      ProducerRecord<byte[], byte[]> record = new ProducerRecord(STREAM + ":" + topicname, 0, key.getBytes(), msg.getBytes());
      producer.send(record);
      // Resume happens before flush; the 5000 ms poll must then deliver the just-written record.
      consumer.resume(tps);
      producer.flush();
      ConsumerRecords<byte[], byte[]> recs = consumer.poll(5000);
      Iterator<ConsumerRecord<byte[], byte[]>> iter = recs.iterator();

      while (iter.hasNext()) {
        ConsumerRecord<byte[], byte[]> rec = iter.next();
        String keyStr = new String(rec.key(), "UTF-8");
        // Matching this round's key proves the poll did not return a record left over from an
        // earlier round.
        Assert.assertTrue(keyStr.equals(key));
        numMsgsConsumed++;
      }
      // Exactly one record per round: none missed while paused and none delivered twice.
      Assert.assertTrue(numMsgsConsumed == 1);
      consumer.pause(tps);
    }

    producer.close();
    consumer.close();
  }

}
