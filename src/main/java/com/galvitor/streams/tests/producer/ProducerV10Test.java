/*
 * Cluster tests that check a producer interceptor named in "interceptor.classes" is called once
 * per record sent and once per acknowledgement. Each test creates its own stream with a
 * 4-partition topic, resets the shared counters, then uses interceptorProduceAndConsumeMsgs to
 * send 10 records per partition and read them all back through a consumer before comparing a
 * counter with 10 * 4 = 40. The producer builds its own interceptor instance from the class name,
 * so the test reads the counts through a separate instance and relies on the counters being
 * shared.
 */
package com.galvitor.streams.tests.producer;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.internals.ProducerInterceptors;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Functional test cases covering the producer interceptors api
@Category(ClusterTest.class)
public class ProducerV10Test extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(ProducerV10Test.class);
  /**
   * Each test appends its own suffix, giving it a separate stream that setupTest clears beforehand
   * and the test itself deletes.
   */
  private static final String PREFIX = "/jtest-" + ProducerV10Test.class.getSimpleName() + "-";
  private static Admin madmin;
  /**
   * Partition count for the topic each test creates; the expected counts are numMsgs * numParts.
   */
  private static final int numParts = 4;

  /**
   * Removes streams from an earlier run under both names the tests use; failures, such as a stream
   * that does not exist, are ignored.
   */
  @BeforeClass
  public static void setupTest() throws Exception {
    Configuration conf = new Configuration();

    madmin = Streams.newAdmin(conf);
    
    // just in case it wasn't cleaned up
    String sname = PREFIX + "producerinterceptoronsend";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }

    sname = PREFIX + "producerinterceptoronack";
    try {
      madmin.deleteStream(sname);
    } catch (Exception e) {
    }
  }

  /**
   * Only the admin is closed here, because each test deletes its own stream.
   */
  @AfterClass
  public static void cleanupTest() throws Exception {
    madmin.close();
  }

  /**
   * Sends on the calling thread, since run is invoked directly, then subscribes and polls. After
   * the two-second sleep, the first poll(0) must return nothing and the second must return every
   * record, numMsgs * numPartitions in total, e.g. 40 for 10 messages over 4 partitions.
   */
  private void interceptorProduceAndConsumeMsgs(String topicName,
                                        KafkaProducer<byte[],byte[]> kafkaproducer,
                                        KafkaConsumer<byte[],byte[]> kafkaconsumer,
                                        int numMsgs, int numPartitions) {
    ProducerMultiTest.CountCallback cb = new ProducerMultiTest.CountCallback(numMsgs * 1);
    SendMessagesToProducer producer = new SendMessagesToProducer(kafkaproducer, cb, topicName, numPartitions, numMsgs);
    producer.run();

    List<String> topics = new ArrayList<String>();
    topics.add(topicName);
    kafkaconsumer.subscribe(topics);
    try {
      Thread.sleep(2000);
    } catch (Exception e) {
      System.out.println("Sleep interrupted " + e);
    }
    ConsumerRecords<byte[],byte[]> recs = kafkaconsumer.poll(0);
    Assert.assertEquals(0, recs.count());
    recs = kafkaconsumer.poll(0);
    Assert.assertEquals(numMsgs * numPartitions, recs.count());
  }

  @Test
  public void testInterceptorOnSend() throws Exception {
    List<ProducerInterceptor<byte[],byte[]>> interceptorList =
            new ArrayList<ProducerInterceptor<byte[],byte[]>>();
    TestProducerInterceptor interceptor1 = new TestProducerInterceptor();
    interceptorList.add(interceptor1);
    ProducerInterceptors<byte[],byte[]> interceptors =
            new ProducerInterceptors<>(interceptorList);


    String sname = PREFIX + "producerinterceptoronsend";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);

    // Topic part of the full name; it is appended to the stream path to form "stream:t".
    String topicName = ":t";
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    // The producer creates its own TestProducerInterceptor from this class name.
    props.put("interceptor.classes", TestProducerInterceptor.class.getName());
    KafkaProducer<byte[],byte[]> kafkaproducer = new KafkaProducer<byte[],byte[]>(props);

    Properties listenerProps = new Properties();
    listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    // With no committed offsets, earliest makes the new consumer read from the start of each
    // partition; auto-commit is off, so nothing is committed.
    listenerProps.put("auto.offset.reset", "earliest");
    listenerProps.put("enable.auto.commit", false);

    KafkaConsumer<byte[],byte[]> kafkaconsumer = new KafkaConsumer<byte[],byte[]>(listenerProps);
    // The topic is created explicitly with 4 partitions before any send.
    madmin.createTopic(sname, "t", numParts);
    int numMsgs = 10;

    // The counters are static, so they are cleared before sending to exclude counts from any
    // earlier test in the same JVM.
    interceptor1.resetCounters();
    interceptorProduceAndConsumeMsgs(sname+topicName, kafkaproducer, kafkaconsumer, numMsgs, numParts);
    // One onSend call per record: 10 * 4 = 40.
    Assert.assertEquals(numMsgs * numParts, interceptor1.getOnSendCount());

    interceptors.close();

    kafkaconsumer.unsubscribe();


    kafkaconsumer.close();
    kafkaproducer.close();
    // Removes the stream so that a later run starts without it.
    madmin.deleteStream(sname);
  }

  @Test
  public void testInterceptorOnAcknowledgement() throws Exception {
    List<ProducerInterceptor<byte[],byte[]>> interceptorList =
            new ArrayList<ProducerInterceptor<byte[],byte[]>>();
    TestProducerInterceptor interceptor1 = new TestProducerInterceptor();
    interceptorList.add(interceptor1);
    ProducerInterceptors<byte[],byte[]> interceptors =
            new ProducerInterceptors<>(interceptorList);


    String sname = PREFIX + "producerinterceptoronack";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    madmin.createStream(sname, sdesc);

    String topicName = ":t";
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("interceptor.classes", TestProducerInterceptor.class.getName());
    KafkaProducer<byte[],byte[]> kafkaproducer = new KafkaProducer<byte[],byte[]>(props);

    Properties listenerProps = new Properties();
    listenerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    listenerProps.put("fetch.min.bytes", "1");
    listenerProps.put("auto.offset.reset", "earliest");
    listenerProps.put("enable.auto.commit", false);

    KafkaConsumer<byte[],byte[]> kafkaconsumer = new KafkaConsumer<byte[],byte[]>(listenerProps);
    madmin.createTopic(sname, "t", numParts);
    int numMsgs = 10;

    interceptor1.resetCounters();
    interceptorProduceAndConsumeMsgs(sname+topicName, kafkaproducer, kafkaconsumer, numMsgs, numParts);
    // One onAcknowledgement call per record; the count is read after the consumer has received all
    // 40 records.
    Assert.assertEquals(numMsgs * numParts, interceptor1.getOnAckCount());

    interceptors.close();

    kafkaconsumer.unsubscribe();

    kafkaconsumer.close();
    kafkaproducer.close();
    madmin.deleteStream(sname);
  }
}
