package com.galvitor.streams.demo.drill;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Fills a stream with sales records, one topic a region, to be read back as a table. Record i
 * goes to region i % 4 and, within its region, to partition (i / 4) % partitions, so every
 * partition of every region gets records. The topics are created on the first send, with the
 * stream's default partitions.
 */
public class Producer {
  static final String[] REGIONS = {"US_NORTH", "US_SOUTH", "US_EAST", "US_WEST"};

  private final String stream;
  private final int partitions;
  private final int messages;

  public Producer(String stream, int partitions, int messages) {
    this.stream = stream;
    this.partitions = partitions;
    this.messages = messages;
  }

  /** Sends the records and returns when all are stored; IOException if any was not. */
  public void run() throws IOException {
    Properties props = new Properties();
    props.put("key.serializer", StringSerializer.class.getName());
    props.put("value.serializer", StringSerializer.class.getName());
    AtomicReference<Exception> failure = new AtomicReference<>();
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
      for (int i = 0; i < messages; i++) {
        String region = REGIONS[i % REGIONS.length];
        String value = "{\"id\":" + i + ",\"region\":\"" + region + "\",\"amount\":" + (i * 37 % 1000) + "}";
        producer.send(new ProducerRecord<>(stream + ":" + region, i / REGIONS.length % partitions, "sale" + i,
            value), (metadata, e) -> failure.compareAndSet(null, e));
      }
      producer.flush();
    }
    if (failure.get() != null) {
      throw new IOException("Sending to " + stream + " failed", failure.get());
    }
  }
}
