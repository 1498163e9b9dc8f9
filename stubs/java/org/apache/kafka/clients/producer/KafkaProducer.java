/*
 * Stand-in for the forked Kafka producer of the stream client (see the README). It shadows the
 * class of the same name in kafka-clients and does the producer's work on the stream server
 * (com.galvitor.fs.server.StreamServer): topics are "/stream:topic", or bare names in the
 * stream set by streams.producer.default.stream; bootstrap.servers plays no part.
 */
package org.apache.kafka.clients.producer;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.fs.server.Message;
import com.galvitor.fs.server.ServerException;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.TopicMeta;
import com.galvitor.fs.server.User;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import org.apache.kafka.clients.producer.internals.ProducerInterceptors;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends records to stream topics. A send resolves the topic (creating it when the stream allows
 * it) and its partition at once, and buffers the record with the others of its partition; flusher
 * threads hand each partition's records to the server in send order, when the partition holds
 * batch.size bytes, when its oldest record has waited streams.buffer.max.time.ms, or on flush()
 * and close(). Every record completes its future and callback once, with metadata also on failure:
 * partition -1 when the producer refused the record, the record's partition when the server did.
 */
public class KafkaProducer<K, V> implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaProducer.class);
  private static final Marlinserver.MarlinConfigDefaults NAMES =
      Marlinserver.MarlinConfigDefaults.getDefaultInstance();
  private static final String DEFAULT_STREAM = "streams.producer.default.stream";
  private static final Pattern TOPIC_NAME = Pattern.compile("[A-Za-z0-9._-]+");
  /** What a buffered record costs beside its key and value, for batch.size and buffer.memory. */
  private static final int RECORD_OVERHEAD = 64;
  /** The streams this process deleted, by path, with System.nanoTime(): see streamDeleted. */
  private static final Map<String, Long> DELETED_STREAMS = new ConcurrentHashMap<>();
  /** A System.nanoTime() before any: a stream never deleted. */
  private static final long NEVER = System.nanoTime() - Long.MAX_VALUE / 2;

  private final StreamServer server = StreamServer.get();
  private final User user = User.current();
  private final Serializer<K> keySerializer;
  private final Serializer<V> valueSerializer;
  private final ProducerInterceptors<K, V> interceptors;
  private final Partitioner partitioner;
  private final String defaultStream;
  private final long maxAgeNanos;
  private final long lingerMs;
  private final long batchSize;
  private final long bufferMemory;
  private final boolean idempotent;
  private final long deliveryTimeoutMs;
  private final long retryBackoffMs;
  private final AtomicInteger roundRobin = new AtomicInteger();

  /** Topics by the name records give, as last read from the server. */
  private final Map<String, TopicEntry> topics = new ConcurrentHashMap<>();
  private final long createdNanos = System.nanoTime();
  /** Producer ids for idempotent produce, by stream. */
  private final Map<String, Long> producerIds = new ConcurrentHashMap<>();

  // The buffer; everything below is guarded by lock.
  private final ReentrantLock lock = new ReentrantLock();
  /** Flushers wait here for partitions to send. */
  private final Condition work = lock.newCondition();
  /** Senders wait here for buffer space. */
  private final Condition space = lock.newCondition();
  /** flush() and close() wait here for sent batches. */
  private final Condition progress = lock.newCondition();
  /** Each topic's partitions, by TopicEntry.key. */
  private final Map<String, Part[]> parts = new HashMap<>();
  private final List<Part> allParts = new ArrayList<>();
  /** Partitions whose records are to be sent, in the order they became so. */
  private final ArrayDeque<Part> runnable = new ArrayDeque<>();
  /** Partitions that got a first record, oldest first, to be sent when the record has lingered. */
  private final ArrayDeque<Linger> lingering = new ArrayDeque<>();
  private long buffered;
  private int spaceWaiters;
  private volatile boolean closed;
  private final List<Thread> flushers = new ArrayList<>();

  public KafkaProducer(Properties properties) {
    this(toMap(properties), null, null);
  }

  public KafkaProducer(Properties properties, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
    this(toMap(properties), keySerializer, valueSerializer);
  }

  public KafkaProducer(Map<String, Object> configs) {
    this(configs, null, null);
  }

  @SuppressWarnings("unchecked")
  public KafkaProducer(Map<String, Object> configs, Serializer<K> keySerializer,
      Serializer<V> valueSerializer) {
    this.keySerializer = keySerializer != null ? keySerializer
        : configured((Serializer<K>) instance(configs, "key.serializer", Serializer.class), configs, true);
    this.valueSerializer = valueSerializer != null ? valueSerializer
        : configured((Serializer<V>) instance(configs, "value.serializer", Serializer.class), configs, false);
    List<ProducerInterceptor<K, V>> list = new ArrayList<>();
    for (Object c : classes(configs.get("interceptor.classes"))) {
      ProducerInterceptor<K, V> interceptor =
          (ProducerInterceptor<K, V>) newInstance(c, ProducerInterceptor.class);
      interceptor.configure(configs);
      list.add(interceptor);
    }
    this.interceptors = list.isEmpty() ? null : new ProducerInterceptors<>(list);
    Object partitionerClass = configs.get(NAMES.getPartitioner());
    this.partitioner = partitionerClass == null ? null : newInstance(partitionerClass, Partitioner.class);
    if (partitioner != null) {
      partitioner.configure(configs);
    }
    Object stream = configs.get(DEFAULT_STREAM);
    this.defaultStream = stream == null ? null : stream.toString();
    this.maxAgeNanos = TimeUnit.MILLISECONDS.toNanos(longValue(configs, NAMES.getMetadataMaxAge(), 300000));
    this.lingerMs = longValue(configs, NAMES.getBufferTime(), 1000);
    this.batchSize = longValue(configs, "batch.size", 16384);
    this.bufferMemory = longValue(configs, "buffer.memory", 32L * 1024 * 1024);
    this.idempotent = boolValue(configs, "enable.idempotence", false);
    this.deliveryTimeoutMs = longValue(configs, "delivery.timeout.ms", 120000);
    this.retryBackoffMs = longValue(configs, "retry.backoff.ms", 100);
    // In parallel, partitions are flushed by several threads at once; one partition's records
    // still go in send order. Otherwise one thread sends everything in the order it was buffered.
    boolean parallel = boolValue(configs, NAMES.getParallelFlushersPerPartition(), true);
    int threads = parallel ? Runtime.getRuntime().availableProcessors() : 1;
    for (int i = 0; i < threads; i++) {
      Thread t = new Thread(this::runFlusher, "streams-producer-flusher-" + i);
      t.setDaemon(true);
      flushers.add(t);
      t.start();
    }
  }

  public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
    return send(record, null);
  }

  public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
    ProducerRecord<K, V> rec = interceptors == null ? record : interceptors.onSend(record);
    Pending pending = new Pending(fullName(rec.topic()), callback);
    try {
      if (closed) {
        throw new IllegalStateException("Cannot send after the producer is closed");
      }
      TopicEntry topic = topic(pending.topic);
      byte[] key = keySerializer.serialize(rec.topic(), rec.headers(), rec.key());
      byte[] value = valueSerializer.serialize(rec.topic(), rec.headers(), rec.value());
      int partition = partition(rec, key, value, topic);
      Header[] headers = rec.headers().toArray();
      String[] headerKeys = null;
      byte[][] headerValues = null;
      if (headers.length > 0) {
        headerKeys = new String[headers.length];
        headerValues = new byte[headers.length][];
        for (int i = 0; i < headers.length; i++) {
          headerKeys[i] = headers[i].key();
          headerValues[i] = headers[i].value();
        }
      }
      long timestamp = rec.timestamp() != null ? rec.timestamp() : System.currentTimeMillis();
      pending.message = new Message(timestamp, key, value, headerKeys, headerValues);
      append(topic, partition, pending);
    } catch (RuntimeException e) {
      complete(pending, -1, -1, 0, e);
    }
    return pending;
  }

  /** Sends every buffered record and waits until all that were sent before this call completed. */
  public void flush() {
    lock.lock();
    try {
      if (closed) {
        return;
      }
      List<Part> waitFor = new ArrayList<>();
      List<Long> targets = new ArrayList<>();
      for (Part part : allParts) {
        if (part.completed < part.appended) {
          waitFor.add(part);
          targets.add(part.appended);
        }
      }
      drainAll();
      for (int i = 0; i < waitFor.size(); ) {
        if (waitFor.get(i).completed >= targets.get(i)) {
          i++;
        } else {
          progress.await();
        }
      }
    } catch (InterruptedException e) {
      throw new InterruptException(e);
    } finally {
      lock.unlock();
    }
  }

  /** The partitions of the topic, created first when the stream creates topics on demand. */
  public List<PartitionInfo> partitionsFor(String topic) {
    return topic(fullName(topic)).partitionInfos();
  }

  @Override
  public void close() {
    close(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
  }

  /**
   * Sends what is buffered and waits for it at most the timeout; records still unsent then fail.
   * A second close does nothing.
   */
  public void close(long timeout, TimeUnit unit) {
    List<Pending> unsent = new ArrayList<>();
    lock.lock();
    try {
      if (closed) {
        return;
      }
      closed = true;
      drainAll();
      work.signalAll();
      space.signalAll();
      long deadline = System.currentTimeMillis() + Math.min(unit.toMillis(timeout), Long.MAX_VALUE / 2);
      try {
        for (long left = deadline - System.currentTimeMillis(); buffered > 0 && left > 0;
            left = deadline - System.currentTimeMillis()) {
          progress.await(left, TimeUnit.MILLISECONDS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      for (Part part : allParts) {
        unsent.addAll(part.records);
        part.completed += part.records.size();
        buffered -= part.bytes;
        part.records = new ArrayList<>();
        part.bytes = 0;
        part.queued = false;
      }
      runnable.clear();
      progress.signalAll();
    } finally {
      lock.unlock();
    }
    KafkaException closedError = new KafkaException("The producer was closed before the record was sent");
    for (Pending pending : unsent) {
      complete(pending, -1, -1, 0, closedError);
    }
    for (Thread t : flushers) {
      if (t != Thread.currentThread()) {
        try {
          t.join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    if (interceptors != null) {
      interceptors.close();
    }
    Utils.closeQuietly(partitioner, "partitioner");
    Utils.closeQuietly(keySerializer, "key serializer");
    Utils.closeQuietly(valueSerializer, "value serializer");
  }

  /**
   * Tells the producers of this process that the process deleted the stream (the admin calls it).
   * A producer made before drops what it knew of the stream and refuses the stream's topics until
   * its metadata is due again, metadata.max.age.ms after the delete.
   */
  public static void streamDeleted(String streamPath) {
    DELETED_STREAMS.put(StreamServer.canonicalPath(streamPath), System.nanoTime());
  }

  /** A record's topic as "stream:topic": a bare name is in the default stream. */
  private String fullName(String topic) {
    return topic.indexOf(':') < 0 && defaultStream != null ? defaultStream + ":" + topic : topic;
  }

  /** The topic, read again from the server when the last read is older than metadata.max.age.ms. */
  private TopicEntry topic(String name) {
    TopicEntry entry = topics.get(name);
    long now = System.nanoTime();
    if (entry != null && now - entry.readNanos < maxAgeNanos
        && deletedAt(entry.stream) - entry.readNanos < 0) {
      return entry;
    }
    int colon = name.indexOf(':');
    if (colon < 0) {
      throw new InvalidTopicException("Topic " + name + " names no stream: give \"/stream:topic\" or set "
          + DEFAULT_STREAM);
    }
    String stream = name.substring(0, colon);
    String topic = name.substring(colon + 1);
    if (!stream.startsWith("/") || !TOPIC_NAME.matcher(topic).matches()) {
      throw new InvalidTopicException("Invalid topic name " + name);
    }
    long deleted = deletedAt(StreamServer.canonicalPath(stream));
    if (deleted - createdNanos > 0 && now - deleted < maxAgeNanos) {
      throw new UnknownTopicOrPartitionException("Stream " + stream + " was deleted");
    }
    TopicMeta meta;
    try {
      meta = server.autoCreateTopic(user, stream, topic);
    } catch (IOException e) {
      topics.remove(name);
      throw error(e);
    }
    entry = new TopicEntry(name, meta, now);
    topics.put(name, entry);
    return entry;
  }

  private static long deletedAt(String stream) {
    Long deleted = DELETED_STREAMS.get(stream);
    return deleted == null ? NEVER : deleted;
  }

  private int partition(ProducerRecord<K, V> rec, byte[] key, byte[] value, TopicEntry topic) {
    int partition;
    if (rec.partition() != null) {
      partition = rec.partition();
    } else if (partitioner != null) {
      partition = partitioner.partition(topic.name, rec.key(), key, rec.value(), value, topic.cluster());
    } else if (key != null) {
      partition = Utils.toPositive(Utils.murmur2(key)) % topic.partitions;
    } else {
      partition = Utils.toPositive(roundRobin.getAndIncrement()) % topic.partitions;
    }
    if (partition < 0 || partition >= topic.partitions) {
      throw new UnknownTopicOrPartitionException("Partition " + partition + " of " + topic.name
          + " does not exist: the topic has " + topic.partitions);
    }
    return partition;
  }

  private void append(TopicEntry topic, int partition, Pending pending) {
    long size = RECORD_OVERHEAD + pending.message.size();
    lock.lock();
    try {
      while (!closed && buffered > 0 && buffered + size > bufferMemory) {
        drainAll();
        spaceWaiters++;
        try {
          space.await();
        } finally {
          spaceWaiters--;
        }
      }
      if (closed) {
        throw new IllegalStateException("Cannot send after the producer is closed");
      }
      Part[] known = parts.get(topic.key);
      if (known == null || known.length < topic.partitions) {
        Part[] grown = known == null ? new Part[topic.partitions] : Arrays.copyOf(known, topic.partitions);
        for (int i = known == null ? 0 : known.length; i < grown.length; i++) {
          grown[i] = new Part(topic, i);
          allParts.add(grown[i]);
        }
        parts.put(topic.key, grown);
        known = grown;
      }
      Part part = known[partition];
      long now = System.currentTimeMillis();
      if (part.records.isEmpty()) {
        part.firstMs = now;
        lingering.add(new Linger(part, now));
        if (lingering.size() == 1) {
          work.signal();
        }
      }
      part.records.add(pending);
      part.bytes += size;
      part.appended++;
      buffered += size;
      if (part.bytes >= batchSize) {
        queue(part);
      }
    } catch (InterruptedException e) {
      throw new InterruptException(e);
    } finally {
      lock.unlock();
    }
  }

  /** Marks the partition's records to be sent: now, or when the batch in flight is done. */
  private void queue(Part part) {
    if (part.busy) {
      part.due = true;
    } else if (!part.queued && !part.records.isEmpty()) {
      part.queued = true;
      runnable.add(part);
      work.signal();
    }
  }

  /** Marks every partition that holds records to be sent. */
  private void drainAll() {
    for (Linger l = lingering.poll(); l != null; l = lingering.poll()) {
      queue(l.part);
    }
  }

  /** Marks the partitions whose first record has lingered; returns ms to the next, or -1. */
  private long lingered(long now) {
    for (Linger l = lingering.peek(); l != null; l = lingering.peek()) {
      if (l.part.firstMs == l.since && !l.part.records.isEmpty() && l.since + lingerMs > now) {
        return l.since + lingerMs - now;
      }
      lingering.poll();
      if (l.part.firstMs == l.since) {
        queue(l.part);
      }
    }
    return -1;
  }

  private void runFlusher() {
    lock.lock();
    try {
      while (true) {
        Part part = runnable.poll();
        if (part == null) {
          long wait = lingered(System.currentTimeMillis());
          part = runnable.poll();
          if (part == null) {
            if (closed) {
              return;
            }
            if (wait < 0) {
              work.await();
            } else {
              work.await(wait, TimeUnit.MILLISECONDS);
            }
            continue;
          }
        }
        part.queued = false;
        part.due = false;
        part.busy = true;
        ArrayList<Pending> batch = part.records;
        long bytes = part.bytes;
        part.records = new ArrayList<>();
        part.bytes = 0;
        lock.unlock();
        try {
          produce(part, batch);
        } finally {
          lock.lock();
        }
        part.busy = false;
        part.completed += batch.size();
        buffered -= bytes;
        if (part.due || closed || part.bytes >= batchSize) {
          queue(part);
        }
        if (spaceWaiters > 0 && buffered <= bufferMemory / 2) {
          space.signalAll();
        }
        progress.signalAll();
      }
    } catch (InterruptedException e) {
      LOG.warn("Producer flusher interrupted", e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Hands the batch to the server and completes its records. When the server can't be reached
   * the batch goes again, with the same sequence numbers when idempotent, until
   * delivery.timeout.ms is over.
   */
  private void produce(Part part, List<Pending> batch) {
    List<Message> messages = new ArrayList<>(batch.size());
    for (Pending p : batch) {
      messages.add(p.message);
    }
    long deadline = System.currentTimeMillis() + deliveryTimeoutMs;
    long base = -1;
    RuntimeException failure = null;
    while (true) {
      try {
        long producerId = idempotent ? producerId(part.stream) : -1;
        base = server.produce(user, part.stream, part.topic, part.uniq, part.partition, messages,
            producerId, part.nextSeq);
        if (idempotent) {
          part.nextSeq += messages.size();
        }
        break;
      } catch (ServerException e) {
        if (e.errno() == ServerException.ENOENT) {
          // The topic the cache names is gone: read it again on the next send.
          topics.values().removeIf(t -> t.key.equals(part.key));
        }
        failure = error(e);
        break;
      } catch (IOException e) {
        if (System.currentTimeMillis() >= deadline) {
          failure = error(e);
          break;
        }
        Utils.sleep(retryBackoffMs);
      } catch (RuntimeException e) {
        failure = e;
        break;
      }
    }
    for (int i = 0; i < batch.size(); i++) {
      complete(batch.get(i), part.partition, base, i, failure);
    }
  }

  private long producerId(String stream) throws IOException {
    Long id = producerIds.get(stream);
    if (id == null) {
      id = server.newProducerId(user, stream);
      producerIds.put(stream, id);
    }
    return id;
  }

  private void complete(Pending pending, int partition, long base, int index, RuntimeException error) {
    Message m = pending.message;
    RecordMetadata metadata = new RecordMetadata(new TopicPartition(pending.topic, partition),
        error == null ? base : -1, index, m == null ? -1 : m.timestamp, null,
        m == null || m.key == null ? -1 : m.key.length, m == null || m.value == null ? -1 : m.value.length);
    if (interceptors != null) {
      interceptors.onAcknowledgement(metadata, error);
    }
    if (pending.callback != null) {
      try {
        pending.callback.onCompletion(metadata, error);
      } catch (RuntimeException e) {
        LOG.error("Callback of a record of " + pending.topic + " failed", e);
      }
    }
    if (error == null) {
      pending.complete(metadata);
    } else {
      pending.completeExceptionally(error);
    }
  }

  private static KafkaException error(IOException e) {
    return e instanceof ServerException && ((ServerException) e).errno() == ServerException.ENOENT
        ? new UnknownTopicOrPartitionException(e.getMessage(), e) : new KafkaException(e.getMessage(), e);
  }

  private static Map<String, Object> toMap(Properties properties) {
    Map<String, Object> map = new HashMap<>();
    for (Map.Entry<Object, Object> e : properties.entrySet()) {
      map.put(e.getKey().toString(), e.getValue());
    }
    return map;
  }

  private static long longValue(Map<String, Object> configs, String name, long otherwise) {
    Object v = configs.get(name);
    return v == null ? otherwise
        : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
  }

  private static boolean boolValue(Map<String, Object> configs, String name, boolean otherwise) {
    Object v = configs.get(name);
    return v == null ? otherwise
        : v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString().trim());
  }

  /** A list of classes or class names, or one string of names separated by commas. */
  private static List<Object> classes(Object value) {
    if (value == null) {
      return Collections.emptyList();
    }
    if (value instanceof List) {
      return new ArrayList<>((List<?>) value);
    }
    if (value instanceof Class) {
      return Collections.singletonList(value);
    }
    List<Object> names = new ArrayList<>();
    for (String name : value.toString().split(",")) {
      if (!name.trim().isEmpty()) {
        names.add(name.trim());
      }
    }
    return names;
  }

  private static Object instance(Map<String, Object> configs, String name, Class<?> type) {
    Object value = configs.get(name);
    if (value == null) {
      throw new ConfigException("Missing required configuration \"" + name + "\"");
    }
    return newInstance(value, type);
  }

  private static <T> T newInstance(Object classOrName, Class<T> type) {
    try {
      Class<?> c = classOrName instanceof Class ? (Class<?>) classOrName
          : Class.forName(classOrName.toString().trim(), true, KafkaProducer.class.getClassLoader());
      return type.cast(Utils.newInstance(c));
    } catch (ClassNotFoundException e) {
      throw new ConfigException("Class " + classOrName + " could not be found", e);
    }
  }

  private static <T> Serializer<T> configured(Serializer<T> serializer, Map<String, Object> configs,
      boolean isKey) {
    serializer.configure(configs, isKey);
    return serializer;
  }

  /** A record from send until the server or the producer has answered; its own future. */
  private static final class Pending extends CompletableFuture<RecordMetadata> {
    final String topic;
    final Callback callback;
    Message message;

    Pending(String topic, Callback callback) {
      this.topic = topic;
      this.callback = callback;
    }
  }

  /** One partition of one server topic: the records buffered for it and its sending state. */
  private static final class Part {
    final String key;
    final String stream;
    final String topic;
    final int uniq;
    final int partition;
    ArrayList<Pending> records = new ArrayList<>();
    long bytes;
    long firstMs;
    /** Records buffered so far, and records completed so far. */
    long appended;
    long completed;
    boolean queued;
    boolean busy;
    /** To be sent as soon as the batch in flight is done. */
    boolean due;
    /** The sequence number of the next record, for idempotent produce. */
    int nextSeq;

    Part(TopicEntry topic, int partition) {
      this.key = topic.key;
      this.stream = topic.stream;
      this.topic = topic.topic;
      this.uniq = topic.uniq;
      this.partition = partition;
    }
  }

  private record Linger(Part part, long since) {
  }

  /** A topic under the name records give, as read at readNanos. */
  private static final class TopicEntry {
    final String name;
    final String stream;
    final String topic;
    final int uniq;
    /** The server's topic: "stream:topic/uniq" with the stream's path as the server has it. */
    final String key;
    final int partitions;
    final long readNanos;
    private List<PartitionInfo> infos;
    private Cluster cluster;

    TopicEntry(String name, TopicMeta meta, long readNanos) {
      this.name = name;
      this.stream = meta.stream;
      this.topic = meta.topic;
      this.uniq = meta.uniq;
      this.key = meta.stream + ":" + meta.topic + "/" + meta.uniq;
      this.partitions = meta.partitions();
      this.readNanos = readNanos;
    }

    synchronized List<PartitionInfo> partitionInfos() {
      if (infos == null) {
        List<PartitionInfo> list = new ArrayList<>();
        for (int i = 0; i < partitions; i++) {
          list.add(new PartitionInfo(name, i, null, new Node[0], new Node[0]));
        }
        infos = Collections.unmodifiableList(list);
      }
      return infos;
    }

    synchronized Cluster cluster() {
      if (cluster == null) {
        cluster = new Cluster(null, Collections.emptyList(), partitionInfos(), Collections.emptySet(),
            Collections.emptySet());
      }
      return cluster;
    }
  }
}
