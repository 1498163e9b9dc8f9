/*
 * Producer task that works like SendMessagesToProducer but gives every record an explicit
 * timestamp taken from a counter. The counter starts at startTime and grows by step after each
 * record, so one instance hands out timestamps in send order across every record it builds.
 */
package com.galvitor.streams.tests.producer;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class SendTimedMessagesToProducer extends SendMessagesToProducer {

  /**
   * Timestamp for the next record; each getProducerRecord call changes it.
   */
  private long startTime;
  private int step;

  public SendTimedMessagesToProducer(KafkaProducer p,
                                ProducerMultiTest.CountCallback cb,
                                String topicName,
                                int numparts,
                                int numMessagesPerPartition,
                                int step,
                                long startTime) {
    super(p, cb, topicName, numparts, numMessagesPerPartition);
    this.startTime = startTime;
    this.step = step;
  }

  public SendTimedMessagesToProducer(KafkaProducer p,
                                ProducerMultiTest.CountCallback cb,
                                String topicName,
                                int numparts,
                                int numMessagesPerPartition,
                                long startTime) {
    // Step defaults to 1, so a startTime of 1000 gives timestamps 1000, 1001, 1002.
    this(p, cb, topicName, numparts, numMessagesPerPartition, 1, startTime);
  }

  /**
   * This constructor differs from the first one only in the order of the last two arguments: here
   * startTime comes before an int kvSize, which is passed on to the superclass.
   */
  public SendTimedMessagesToProducer(KafkaProducer p,
                                ProducerMultiTest.CountCallback cb,
                                String topicName,
                                int numparts,
                                int numMessagesPerPartition,
                                long startTime,
                                int kvSize) {
    super(p, cb, topicName, numparts, numMessagesPerPartition, kvSize);
    this.startTime = startTime;
    this.step = 1;
  }

  // each record gets the current timestamp, which then advances by step
  @Override
  protected ProducerRecord<byte[],byte[]> getProducerRecord(String topic,
                                                           int partition,
                                                           byte[] key,
                                                           byte[] value) {
    ProducerRecord<byte[],byte[]> record =
            new ProducerRecord<byte[],byte[]>(topic, partition, startTime, key, value);
    // Advancing after the record is built means the first record uses startTime itself; with step
    // 5 from 1000, the records get 1000, 1005, 1010.
    startTime += step;
    return record;
  }
}
