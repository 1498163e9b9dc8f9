package com.galvitor.streams.producer;

import com.galvitor.fs.proto.Marlinserver;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.utils.Utils;

/**
 * Produces to the topics "topic0", "topic1", ... of one stream through one producer and verifies
 * every acknowledgement: no error, the topic and partition the record was meant for, and offsets
 * that rise in send order within a partition unless several flushers may share one. Keys to be
 * verified read "stream:topic:partition:seq", seq counting from 0 in each partition. All records
 * share one value array of the message size. With headers, each record also carries the headers
 * "partition" and "seq" with those numbers in decimal.
 */
public class ProducerPerformance {
  private static final int STRESS_MSG_SIZE = 200;

  private final String stream;
  private final int numTopics;
  private final int numSlowTopics;
  private final int numParts;
  private final boolean verifyKeys;
  private final boolean ordered;
  private final boolean printProgress;
  private final boolean roundRobin;
  private final boolean hashKey;
  private final boolean headers;
  private final byte[] value;
  private final byte[] sharedKey;
  private final Properties props;
  private final AtomicLong acks = new AtomicLong();
  private final AtomicLong failures = new AtomicLong();

  ProducerPerformance(String stream, int numTopics, int numSlowTopics, int numParts,
      boolean verifyKeys, boolean multiFlushers, boolean printProgress, boolean roundRobin,
      boolean hashKey, boolean headers, int msgSize, Properties props) {
    this.stream = stream;
    this.numTopics = numTopics;
    this.numSlowTopics = numSlowTopics;
    this.numParts = numParts;
    this.verifyKeys = verifyKeys;
    this.ordered = !multiFlushers;
    this.printProgress = printProgress;
    this.roundRobin = roundRobin;
    this.hashKey = hashKey;
    this.headers = headers;
    this.value = new byte[msgSize];
    this.sharedKey = stream.getBytes(StandardCharsets.UTF_8);
    this.props = props;
  }

  static Properties props(boolean multiFlushers) {
    Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put(cdef.getParallelFlushersPerPartition(), multiFlushers);
    return props;
  }

  /**
   * Sends numMsgs records to each of numTopics topics, spread over their numParts partitions in
   * turn, and numMsgs / 1000 to each of numSlowTopics more, one every 1000 of the others. The
   * records go in numBatches batches with batchSleepMs between them.
   */
  public static boolean runBasicTest(String stream, int numMsgs, int numTopics, int numSlowTopics,
      int numParts, int numBatches, long batchSleepMs, boolean verifyKeys, boolean multiFlushers,
      int msgSize, int bufferBytes, int metadataMaxAgeMs) throws IOException {
    Properties props = props(multiFlushers);
    props.put("buffer.memory", bufferBytes);
    props.put(Marlinserver.MarlinConfigDefaults.getDefaultInstance().getMetadataMaxAge(), metadataMaxAgeMs);
    return new ProducerPerformance(stream, numTopics, numSlowTopics, numParts, verifyKeys, multiFlushers,
        false, false, false, false, msgSize, props).run(numMsgs, numMsgs / 1000, numBatches, batchSleepMs);
  }

  /**
   * Sends numMsgsPerPartition records to each partition of numTopics topics, in numBatches
   * batches with batchSleepMs between them. The producer places them in turn (roundRobin) or by
   * the hash of their key (hashKey); otherwise the record names its partition.
   */
  public static boolean runStressTest(String stream, int numMsgsPerPartition, int numTopics, int numParts,
      int numBatches, long batchSleepMs, boolean verifyKeys, boolean multiFlushers, boolean printProgress,
      boolean roundRobin, boolean hashKey) throws IOException {
    return new ProducerPerformance(stream, numTopics, 0, numParts, verifyKeys, multiFlushers, printProgress,
        roundRobin, hashKey, false, STRESS_MSG_SIZE, props(multiFlushers))
        .run(numMsgsPerPartition * numParts, 0, numBatches, batchSleepMs);
  }

  /**
   * Sends perTopic records to each fast topic and slowPerTopic to each slow one, spread evenly
   * among the others.
   */
  boolean run(int perTopic, int slowPerTopic, int numBatches, long batchSleepMs) {
    Check[][] checks = new Check[numTopics + numSlowTopics][numParts];
    for (int t = 0; t < checks.length; t++) {
      for (int p = 0; p < numParts; p++) {
        checks[t][p] = new Check(stream + ":topic" + t, roundRobin ? -1 : p);
      }
    }
    long total = (long) numTopics * perTopic + (long) numSlowTopics * slowPerTopic;
    int slowStep = slowPerTopic == 0 ? Integer.MAX_VALUE : Math.max(1, perTopic / slowPerTopic);
    long sent = 0;
    long start = System.currentTimeMillis();
    KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props);
    try {
      for (int b = 0; b < numBatches; b++) {
        int end = (int) ((long) perTopic * (b + 1) / numBatches);
        for (int i = (int) ((long) perTopic * b / numBatches); i < end; i++) {
          for (int t = 0; t < numTopics; t++) {
            send(producer, checks[t], i);
            sent++;
          }
          if (i % slowStep == 0 && i / slowStep < slowPerTopic) {
            for (int t = numTopics; t < checks.length; t++) {
              send(producer, checks[t], i / slowStep);
              sent++;
            }
          }
          if (printProgress && total >= 10 && sent % (total / 10) == 0) {
            System.out.println("sent " + sent + " of " + total + " records to " + stream);
          }
        }
        if (b < numBatches - 1) {
          Thread.sleep(batchSleepMs);
        }
      }
      producer.flush();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      System.out.println("Interrupted after " + sent + " records");
      return false;
    } finally {
      producer.close();
    }
    long ms = Math.max(1, System.currentTimeMillis() - start);
    System.out.println(stream + ": " + sent + " records in " + ms + " ms, " + (sent * 1000 / ms)
        + " records/s, " + acks.get() + " acknowledged, " + failures.get() + " failed");
    return sent == total && acks.get() == total && failures.get() == 0;
  }

  /** The i-th record of a topic: partition i in turn, sequence i / partitions within it. */
  private void send(KafkaProducer<byte[], byte[]> producer, Check[] topicChecks, int i) {
    int p = i % numParts;
    int seq = i / numParts;
    String topic = topicChecks[0].topic;
    ProducerRecord<byte[], byte[]> record;
    if (roundRobin) {
      record = new ProducerRecord<>(topic, null, value);
    } else if (hashKey) {
      byte[] key = (topic + ":" + i).getBytes(StandardCharsets.UTF_8);
      p = Utils.toPositive(Utils.murmur2(key)) % numParts;
      record = new ProducerRecord<>(topic, key, value);
    } else {
      byte[] key = verifyKeys ? (topic + ":" + p + ":" + seq).getBytes(StandardCharsets.UTF_8) : sharedKey;
      record = new ProducerRecord<>(topic, p, key, value);
    }
    if (headers) {
      record.headers().add("partition", Integer.toString(p).getBytes(StandardCharsets.UTF_8));
      record.headers().add("seq", Integer.toString(seq).getBytes(StandardCharsets.UTF_8));
    }
    producer.send(record, topicChecks[p]);
  }

  /** Verifies the acknowledgements of one partition, or of a whole topic for partition -1. */
  private final class Check implements Callback {
    final String topic;
    final int partition;
    long lastOffset = -1;

    Check(String topic, int partition) {
      this.topic = topic;
      this.partition = partition;
    }

    @Override
    public synchronized void onCompletion(RecordMetadata metadata, Exception exception) {
      acks.incrementAndGet();
      String error = null;
      if (exception != null) {
        error = exception.toString();
      } else if (!metadata.topic().equals(topic)
          || (partition >= 0 ? metadata.partition() != partition
              : metadata.partition() < 0 || metadata.partition() >= numParts)) {
        error = "acknowledged as " + metadata.topic() + " partition " + metadata.partition();
      } else if (ordered && partition >= 0 && metadata.offset() <= lastOffset) {
        error = "offset " + metadata.offset() + " after " + lastOffset;
      }
      if (error != null) {
        if (failures.incrementAndGet() <= 10) {
          System.out.println("Record to " + topic + " partition " + partition + ": " + error);
        }
      } else {
        lastOffset = metadata.offset();
      }
    }
  }
}
