/*
 * Consumer interceptor that counts onConsume calls with the records passing through them, and
 * onCommit calls with the partitions in each commit, returning records unchanged. The counters are
 * static, so every instance in the JVM shares them. Tests can read or clear them through any
 * instance, and resetCounters is needed between tests to start from zero.
 */
package com.galvitor.streams.tests.listener;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class TestConsumerInterceptor implements ConsumerInterceptor<byte[], byte[]> {
    private static AtomicInteger onConsumeCount = new AtomicInteger(0);
    private static AtomicInteger onCommitCount = new AtomicInteger(0);
    private static AtomicInteger numPartitionsOnCommit = new AtomicInteger(0);
    private static AtomicInteger numRecordsOnConsume = new AtomicInteger(0);

    public void resetCounters() {
        onConsumeCount.set(0);
        onCommitCount.set(0);
        numPartitionsOnCommit.set(0);
        numRecordsOnConsume.set(0);
    }

    public int getNumParttionsOnCommit() {
        return numPartitionsOnCommit.get();
    }

    public int getNumRecordsOnConsume() {
        return numRecordsOnConsume.get();
    }

    public int getOnConsumeCount() {
        return onConsumeCount.get();
    }

    public int getOnCommitCount() {
        return onCommitCount.get();
    }

    public void configure(Map<String, ?> configs) {
    }

    public ConsumerRecords<byte[], byte[]> onConsume(ConsumerRecords<byte[], byte[]> records) {
        onConsumeCount.getAndIncrement();
        // The batch's record count is added rather than incremented, so one poll of 50 records
        // adds 1 to onConsumeCount and 50 to numRecordsOnConsume.
        numRecordsOnConsume.getAndAdd(records.count());
        return records;
    }

    public void onCommit(Map<TopicPartition, OffsetAndMetadata> offsets) {
        onCommitCount.getAndIncrement();
        // Counts the partitions in each commit map, not the offset values.
        numPartitionsOnCommit.getAndAdd(offsets.size());
    }

    public void close() {
    }

}
