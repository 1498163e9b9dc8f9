/*
 * Stand-in for the stream server (see the README): the in-memory engine, one per JVM, shared by
 * every client in it. It holds streams, their topics and partitions, cursors and producer ids.
 * Log compaction is the Compactor's work.
 */
package com.galvitor.fs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public final class LocalStreamServer implements StreamServer {

  static final LocalStreamServer INSTANCE = new LocalStreamServer();

  private static final Pattern TOPIC_NAME = Pattern.compile("[A-Za-z0-9._-]+");

  private final Map<String, StreamState> streams = new ConcurrentHashMap<>();
  private final AtomicLong producerIds = new AtomicLong();
  private final Groups groups = new Groups(this);
  private final Compactor compactor = new Compactor(streams);
  /** Topic uniqs are unique in the server: a topic of a recreated stream is not the old one. */
  private final AtomicInteger topicUniqs = new AtomicInteger();

  static final class StreamState {
    final String path;
    volatile StreamDesc desc;
    /** Every topic ever created under each name, the newest last; deleted ones stay for their meta. */
    final Map<String, TopicState> topics = new ConcurrentHashMap<>();
    /** group -> "topic/uniq" -> partition -> cursor */
    final Map<String, Map<String, Map<Integer, Cursor>>> cursors = new HashMap<>();
    /** producer id -> when it was last used and its last sequence per "topic/uniq/partition" */
    final Map<Long, ProducerState> producers = new HashMap<>();

    StreamState(String path, StreamDesc desc) {
      this.path = path;
      this.desc = desc;
    }
  }

  static final class TopicState {
    final String name;
    final int uniq;
    volatile boolean deleted;
    volatile boolean logAppendTime;
    volatile List<Partition> partitions;

    TopicState(String name, int uniq, int partitions, boolean logAppendTime) {
      this.name = name;
      this.uniq = uniq;
      this.logAppendTime = logAppendTime;
      List<Partition> list = new ArrayList<>();
      for (int i = 0; i < partitions; i++) {
        list.add(new Partition());
      }
      this.partitions = Collections.unmodifiableList(list);
    }

    String key() {
      return name + "/" + uniq;
    }
  }

  static final class ProducerState {
    long lastUsed;
    final Map<String, long[]> lastSeqAndOffset = new HashMap<>();
  }

  /** One partition's records, oldest first, with offsets that only grow. */
  static final class Partition {
    final ArrayList<Message> messages = new ArrayList<>();
    /** Index of the first record still held; records before it are expired. */
    int head;
    long nextOffset;
    boolean compacted;
    long lastCompactionMs;
    long lastCompactedMs;
    /** Compaction has seen the records below this offset; the time a kept tombstone is due, or 0. */
    long compactedEnd;
    long tombstoneDueMs;

    synchronized long append(List<Message> in, boolean logAppendTime, String producer) {
      long now = System.currentTimeMillis();
      long first = nextOffset;
      for (Message m : in) {
        m.offset = nextOffset++;
        m.appendTime = now;
        if (logAppendTime) {
          m.timestamp = now;
        }
        m.producer = producer;
        messages.add(m);
      }
      return first;
    }

    /** Drops the records older than the time to live; 0 keeps them for ever. */
    synchronized void expire(long ttlSec) {
      if (ttlSec <= 0) {
        return;
      }
      long oldest = System.currentTimeMillis() - ttlSec * 1000;
      while (head < messages.size() && messages.get(head).appendTime < oldest) {
        messages.set(head++, null);
      }
      if (head > 1024 && head > messages.size() / 2) {
        messages.subList(0, head).clear();
        head = 0;
      }
    }

    synchronized long startOffset() {
      return head < messages.size() ? messages.get(head).offset : nextOffset;
    }

    /** Index of the first held record whose offset is at or above the given one. */
    int indexOf(long offset) {
      int lo = head;
      int hi = messages.size();
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (messages.get(mid).offset < offset) {
          lo = mid + 1;
        } else {
          hi = mid;
        }
      }
      return lo;
    }

    synchronized FetchResult read(long offset, int maxBytes, int maxRecords, boolean logAppendTime) {
      List<Message> out = new ArrayList<>();
      long bytes = 0;
      for (int i = indexOf(offset); i < messages.size() && out.size() < maxRecords; i++) {
        Message m = messages.get(i);
        bytes += m.size();
        if (bytes > maxBytes && !out.isEmpty()) {
          break;
        }
        out.add(m);
      }
      return new FetchResult(out, startOffset(), nextOffset, logAppendTime);
    }

    synchronized long[] offsetForTime(long timestamp) {
      for (int i = head; i < messages.size(); i++) {
        Message m = messages.get(i);
        if (m.timestamp >= timestamp) {
          return new long[] {m.offset, m.timestamp};
        }
      }
      return null;
    }
  }

  private LocalStreamServer() {
  }

  /** The stream, or null when there is none. */
  StreamState streamState(String path) {
    return streams.get(StreamServer.canonicalPath(path));
  }

  private StreamState stream(String path) throws ServerException {
    StreamState s = streams.get(StreamServer.canonicalPath(path));
    if (s == null) {
      throw new ServerException(ServerException.ENOENT, "Stream " + path + " does not exist");
    }
    return s;
  }

  private static void check(String perms, User user, String what) throws ServerException {
    if (!Perms.allows(perms, user)) {
      throw new ServerException(ServerException.EACCES, "Permission denied: " + user + " may not " + what);
    }
  }

  private static TopicState live(StreamState s, String topic) throws ServerException {
    TopicState t = s.topics.get(topic);
    if (t == null || t.deleted) {
      throw new ServerException(ServerException.ENOENT, "Topic " + s.path + ":" + topic + " does not exist");
    }
    return t;
  }

  private static TopicState live(StreamState s, String topic, int uniq) throws ServerException {
    TopicState t = live(s, topic);
    if (uniq != -1 && t.uniq != uniq) {
      throw new ServerException(ServerException.ENOENT, "Topic " + s.path + ":" + topic + " was deleted");
    }
    return t;
  }

  private static Partition partition(StreamState s, TopicState t, int partition) throws ServerException {
    List<Partition> parts = t.partitions;
    if (partition < 0 || partition >= parts.size()) {
      throw new ServerException(ServerException.ENOENT, "Partition " + partition + " of " + s.path + ":"
          + t.name + " does not exist");
    }
    Partition p = parts.get(partition);
    p.expire(s.desc.timeToLiveSec);
    return p;
  }

  private static void checkTopicName(String topic) {
    if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
      throw new IllegalArgumentException("Invalid topic name '" + topic + "'");
    }
  }

  @Override
  public synchronized void createStream(User user, String path, StreamDesc desc) throws IOException {
    String p = StreamServer.canonicalPath(path);
    if (desc == null) {
      throw new IllegalArgumentException("Missing stream descriptor");
    }
    StreamDesc d = StreamDesc.defaults(user.name).with(desc);
    d.validate();
    if (d.compact) {
      throw new IllegalArgumentException("Log compaction can only be turned on by editing a stream");
    }
    if (streams.containsKey(p)) {
      throw new ServerException(ServerException.EEXIST, "Stream " + path + " exists");
    }
    streams.put(p, new StreamState(p, d));
  }

  @Override
  public synchronized void editStream(User user, String path, StreamDesc edits) throws IOException {
    StreamState s = stream(path);
    check(s.desc.adminPerms, user, "edit " + path);
    StreamDesc d = s.desc.with(edits);
    d.validate();
    s.desc = d;
  }

  @Override
  public StreamDesc getStreamDesc(User user, String path) throws IOException {
    return stream(path).desc.copy();
  }

  @Override
  public synchronized void deleteStream(User user, String path) throws IOException {
    StreamState s = stream(path);
    check(s.desc.adminPerms, user, "delete " + path);
    for (TopicState t : s.topics.values()) {
      t.deleted = true;
    }
    streams.remove(s.path);
  }

  @Override
  public boolean streamExists(User user, String path) {
    return streams.containsKey(StreamServer.canonicalPath(path));
  }

  @Override
  public void createTopic(User user, String stream, String topic, int partitions, Boolean logAppendTime)
      throws IOException {
    StreamState s = stream(stream);
    check(s.desc.topicPerms, user, "create topics in " + stream);
    create(s, topic, partitions, logAppendTime);
  }

  private TopicState create(StreamState s, String topic, int partitions, Boolean logAppendTime)
      throws ServerException {
    checkTopicName(topic);
    synchronized (s) {
      if (partitions == 0) {
        partitions = s.desc.defaultPartitions;
      }
      if (partitions < 0 || partitions >= StreamDesc.MAX_PARTITIONS) {
        throw new IllegalArgumentException("Invalid number of partitions " + partitions);
      }
      TopicState old = s.topics.get(topic);
      if (old != null && !old.deleted) {
        throw new ServerException(ServerException.EEXIST, "Topic " + s.path + ":" + topic + " exists");
      }
      TopicState t = new TopicState(topic, topicUniqs.incrementAndGet(), partitions,
          logAppendTime != null ? logAppendTime : s.desc.logAppendTime);
      s.topics.put(topic, t);
      return t;
    }
  }

  @Override
  public void editTopic(User user, String stream, String topic, int partitions, Boolean logAppendTime)
      throws IOException {
    StreamState s = stream(stream);
    check(s.desc.topicPerms, user, "edit topics in " + stream);
    synchronized (s) {
      TopicState t = live(s, topic);
      if (partitions != 0) {
        if (partitions < t.partitions.size() || partitions >= StreamDesc.MAX_PARTITIONS) {
          throw new IllegalArgumentException("A topic's partitions can only grow, up to "
              + (StreamDesc.MAX_PARTITIONS - 1) + ": " + partitions);
        }
        List<Partition> list = new ArrayList<>(t.partitions);
        while (list.size() < partitions) {
          list.add(new Partition());
        }
        t.partitions = Collections.unmodifiableList(list);
      }
      if (logAppendTime != null) {
        t.logAppendTime = logAppendTime;
      }
    }
  }

  @Override
  public void deleteTopic(User user, String stream, String topic) throws IOException {
    StreamState s = stream(stream);
    check(s.desc.topicPerms, user, "delete topics in " + stream);
    synchronized (s) {
      TopicState t = live(s, topic);
      t.deleted = true;
      for (Map<String, Map<Integer, Cursor>> byTopic : s.cursors.values()) {
        byTopic.remove(t.key());
      }
    }
  }

  @Override
  public TopicMeta getTopic(User user, String stream, String topic) throws IOException {
    StreamState s = stream(stream);
    TopicState t = s.topics.get(topic);
    if (t == null) {
      throw new ServerException(ServerException.ENOENT, "Topic " + stream + ":" + topic + " does not exist");
    }
    return meta(s, t);
  }

  private static TopicMeta meta(StreamState s, TopicState t) {
    TopicMeta m = new TopicMeta();
    m.stream = s.path;
    m.topic = t.name;
    m.uniq = t.uniq;
    m.deleted = t.deleted;
    m.logAppendTime = t.logAppendTime;
    List<Partition> parts = t.partitions;
    int n = parts.size();
    m.startOffsets = new long[n];
    m.endOffsets = new long[n];
    m.compacted = new boolean[n];
    m.lastCompactionMs = new long[n];
    m.lastCompactedMs = new long[n];
    for (int i = 0; i < n; i++) {
      Partition p = parts.get(i);
      p.expire(s.desc.timeToLiveSec);
      synchronized (p) {
        m.startOffsets[i] = p.startOffset();
        m.endOffsets[i] = p.nextOffset;
        m.compacted[i] = p.compacted;
        m.lastCompactionMs[i] = p.lastCompactionMs;
        m.lastCompactedMs[i] = p.lastCompactedMs;
      }
    }
    return m;
  }

  @Override
  public List<TopicMeta> listTopics(User user, String stream) throws IOException {
    StreamState s = stream(stream);
    List<TopicMeta> out = new ArrayList<>();
    for (TopicState t : s.topics.values()) {
      if (!t.deleted) {
        out.add(meta(s, t));
      }
    }
    return out;
  }

  @Override
  public TopicMeta autoCreateTopic(User user, String stream, String topic) throws IOException {
    StreamState s = stream(stream);
    synchronized (s) {
      TopicState t = s.topics.get(topic);
      if (t == null || t.deleted) {
        if (!s.desc.autoCreateTopics) {
          throw new ServerException(ServerException.ENOENT, "Topic " + stream + ":" + topic
              + " does not exist and the stream doesn't create topics on demand");
        }
        check(s.desc.producePerms, user, "produce to " + stream);
        t = create(s, topic, 0, null);
      }
      return meta(s, t);
    }
  }

  @Override
  public long produce(User user, String stream, String topic, int uniq, int partition,
      List<Message> messages, long producerId, int firstSeq) throws IOException {
    StreamState s = stream(stream);
    check(s.desc.producePerms, user, "produce to " + stream);
    TopicState t = live(s, topic, uniq);
    Partition p = partition(s, t, partition);
    if (producerId == -1) {
      return p.append(messages, t.logAppendTime, user.name);
    }
    String key = t.key() + "/" + partition;
    synchronized (s) {
      long now = System.currentTimeMillis();
      long expiryMs = s.desc.producerIdExpirySecs * 1000L;
      s.producers.values().removeIf(ps -> now - ps.lastUsed > expiryMs);
      ProducerState ps = s.producers.computeIfAbsent(producerId, id -> new ProducerState());
      ps.lastUsed = now;
      long[] last = ps.lastSeqAndOffset.get(key);
      int skip = last == null ? 0 : (int) Math.max(0, Math.min(messages.size(), last[0] + 1 - firstSeq));
      long offset = skip == messages.size()
          ? last[1] - (last[0] - firstSeq)
          : p.append(messages.subList(skip, messages.size()), t.logAppendTime, user.name) - skip;
      ps.lastSeqAndOffset.put(key, new long[] {firstSeq + messages.size() - 1, offset + messages.size() - 1});
      return offset;
    }
  }

  @Override
  public long newProducerId(User user, String stream) throws IOException {
    stream(stream);
    return producerIds.incrementAndGet();
  }

  @Override
  public FetchResult fetch(User user, String stream, String topic, int uniq, int partition, long offset,
      int maxBytes, int maxRecords) throws IOException {
    StreamState s = stream(stream);
    check(s.desc.consumePerms, user, "consume from " + stream);
    TopicState t = live(s, topic, uniq);
    return partition(s, t, partition).read(offset, maxBytes, maxRecords, t.logAppendTime);
  }

  @Override
  public long[] offsetForTime(User user, String stream, String topic, int partition, long timestamp)
      throws IOException {
    StreamState s = stream(stream);
    check(s.desc.consumePerms, user, "consume from " + stream);
    return partition(s, live(s, topic), partition).offsetForTime(timestamp);
  }

  @Override
  public void commit(User user, String stream, String group, String topic, int uniq, List<Cursor> cursors)
      throws IOException {
    StreamState s = stream(stream);
    check(s.desc.consumePerms, user, "consume from " + stream);
    synchronized (s) {
      TopicState t = live(s, topic, uniq);
      Map<Integer, Cursor> byPartition = s.cursors.computeIfAbsent(group, g -> new HashMap<>())
          .computeIfAbsent(t.key(), k -> new HashMap<>());
      for (Cursor c : cursors) {
        partition(s, t, c.partition);
        byPartition.put(c.partition, new Cursor(group, topic, c.partition, c.offset, c.metadata));
      }
    }
  }

  @Override
  public List<Cursor> listCursors(User user, String stream, String group, String topic, int partition)
      throws IOException {
    StreamState s = stream(stream);
    List<Cursor> out = new ArrayList<>();
    synchronized (s) {
      for (Map.Entry<String, Map<String, Map<Integer, Cursor>>> g : s.cursors.entrySet()) {
        if (group != null && !group.equals(g.getKey())) {
          continue;
        }
        for (Map<Integer, Cursor> byPartition : g.getValue().values()) {
          for (Cursor c : byPartition.values()) {
            if ((topic == null || topic.equals(c.topic)) && (partition == -1 || partition == c.partition)) {
              out.add(c);
            }
          }
        }
      }
    }
    out.sort((a, b) -> a.group.equals(b.group)
        ? (a.topic.equals(b.topic) ? Integer.compare(a.partition, b.partition) : a.topic.compareTo(b.topic))
        : a.group.compareTo(b.group));
    return out;
  }

  @Override
  public void deleteCursors(User user, String stream, String group, String topic, int partition)
      throws IOException {
    StreamState s = stream(stream);
    check(s.desc.consumePerms, user, "consume from " + stream);
    synchronized (s) {
      for (Map.Entry<String, Map<String, Map<Integer, Cursor>>> g : s.cursors.entrySet()) {
        if (group == null || group.equals(g.getKey())) {
          for (Map<Integer, Cursor> byPartition : g.getValue().values()) {
            byPartition.values().removeIf(c ->
                (topic == null || topic.equals(c.topic)) && (partition == -1 || partition == c.partition));
          }
        }
      }
    }
  }

  @Override
  public GroupState heartbeat(User user, String group, String memberId, List<String> topics, String pattern,
      long ackedGeneration) {
    return groups.heartbeat(group, memberId, topics, pattern, ackedGeneration);
  }

  @Override
  public List<String[]> listAssigns(User user, String stream) throws IOException {
    return groups.assignments(stream(stream).path);
  }

  @Override
  public void joinGroup(User user, String group, String memberId, byte[] metadata) {
    groups.join(group, memberId, metadata);
  }

  @Override
  public JoinState joinState(User user, String group, String memberId) {
    return groups.joinState(group, memberId);
  }

  @Override
  public void leaveGroup(User user, String group, String memberId) {
    groups.leave(group, memberId);
  }

  @Override
  public void compactTopicNow(User user, String stream, String topic) throws IOException {
    StreamState s = stream(stream);
    check(s.desc.adminPerms, user, "compact topics of " + stream);
    if (!s.desc.compact) {
      throw new ServerException(ServerException.EINVAL, "Log compaction is off for " + stream);
    }
    compactor.request(s, live(s, topic));
  }

  @Override
  public void checkConsumePerms(User user, String stream) throws IOException {
    check(stream(stream).desc.consumePerms, user, "consume from " + stream);
  }
}
