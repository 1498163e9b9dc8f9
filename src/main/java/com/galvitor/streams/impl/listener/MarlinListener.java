/*
 * Adapts the Kafka consumer API to a stream server that names topics "stream:topic" and tags each
 * topic incarnation with a uniq number. `owned` maps each assigned partition to its position and a
 * buffer of fetched messages. `poll` drains those buffers and refills the empty ones, and
 * positions are resolved lazily from a commit or from auto.offset.reset. Assignment changes come
 * from `subscribe`, `assign` and `unsubscribe`, and from a background thread that heartbeats,
 * refreshes metadata, feeds topic watchers, follows the join group and auto-commits. That thread,
 * like those methods, takes `rebalanceLock` before `lock`, and user callbacks run only after
 * `lock` is released.
 */
package com.galvitor.streams.impl.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.fs.server.Cursor;
import com.galvitor.fs.server.FetchResult;
import com.galvitor.fs.server.GroupState;
import com.galvitor.fs.server.JoinState;
import com.galvitor.fs.server.Message;
import com.galvitor.fs.server.ServerException;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.TopicMeta;
import com.galvitor.fs.server.User;
import com.galvitor.streams.TopicRefreshListListener;
import com.galvitor.streams.TopicRefreshRegexListener;
import com.google.protobuf.ByteString;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.NoOffsetForPartitionException;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.clients.consumer.internals.ConsumerInterceptors;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * The consumer's logic behind KafkaConsumer: subscriptions, assignment, fetching, positions and
 * commits against the stream server. Topics are named "stream:topic"; a bare name belongs to the
 * default stream (streams.consumer.default.stream).
 *
 * A background thread keeps the assignment current: without a group it re-reads the subscribed
 * or assigned topics every metadata.max.age.ms; with a group it heartbeats to the group's
 * coordinator and runs the rebalance callbacks, so that they come without a poll. It also makes
 * the automatic commits, watches topics for the topic refreshers, and follows the join group.
 */
public class MarlinListener<K, V> {
  /** Told of the generations of the join group that join() enters. */
  public interface MarlinJoinCallback {
    /** Every member has joined the generation: its members, their metadata and its leader. */
    void onJoin(Marlinserver.JoinGroupInfo info);

    /** A member joined or left: the group has a new generation that this member must join. */
    void onRejoin(Marlinserver.JoinGroupInfo info);
  }

  /** The offset of the record that marks a partition's end (streams.negativeoffset.record.on.eof). */
  public static final long EOF_OFFSET = -1001;
  /**
   * Sentinel that `drain` recognises by identity, not by its fields: `fetch` queues it to mark a
   * partition's end, and `drain` turns it into a record at EOF_OFFSET.
   */
  private static final Message EOF = new Message(-1, null, null, null, null);
  /**
   * Pause between background rounds, so a group member heartbeats roughly this often plus the time
   * the round's server calls take.
   */
  private static final long HEARTBEAT_MS = 10;

  /**
   * Looked up once per consumer; every server call below passes this user.
   */
  private final StreamServer server = StreamServer.get();
  private final User user = User.current();
  private final Deserializer<K> keyDeserializer;
  private final Deserializer<V> valueDeserializer;
  /**
   * Null when group.id is unset or empty. Null means commits stay in `localCommits`, assignment
   * comes from `refresh`, and there is no group to leave.
   */
  private final String groupId;
  /**
   * Random per consumer instance; it identifies this member in heartbeats, the join group and
   * leaving, and it names the background thread.
   */
  private final String memberId = UUID.randomUUID().toString();
  /**
   * Canonical stream path, or null. With null, bare topic names stay bare and `streamOf` rejects
   * them.
   */
  private final String defaultStream;
  /**
   * Read only by `position(tp, ps)`: "none" throws, "earliest" takes the start offset, and any
   * other value takes the end offset.
   */
  private final String autoOffsetReset;
  private final int maxPartitionFetchBytes;
  private final int fetchMaxBytes;
  private final int maxPollRecords;
  /**
   * Interval between rounds of `refresh` and `watchTopics` in the background loop.
   */
  private final long metadataMaxAgeMs;
  private final boolean autoCommit;
  private final long autoCommitIntervalMs;
  private final boolean eofRecords;
  /**
   * One deadline for all partitions of a `perPartition` call, not a per-request timeout.
   */
  private final long rpcTimeoutMs;
  /**
   * `onConsume` runs on every poll result, `onCommit` after each non-empty commit, and `close`
   * when the consumer closes.
   */
  private final ConsumerInterceptors<K, V> interceptors;

  /**
   * `assign` and `subscribe` exclude each other; only `unsubscribe` or an empty `assign` returns
   * the mode to NONE.
   */
  private enum Mode { NONE, ASSIGN, SUBSCRIBE }

  /**
   * Per-partition state that lives only while the partition stays owned with the same topic uniq.
   * `apply` replaces it when the uniq changes, so a topic recreated under the same name starts
   * with a null position and an empty buffer.
   */
  private static final class PartitionState {
    final int uniq;
    /**
     * Next offset to hand to the caller; null until `position(tp, ps)` resolves it. `drain`
     * advances it only for records actually returned.
     */
    Long position;
    /**
     * Taken from the latest fetch; picks LOG_APPEND_TIME or CREATE_TIME for the records built by
     * `toRecord`.
     */
    boolean logAppendTime;
    /**
     * Keeps the end marker to one per arrival at the end. It is cleared when messages arrive again
     * or on any seek.
     */
    boolean eofSent;
    /**
     * Filled by `fetch` only when empty and emptied by `drain`, so at most one fetch result is
     * buffered per partition.
     */
    final ArrayDeque<Message> fetched = new ArrayDeque<>();

    PartitionState(int uniq) {
      this.uniq = uniq;
    }
  }

  /** A commit made without a group, for the topic whose uniq it names. */
  private record LocalCommit(int uniq, OffsetAndMetadata offset) {
  }

  /** Guards the state below; never held while a user callback runs. */
  private final ReentrantLock lock = new ReentrantLock();
  /** Orders the assignment changes and their callbacks: heartbeats, refreshes, (un)subscribe. */
  private final ReentrantLock rebalanceLock = new ReentrantLock();
  private Mode mode = Mode.NONE;
  /**
   * Qualified partitions from the last non-empty `assign`. `refresh` keeps only those whose topic
   * is live and has that partition number.
   */
  private List<TopicPartition> requested = new ArrayList<>();
  /**
   * Qualified subscribed names. For a pattern subscription it is overwritten with the topics of
   * the latest assignment, which is what `subscription()` returns.
   */
  private List<String> topics;
  /**
   * "canonicalStream:topicRegex", or null for a list subscription; `matching` re-evaluates it on
   * each refresh.
   */
  private String pattern;
  private ConsumerRebalanceListener rebalanceListener;
  /**
   * Insertion order is the base order that `rotated` shifts, so partition fairness depends on this
   * being a LinkedHashMap.
   */
  private final Map<TopicPartition, PartitionState> owned = new LinkedHashMap<>();
  /**
   * May hold partitions that aren't owned; `paused()` filters them out and `drain`/`fetch` only
   * test membership.
   */
  private final Set<TopicPartition> paused = new HashSet<>();
  /** Commits without a group stay here, with the uniq of the topic they were made for. */
  private final Map<TopicPartition, LocalCommit> localCommits = new HashMap<>();
  /** Owned partitions whose stream was deleted: the next poll ends in an exception for them. */
  private final Set<TopicPartition> streamGone = new HashSet<>();
  /**
   * Newest generation whose revocation this member has handled; it is sent in each heartbeat so
   * the server can proceed to assignment.
   */
  private long ackedGeneration = -1;
  /**
   * Newest generation whose assignment has been applied. Later states with the same or a lower
   * generation are ignored.
   */
  private long assignedGeneration = -1;
  /**
   * Starts at 0, so the first background round refreshes and watches at once.
   */
  private long nextRefresh;
  private long nextAutoCommit;
  /**
   * Incremented on every `rotated` call, so each drain and fetch starts one partition further
   * along.
   */
  private int rotate;
  private Pattern watchedRegex;
  private TopicRefreshRegexListener regexWatcher;
  /**
   * Last set reported to the regex watcher; null makes the next comparison differ.
   */
  private Set<String> regexTopics;
  private List<String> watchedList;
  private TopicRefreshListListener listWatcher;
  /**
   * Last set reported to the list watcher; null makes the next comparison differ.
   */
  private Set<TopicPartition> listTopics;
  private MarlinJoinCallback joinCallback;
  /**
   * Both start at -1, so generation 0 is still reported once to each callback.
   */
  private long joinNotified = -1;
  private long rejoinNotified = -1;
  /**
   * Set by `wakeup()` from any thread and consumed by the next `checkWakeup`.
   */
  private volatile boolean wakeup;
  /**
   * Read by the background loop without a lock, hence volatile.
   */
  private volatile boolean closed;
  /**
   * Started in the constructor and stopped by `close`, which sets `closed` and interrupts it.
   */
  private final Thread background;

  public MarlinListener(ConsumerConfig config, Deserializer<K> keyDeserializer,
      Deserializer<V> valueDeserializer) {
    // The custom streams.* keys are read from the raw map because ConsumerConfig defines no such
    // keys.
    Map<String, Object> originals = config.originals();
    // A deserializer passed in wins. Otherwise the configured class is instantiated and configured
    // with the raw map and the key/value flag.
    this.keyDeserializer = keyDeserializer != null ? keyDeserializer
        : configured(config, ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, true);
    this.valueDeserializer = valueDeserializer != null ? valueDeserializer
        : configured(config, ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, false);
    String group = config.getString(ConsumerConfig.GROUP_ID_CONFIG);
    this.groupId = group == null || group.isEmpty() ? null : group;
    Object stream = originals.get("streams.consumer.default.stream");
    // Canonicalised so that names built from it compare equal to names the server returns and to
    // names qualified from an explicit stream.
    this.defaultStream = stream == null ? null : StreamServer.canonicalPath(stream.toString());
    this.autoOffsetReset = config.getString(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG);
    this.maxPartitionFetchBytes = config.getInt(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG);
    this.fetchMaxBytes = config.getInt(ConsumerConfig.FETCH_MAX_BYTES_CONFIG);
    this.maxPollRecords = config.getInt(ConsumerConfig.MAX_POLL_RECORDS_CONFIG);
    this.metadataMaxAgeMs = config.getLong(ConsumerConfig.METADATA_MAX_AGE_CONFIG);
    // Without a group, commits are automatic only when asked for by name.
    this.autoCommit = config.getBoolean(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG)
        && (groupId != null || originals.containsKey(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG));
    this.autoCommitIntervalMs = config.getInt(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG);
    // String.valueOf of a missing value is "null", which parses as false. Only a value that reads
    // "true" in any case enables end markers.
    this.eofRecords = Boolean.parseBoolean(String.valueOf(originals.get("streams.negativeoffset.record.on.eof")));
    Object rpcTimeout = originals.get("streams.rpc.timeout.ms");
    // Defaults to 30000 ms. A value that isn't a long makes the constructor throw
    // NumberFormatException.
    this.rpcTimeoutMs = rpcTimeout == null ? 30000 : Long.parseLong(rpcTimeout.toString());
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<ConsumerInterceptor<K, V>> interceptorList = (List) config.getConfiguredInstances(
        ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG, ConsumerInterceptor.class);
    this.interceptors = new ConsumerInterceptors<>(interceptorList);
    // The first automatic commit is due one interval after construction, not immediately.
    this.nextAutoCommit = System.currentTimeMillis() + autoCommitIntervalMs;
    this.background = new Thread(this::backgroundLoop, "streams-consumer-" + memberId);
    // A daemon thread doesn't keep the JVM alive when the consumer is never closed.
    background.setDaemon(true);
    background.start();
  }

  /**
   * Builds the deserializer named by the config key and configures it with the raw config map,
   * once for keys and once for values.
   */
  @SuppressWarnings("unchecked")
  private static <T> Deserializer<T> configured(ConsumerConfig config, String name, boolean isKey) {
    Deserializer<T> deserializer = config.getConfiguredInstance(name, Deserializer.class);
    deserializer.configure(config.originals(), isKey);
    return deserializer;
  }

  // ---------------------------------------------------------------- names

  /** The topic's name as the server knows it: "stream:topic" with the stream's canonical path. */
  private String qualify(String topic) {
    // Only the first colon splits stream from topic. With default stream "/s", "orders" becomes
    // "/s:orders", while "a/b:orders" becomes canonicalPath("a/b") + ":orders". With no default
    // stream a bare name is returned unchanged and later fails in `streamOf`.
    int colon = topic.indexOf(':');
    if (colon < 0) {
      return defaultStream == null ? topic : defaultStream + ":" + topic;
    }
    return StreamServer.canonicalPath(topic.substring(0, colon)) + topic.substring(colon);
  }

  private TopicPartition qualify(TopicPartition tp) {
    String topic = qualify(tp.topic());
    // Returns the same object when qualifying changes nothing, avoiding a new TopicPartition per
    // lookup.
    return topic.equals(tp.topic()) ? tp : new TopicPartition(topic, tp.partition());
  }

  private static String streamOf(String qualified) {
    int colon = qualified.indexOf(':');
    if (colon < 0) {
      // Reached for bare names only when there is no default stream, since `qualify` adds the
      // default otherwise.
      throw new IllegalArgumentException("Topic " + qualified + " names no stream and there is no default stream");
    }
    return qualified.substring(0, colon);
  }

  private static String topicOf(String qualified) {
    // With no colon, indexOf gives -1 and the whole name is returned.
    return qualified.substring(qualified.indexOf(':') + 1);
  }

  /** The live topic, or null when it or its stream doesn't exist. */
  private TopicMeta liveTopic(String qualified) {
    // Any IOException from the server counts as "no topic", and so does a deleted topic. The
    // IllegalArgumentException from `streamOf` is not caught.
    try {
      TopicMeta meta = server.getTopic(user, streamOf(qualified), topicOf(qualified));
      return meta.deleted ? null : meta;
    } catch (IOException e) {
      return null;
    }
  }

  private boolean streamExists(String qualified) {
    try {
      // An IOException counts as "no stream", so a failed lookup and a deleted stream look the
      // same to callers.
      return server.streamExists(user, streamOf(qualified));
    } catch (IOException e) {
      return false;
    }
  }

  // ---------------------------------------------------------------- subscriptions

  public Set<TopicPartition> assignment() {
    lock.lock();
    try {
      // A copy is taken under the lock so the caller can iterate it while the assignment keeps
      // changing.
      return Collections.unmodifiableSet(new HashSet<>(owned.keySet()));
    } finally {
      lock.unlock();
    }
  }

  public Set<String> subscription() {
    lock.lock();
    try {
      return topics == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(topics));
    } finally {
      lock.unlock();
    }
  }

  /**
   * Each name is checked and qualified before any state changes. An empty collection acts as
   * `unsubscribe`, including its revoke callback and leaving the group.
   */
  public void subscribe(Collection<String> topicList, ConsumerRebalanceListener listener) {
    List<String> qualified = new ArrayList<>();
    for (String topic : topicList) {
      if (topic == null || topic.trim().isEmpty()) {
        throw new IllegalArgumentException("Topic collection to subscribe to cannot contain null or empty topic");
      }
      qualified.add(qualify(topic));
    }
    if (qualified.isEmpty()) {
      unsubscribe();
      return;
    }
    subscribe(qualified, null, listener);
  }

  public void subscribe(Pattern regex, ConsumerRebalanceListener listener) {
    String text = regex.pattern();
    int colon = text.indexOf(':');
    // Only the stream part is canonicalised. For example, "/s:ord.*" gives stream "/s" and topic
    // regex "ord.*"; with no colon, substring(0) keeps the whole text as the regex.
    String stream = colon < 0 ? defaultStream : StreamServer.canonicalPath(text.substring(0, colon));
    if (stream == null) {
      throw new IllegalArgumentException("Pattern " + text + " names no stream and there is no default stream");
    }
    String topicRegex = text.substring(colon + 1);
    // Compiled only so that an invalid regex throws PatternSyntaxException before the subscription
    // changes.
    Pattern.compile(topicRegex);
    subscribe(null, stream + ":" + topicRegex, listener);
  }

  private void subscribe(List<String> topicList, String regex, ConsumerRebalanceListener listener) {
    // Lock order is `rebalanceLock` then `lock`, matching the background loop, so the first
    // assignment and its callbacks can't interleave with a background rebalance.
    rebalanceLock.lock();
    try {
      lock.lock();
      try {
        if (mode == Mode.ASSIGN) {
          throw new IllegalStateException("Subscription to topics, partitions and pattern are mutually exclusive");
        }
        mode = Mode.SUBSCRIBE;
        pattern = regex;
        rebalanceListener = listener;
        // For a pattern, the matching topics at subscribe time fill `topics` until the first
        // assignment replaces them.
        topics = topicList != null ? topicList : new ArrayList<>(matching(regex));
      } finally {
        lock.unlock();
      }
      // Without a group the assignment is computed locally and the callbacks are forced. With a
      // group, one heartbeat asks the coordinator at once instead of waiting for the next
      // background round.
      if (groupId == null) {
        refresh(true);
      } else {
        heartbeat();
      }
    } finally {
      rebalanceLock.unlock();
    }
  }

  /** The live topics of the pattern's stream whose names match the whole regex. */
  private Set<String> matching(String regex) {
    // The regex must match the whole topic name. The names returned are rebuilt from the server's
    // stream and topic, and a stream that can't be listed yields an empty set.
    int colon = regex.indexOf(':');
    Pattern topicRegex = Pattern.compile(regex.substring(colon + 1));
    Set<String> names = new LinkedHashSet<>();
    try {
      for (TopicMeta meta : server.listTopics(user, regex.substring(0, colon))) {
        if (topicRegex.matcher(meta.topic).matches()) {
          names.add(meta.stream + ":" + meta.topic);
        }
      }
    } catch (IOException e) {
      // no stream: nothing matches
    }
    return names;
  }

  public void assign(Collection<TopicPartition> partitions) {
    // Names are validated and qualified before taking any lock, so a bad entry leaves the current
    // assignment untouched.
    List<TopicPartition> qualified = new ArrayList<>();
    for (TopicPartition tp : partitions) {
      if (tp == null || tp.topic() == null || tp.topic().trim().isEmpty()) {
        throw new IllegalArgumentException("Topic partitions to assign to cannot have null or empty topic");
      }
      qualified.add(qualify(tp));
    }
    rebalanceLock.lock();
    try {
      lock.lock();
      try {
        if (mode == Mode.SUBSCRIBE) {
          throw new IllegalStateException("Subscription to topics, partitions and pattern are mutually exclusive");
        }
        // An empty collection clears ownership and mode without touching `requested`, and runs no
        // callback.
        if (qualified.isEmpty()) {
          mode = Mode.NONE;
          owned.clear();
          return;
        }
        mode = Mode.ASSIGN;
        requested = qualified;
        topics = null;
        pattern = null;
        // Manual assignment has no rebalance listener, so `refresh` never calls back in this mode.
        rebalanceListener = null;
      } finally {
        lock.unlock();
      }
      // Applies the assignment at once; partitions of missing topics are left out until a later
      // refresh finds them.
      refresh(true);
    } finally {
      rebalanceLock.unlock();
    }
  }

  public void unsubscribe() {
    rebalanceLock.lock();
    try {
      Set<TopicPartition> revoked;
      ConsumerRebalanceListener listener;
      boolean wasGroupMember;
      lock.lock();
      try {
        // Commits while `owned` still holds the positions, before they are cleared below.
        if (autoCommit) {
          commitPositions();
        }
        wasGroupMember = mode == Mode.SUBSCRIBE && groupId != null;
        listener = rebalanceListener;
        revoked = new LinkedHashSet<>(owned.keySet());
        owned.clear();
        paused.clear();
        streamGone.clear();
        mode = Mode.NONE;
        topics = null;
        pattern = null;
        requested = new ArrayList<>();
        rebalanceListener = null;
        // Resetting both generations lets a later subscription accept whatever generation the
        // server reports next.
        ackedGeneration = -1;
        assignedGeneration = -1;
      } finally {
        lock.unlock();
      }
      // Runs after `lock` is released but still under `rebalanceLock`, so no background rebalance
      // can slip in before the revoke callback.
      if (listener != null) {
        listener.onPartitionsRevoked(revoked);
      }
      if (wasGroupMember) {
        try {
          // Reached only when subscribed with a group. An IOException here surfaces as
          // KafkaException after the local state has already been cleared.
          server.leaveGroup(user, groupId, memberId);
        } catch (IOException e) {
          throw new KafkaException(e);
        }
      }
    } finally {
      rebalanceLock.unlock();
    }
  }

  /**
   * Re-reads the subscribed or assigned topics (no group) and applies the change. With force, the
   * rebalance callbacks run even when nothing changed, as after a new subscription.
   */
  private void refresh(boolean force) {
    // The mode and names are copied under the lock, and the server is queried without it, so
    // `poll` isn't blocked by metadata calls.
    Mode m;
    List<TopicPartition> req;
    List<String> list;
    String regex;
    lock.lock();
    try {
      m = mode;
      req = requested;
      list = topics;
      regex = pattern;
    } finally {
      lock.unlock();
    }
    Map<TopicPartition, Integer> target = new LinkedHashMap<>();
    Set<TopicPartition> gone = new HashSet<>();
    Map<String, TopicMeta> metas = new HashMap<>();
    if (m == Mode.ASSIGN) {
      for (TopicPartition tp : req) {
        // Topic metadata is cached per topic, so assigning many partitions of one topic costs one
        // lookup; partitions at or beyond the topic's count are left out.
        TopicMeta meta = metas.computeIfAbsent(tp.topic(), this::liveTopic);
        if (meta != null && tp.partition() < meta.partitions()) {
          target.put(tp, meta.uniq);
        }
      }
    } else if (m == Mode.SUBSCRIBE) {
      // A subscription covers every partition of each live topic; a pattern is matched afresh on
      // each call.
      Collection<String> names = regex != null ? matching(regex) : list;
      for (String topic : names) {
        TopicMeta meta = liveTopic(topic);
        if (meta != null) {
          for (int p = 0; p < meta.partitions(); p++) {
            target.put(new TopicPartition(topic, p), meta.uniq);
          }
        }
      }
    } else {
      return;
    }
    ConsumerRebalanceListener listener;
    Set<TopicPartition> before;
    lock.lock();
    try {
      // If `assign`/`unsubscribe` changed the mode during the server calls, this stale result is
      // discarded.
      if (mode != m) {
        return;
      }
      if (regex != null) {
        // For a pattern, `subscription()` reports the matched topics that now have partitions.
        topics = topicsOf(target.keySet());
      }
      for (TopicPartition tp : owned.keySet()) {
        // A partition leaving the assignment is only marked for an exception when its whole stream
        // is gone. A deleted topic in a live stream is dropped silently.
        if (!target.containsKey(tp) && !streamExists(tp.topic())) {
          gone.add(tp);
        }
      }
      streamGone.addAll(gone);
      before = new LinkedHashSet<>(owned.keySet());
      boolean changed = apply(target);
      listener = rebalanceListener;
      // Without a change and without force, no callback runs; the background refresh takes this
      // path on most rounds.
      if (!changed && !force) {
        return;
      }
    } finally {
      lock.unlock();
    }
    // The callbacks get the whole previous and the whole new assignment, not the difference. For
    // example, owned {t-0, t-1} and target {t-1, t-2} revoke both and then assign t-1 and t-2,
    // with t-1 keeping its position.
    if (listener != null) {
      listener.onPartitionsRevoked(before);
      listener.onPartitionsAssigned(assignment());
    }
  }

  /** The topics of the partitions, each once. */
  private static List<String> topicsOf(Collection<TopicPartition> partitions) {
    // The LinkedHashSet removes duplicates while keeping first-seen order.
    return new ArrayList<>(new LinkedHashSet<>(partitions.stream().map(TopicPartition::topic).toList()));
  }

  /** Makes the target the assignment; partitions that stay keep their state. Holds the lock. */
  private boolean apply(Map<TopicPartition, Integer> target) {
    // retainAll drops partitions outside the target, so target.get below can't return null.
    // removeIf then drops partitions whose topic now has a different uniq, and the loop re-adds
    // them with fresh state.
    boolean changed = owned.keySet().retainAll(target.keySet());
    changed |= owned.entrySet().removeIf(e -> e.getValue().uniq != target.get(e.getKey()));
    for (Map.Entry<TopicPartition, Integer> e : target.entrySet()) {
      if (!owned.containsKey(e.getKey())) {
        // New partitions start with a null position, resolved on first fetch or position() call.
        owned.put(e.getKey(), new PartitionState(e.getValue()));
        changed = true;
      }
    }
    return changed;
  }

  /** One heartbeat to the group's coordinator, and the rebalance it asks for. */
  private void heartbeat() {
    // Loops so that a handled revocation is acknowledged in the very next heartbeat, which can
    // then return the new assignment within the same call. An IOException ends the attempt, and
    // the background loop retries within one round.
    while (true) {
      List<String> list;
      String regex;
      long acked;
      lock.lock();
      try {
        if (mode != Mode.SUBSCRIBE || closed) {
          return;
        }
        // A list subscription sends its names, a pattern sends only the regex, and the server
        // resolves the topics.
        list = pattern == null ? topics : null;
        regex = pattern;
        acked = ackedGeneration;
      } finally {
        lock.unlock();
      }
      GroupState state;
      try {
        state = server.heartbeat(user, groupId, memberId, list, regex, acked);
      } catch (IOException e) {
        return;
      }
      ConsumerRebalanceListener listener;
      Set<TopicPartition> revoked = null;
      Set<TopicPartition> assigned = null;
      lock.lock();
      try {
        listener = rebalanceListener;
        // Revocation for a newer generation: commit if automatic while positions exist, drop
        // everything, and record the generation as acknowledged.
        if (state.revoke && state.generation > ackedGeneration) {
          if (autoCommit) {
            commitPositions();
          }
          revoked = new LinkedHashSet<>(owned.keySet());
          owned.clear();
          ackedGeneration = state.generation;
        } else if (!state.revoke && state.generation > assignedGeneration) {
          Map<TopicPartition, Integer> target = new LinkedHashMap<>();
          for (int i = 0; i < state.topics.length; i++) {
            target.put(new TopicPartition(state.topics[i], state.partitions[i]), state.uniqs[i]);
          }
          // Clearing first means every partition, even one kept across generations, restarts from
          // its committed offset.
          owned.clear();
          apply(target);
          assignedGeneration = state.generation;
          assigned = new LinkedHashSet<>(owned.keySet());
          if (pattern != null) {
            topics = topicsOf(target.keySet());
          }
        }
      } finally {
        lock.unlock();
      }
      if (revoked != null) {
        if (listener != null) {
          listener.onPartitionsRevoked(revoked);
        }
        // Loops to send the acknowledgement now rather than a round later.
        continue;
      }
      if (assigned != null && listener != null) {
        listener.onPartitionsAssigned(assigned);
      }
      return;
    }
  }

  /**
   * One round is roughly: heartbeat (group member) or periodic refresh (otherwise), topic
   * watchers, join group, then auto-commit under `lock` alone. A RuntimeException, including one
   * thrown by a user callback run here, is dropped and the next round retries. An interrupt from
   * `close` ends the thread.
   */
  private void backgroundLoop() {
    while (!closed) {
      try {
        long now = System.currentTimeMillis();
        rebalanceLock.lock();
        try {
          boolean member = mode == Mode.SUBSCRIBE && groupId != null;
          if (member) {
            heartbeat();
          }
          if (now >= nextRefresh) {
            nextRefresh = now + metadataMaxAgeMs;
            // Group members get their assignment from heartbeats, so the periodic refresh runs
            // only without a group.
            if (!member) {
              refresh(false);
            }
            watchTopics(false);
          }
          followJoinGroup();
        } finally {
          rebalanceLock.unlock();
        }
        // `nextAutoCommit` is only read and written by this thread after construction.
        if (autoCommit && now >= nextAutoCommit) {
          nextAutoCommit = now + autoCommitIntervalMs;
          lock.lock();
          try {
            commitPositions();
          } finally {
            lock.unlock();
          }
        }
        Thread.sleep(HEARTBEAT_MS);
      } catch (InterruptedException e) {
        return;
      } catch (RuntimeException e) {
        // the next round retries
      }
    }
  }

  // ---------------------------------------------------------------- topic refreshers

  /**
   * Watches the topics whose names match the pattern ("stream:regex"): the listener is told the
   * matching names now and whenever they change. A null pattern ends the watch with an empty set.
   */
  public void topicRefresherRegex(Pattern regex, TopicRefreshRegexListener listener) {
    rebalanceLock.lock();
    try {
      // A null pattern ends the watch and tells this listener an empty set at once.
      if (regex == null) {
        watchedRegex = null;
        regexWatcher = null;
        listener.updatedTopics(Collections.emptySet());
        return;
      }
      watchedRegex = regex;
      regexWatcher = listener;
      // Resetting the last reported set together with force makes the new listener hear the
      // current matches even when they equal the old ones.
      regexTopics = null;
      watchTopics(true);
    } finally {
      rebalanceLock.unlock();
    }
  }

  /**
   * Watches the listed topics ("stream:topic"): the listener is told, now and whenever it changes,
   * which exist and with how many partitions. An empty list ends the watch with an empty set.
   */
  public void topicRefresherList(List<String> topicList, TopicRefreshListListener listener) {
    rebalanceLock.lock();
    try {
      // An empty list ends the watch and tells this listener an empty set at once.
      if (topicList.isEmpty()) {
        watchedList = null;
        listWatcher = null;
        listener.updatedTopics(Collections.emptySet());
        return;
      }
      watchedList = new ArrayList<>();
      for (String topic : topicList) {
        // Names are stored qualified, so they compare against the server's names and survive a
        // default-stream lookup.
        watchedList.add(qualify(topic));
      }
      listWatcher = listener;
      listTopics = null;
      watchTopics(true);
    } finally {
      rebalanceLock.unlock();
    }
  }

  /** Tells the watchers what changed; with force, the new watcher in any case. */
  private void watchTopics(boolean force) {
    // The stream is re-resolved from the pattern text on each check; with no stream and no
    // default, the watcher sees an empty set. Outside force, it hears only when the set differs
    // from the last report.
    if (regexWatcher != null && (force || watchedRegex != null)) {
      String text = watchedRegex.pattern();
      int colon = text.indexOf(':');
      String stream = colon < 0 ? defaultStream : StreamServer.canonicalPath(text.substring(0, colon));
      Set<String> now = stream == null ? new HashSet<>() : new HashSet<>(matching(stream + ":" + text.substring(colon + 1)));
      if (force || !now.equals(regexTopics)) {
        regexTopics = now;
        regexWatcher.updatedTopics(now);
      }
    }
    if (listWatcher != null) {
      Set<TopicPartition> now = new HashSet<>();
      for (String topic : watchedList) {
        TopicMeta meta = liveTopic(topic);
        if (meta != null) {
          // The partition field carries the topic's partition count, not a partition number. For
          // example, a live topic with 3 partitions is reported as ("/s:t", 3).
          now.add(new TopicPartition(topic, meta.partitions()));
        }
      }
      if (force || !now.equals(listTopics)) {
        listTopics = now;
        listWatcher.updatedTopics(now);
      }
    }
  }

  // ---------------------------------------------------------------- join group

  /**
   * Joins the join group named by group.id with the description's metadata, as a new member or,
   * with the description's member id, again. The callback hears of the generations later.
   */
  public Marlinserver.JoinGroupResponse join(Marlinserver.JoinGroupDesc desc, MarlinJoinCallback callback) {
    // The description's member id is reused when present. Only the first protocol's metadata is
    // sent, and an empty array is sent when there is none.
    String id = desc.hasMemberId() ? desc.getMemberId() : memberId;
    byte[] metadata = desc.getMemberProtocolsCount() == 0 ? new byte[0]
        : desc.getMemberProtocols(0).getMemberMetadata().toByteArray();
    try {
      server.joinGroup(user, groupId, id, metadata);
    } catch (IOException e) {
      throw new KafkaException(e);
    }
    // Set only after the server accepted the join; from then on, each background round polls the
    // join state.
    joinCallback = callback;
    return Marlinserver.JoinGroupResponse.newBuilder().setMemberId(id).build();
  }

  /** Tells the join callback of a completed generation, or of one it must join. */
  private void followJoinGroup() {
    // Runs each background round. It builds the generation's view from the parallel memberIds and
    // metadata arrays, then reports each generation at most once to onRejoin and at most once to
    // onJoin.
    MarlinJoinCallback callback = joinCallback;
    if (callback == null) {
      return;
    }
    JoinState state;
    try {
      state = server.joinState(user, groupId, memberId);
    } catch (IOException e) {
      return;
    }
    Marlinserver.JoinGroupInfo.Builder info = Marlinserver.JoinGroupInfo.newBuilder()
        .setGroupGenerationId(state.generation);
    if (state.leaderId != null) {
      info.setGroupLeaderId(state.leaderId);
    }
    for (int i = 0; i < state.memberIds.length; i++) {
      info.addMembers(Marlinserver.JoinGroupMember.newBuilder()
          .setMemberId(state.memberIds[i]).setMemberMetadata(ByteString.copyFrom(state.metadata[i])));
    }
    // A rejoin request takes precedence over completion; the generation must be non-negative to be
    // reported.
    if (state.rejoin && state.generation > rejoinNotified && state.generation >= 0) {
      callback.onRejoin(info.build());
      rejoinNotified = state.generation;
    } else if (!state.rejoin && state.complete && state.generation > joinNotified) {
      callback.onJoin(info.build());
      joinNotified = state.generation;
    }
  }

  // ---------------------------------------------------------------- fetching

  public ConsumerRecords<K, V> poll(long timeoutMs) {
    // Each pass checks for a wakeup, then drains buffered records before fetching, so records from
    // an earlier fetch come first. A timeout of 0 does one drain and one fetch; what that fetch
    // buffers waits for the next poll. Otherwise it sleeps up to 5 ms between passes until records
    // arrive or the deadline passes.
    if (timeoutMs < 0) {
      throw new IllegalArgumentException("Timeout must not be negative");
    }
    long deadline = System.currentTimeMillis() + timeoutMs;
    Map<TopicPartition, List<ConsumerRecord<K, V>>> records;
    while (true) {
      checkWakeup();
      lock.lock();
      try {
        if (!streamGone.isEmpty()) {
          // The exception copies the partitions before they are removed, so it is thrown once and
          // those partitions leave the assignment.
          NoOffsetForPartitionException e = new NoOffsetForPartitionException(new ArrayList<>(streamGone));
          owned.keySet().removeAll(streamGone);
          streamGone.clear();
          throw e;
        }
        records = drain();
        fetch();
        // A second drain returns what the fetch just buffered, sparing a sleep when the first
        // drain was empty.
        if (records.isEmpty() && timeoutMs > 0) {
          records = drain();
        }
      } finally {
        lock.unlock();
      }
      long left = deadline - System.currentTimeMillis();
      if (!records.isEmpty() || left <= 0) {
        break;
      }
      try {
        Thread.sleep(Math.min(5, left));
      } catch (InterruptedException e) {
        // Interruption while waiting becomes Kafka's unchecked InterruptException.
        throw new org.apache.kafka.common.errors.InterruptException(e);
      }
    }
    return interceptors.onConsume(new ConsumerRecords<>(records));
  }

  private void checkWakeup() {
    if (wakeup) {
      // Clearing the flag means one `wakeup()` call makes exactly one poll throw.
      wakeup = false;
      throw new WakeupException();
    }
  }

  public void wakeup() {
    wakeup = true;
  }

  /** The fetched records of the partitions that aren't paused, up to max.poll.records. Holds the lock. */
  private Map<TopicPartition, List<ConsumerRecord<K, V>>> drain() {
    // `maxPollRecords` is one budget shared by all partitions, starting from a rotated partition
    // so a busy partition can't always use it up. Paused partitions keep their buffers.
    Map<TopicPartition, List<ConsumerRecord<K, V>>> out = new LinkedHashMap<>();
    int budget = maxPollRecords;
    for (Map.Entry<TopicPartition, PartitionState> e : rotated()) {
      TopicPartition tp = e.getKey();
      PartitionState ps = e.getValue();
      while (budget > 0 && !ps.fetched.isEmpty() && !paused.contains(tp)) {
        Message m = ps.fetched.poll();
        ConsumerRecord<K, V> rec;
        if (m == EOF) {
          // The end marker carries no key or value and leaves the position unchanged.
          rec = new ConsumerRecord<>(tp.topic(), tp.partition(), EOF_OFFSET, null, null);
        } else {
          rec = toRecord(tp, ps, m);
          // The position follows what the caller received, so a commit of positions covers
          // delivered records, not merely buffered ones.
          ps.position = m.offset + 1;
        }
        out.computeIfAbsent(tp, k -> new ArrayList<>()).add(rec);
        budget--;
      }
    }
    return out;
  }

  private List<Map.Entry<TopicPartition, PartitionState>> rotated() {
    List<Map.Entry<TopicPartition, PartitionState>> list = new ArrayList<>(owned.entrySet());
    if (!list.isEmpty()) {
      // Each call starts one partition later. With 3 partitions successive calls start at indexes
      // 0, 1, 2, 0; Collections.rotate accepts any distance, negative or large.
      Collections.rotate(list, -(rotate++ % list.size()));
    }
    return list;
  }

  /**
   * Headers come from parallel key and value arrays. Null key or value bypasses the deserializer
   * and gives a serialized size of -1.
   */
  private ConsumerRecord<K, V> toRecord(TopicPartition tp, PartitionState ps, Message m) {
    RecordHeaders headers = new RecordHeaders();
    if (m.headerKeys != null) {
      for (int i = 0; i < m.headerKeys.length; i++) {
        headers.add(m.headerKeys[i], m.headerValues[i]);
      }
    }
    K key = m.key == null ? null : keyDeserializer.deserialize(tp.topic(), m.key);
    V value = m.value == null ? null : valueDeserializer.deserialize(tp.topic(), m.value);
    return new ConsumerRecord<>(tp.topic(), tp.partition(), m.offset, m.timestamp,
        ps.logAppendTime ? TimestampType.LOG_APPEND_TIME : TimestampType.CREATE_TIME, null,
        m.key == null ? -1 : m.key.length, m.value == null ? -1 : m.value.length, key, value, headers);
  }

  /** Fetches into the empty buffers of the partitions that aren't paused. Holds the lock. */
  private void fetch() {
    // `fetchMaxBytes` is shared across partitions, and each request asks for the smaller of the
    // per-partition limit and what remains. Only unpaused partitions with empty buffers are
    // fetched, and the round stops once the shared budget is spent.
    long budget = fetchMaxBytes;
    for (Map.Entry<TopicPartition, PartitionState> e : rotated()) {
      TopicPartition tp = e.getKey();
      PartitionState ps = e.getValue();
      if (paused.contains(tp) || !ps.fetched.isEmpty()) {
        continue;
      }
      FetchResult r;
      try {
        // May resolve a null position here, so NoOffsetForPartitionException under "none" and
        // UnknownTopicOrPartitionException for a missing topic escape from `poll`.
        long position = position(tp, ps);
        r = server.fetch(user, streamOf(tp.topic()), topicOf(tp.topic()), ps.uniq, tp.partition(), position,
            (int) Math.min(maxPartitionFetchBytes, budget), maxPollRecords);
      } catch (ServerException ex) {
        // Access denied surfaces as PermissionDenied. Another server error fails the poll only
        // when the stream is gone; otherwise that partition is skipped this round.
        if (ex.errno() == ServerException.EACCES) {
          throw new PermissionDenied(tp, ex.getMessage());
        }
        if (!streamExists(tp.topic())) {
          throw new NoOffsetForPartitionException(tp);
        }
        continue;
      } catch (IOException ex) {
        throw new KafkaException(ex);
      }
      ps.logAppendTime = r.logAppendTime;
      // When the partition's start offset has moved past the position, reading jumps forward. For
      // example, position 5 with start offset 12 becomes 12.
      if (ps.position < r.startOffset) {
        ps.position = r.startOffset;
      }
      if (r.messages.isEmpty()) {
        // An empty fetch at the end offset queues one end marker; `eofSent` prevents one per poll
        // while the partition stays at its end.
        if (eofRecords && !ps.eofSent && ps.position >= r.endOffset) {
          ps.fetched.add(EOF);
          ps.eofSent = true;
        }
        continue;
      }
      ps.eofSent = false;
      for (Message m : r.messages) {
        ps.fetched.add(m);
        // Sizes are subtracted after the fetch, so the budget can go negative; the check below
        // then stops further partitions.
        budget -= m.size();
      }
      if (budget <= 0) {
        break;
      }
    }
  }

  /** A consumer that may not read the stream: its poll ends in this. */
  public static class PermissionDenied extends NoOffsetForPartitionException {
    private static final long serialVersionUID = 1L;
    /**
     * Holds the server's own message text, which `getMessage` returns in place of the superclass
     * text.
     */
    private final String message;

    PermissionDenied(TopicPartition tp, String message) {
      super(tp);
      this.message = message;
    }

    @Override
    public String getMessage() {
      return message;
    }
  }

  // ---------------------------------------------------------------- positions

  private PartitionState owned(TopicPartition tp) {
    // The lookup uses the qualified name, so bare and qualified names of one partition hit the
    // same state.
    PartitionState ps = owned.get(qualify(tp));
    if (ps == null) {
      throw new IllegalStateException("No current assignment for partition " + tp);
    }
    return ps;
  }

  /** The partition's position, from its committed offset or auto.offset.reset when not known yet. */
  private long position(TopicPartition tp, PartitionState ps) throws IOException {
    // Resolved once and cached: the committed offset first; otherwise "none" throws, "earliest"
    // takes the start offset, and any other setting takes the end offset.
    if (ps.position == null) {
      OffsetAndMetadata committed = committedOffset(tp);
      if (committed != null) {
        ps.position = committed.offset();
      } else if ("none".equals(autoOffsetReset)) {
        throw new NoOffsetForPartitionException(tp);
      } else {
        long[] bounds = bounds(tp);
        ps.position = "earliest".equals(autoOffsetReset) ? bounds[0] : bounds[1];
      }
    }
    return ps.position;
  }

  /** The first offset held and the next offset of the partition. */
  private long[] bounds(TopicPartition tp) throws IOException {
    TopicMeta meta = server.getTopic(user, streamOf(tp.topic()), topicOf(tp.topic()));
    // A deleted topic or an out-of-range partition raises ENOENT as a ServerException, an
    // IOException, which lets `perPartition` retry it.
    if (meta.deleted || tp.partition() >= meta.partitions()) {
      throw new ServerException(ServerException.ENOENT, "No partition " + tp);
    }
    return new long[] {meta.startOffsets[tp.partition()], meta.endOffsets[tp.partition()]};
  }

  public long position(TopicPartition partition) {
    lock.lock();
    try {
      TopicPartition tp = qualify(partition);
      return position(tp, owned(tp));
    } catch (IOException e) {
      throw new KafkaException(e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Dropping the buffer makes the next fetch start at the new offset; clearing `eofSent` allows a
   * fresh end marker.
   */
  public void seek(TopicPartition partition, long offset) {
    if (offset < 0) {
      throw new IllegalArgumentException("seek offset must not be a negative number");
    }
    lock.lock();
    try {
      PartitionState ps = owned(partition);
      ps.position = offset;
      ps.fetched.clear();
      ps.eofSent = false;
    } finally {
      lock.unlock();
    }
  }

  public void seekToBeginning(Collection<TopicPartition> partitions) {
    seekToBound(partitions, 0);
  }

  public void seekToEnd(Collection<TopicPartition> partitions) {
    seekToBound(partitions, 1);
  }

  private void seekToBound(Collection<TopicPartition> partitions, int bound) {
    lock.lock();
    try {
      // An empty collection means every owned partition; partitions that aren't owned are skipped
      // without error. The position comes from the server now rather than lazily.
      for (TopicPartition tp : partitions.isEmpty() ? owned.keySet() : partitions) {
        TopicPartition q = qualify(tp);
        PartitionState ps = owned.get(q);
        if (ps != null) {
          ps.position = bounds(q)[bound];
          ps.fetched.clear();
          ps.eofSent = false;
        }
      }
    } catch (IOException e) {
      throw new KafkaException(e);
    } finally {
      lock.unlock();
    }
  }

  public void pause(Collection<TopicPartition> partitions) {
    lock.lock();
    try {
      for (TopicPartition tp : partitions) {
        // Partitions need not be owned to be paused; the entry keeps taking effect if they are
        // assigned later.
        paused.add(qualify(tp));
      }
    } finally {
      lock.unlock();
    }
  }

  public void resume(Collection<TopicPartition> partitions) {
    lock.lock();
    try {
      for (TopicPartition tp : partitions) {
        paused.remove(qualify(tp));
      }
    } finally {
      lock.unlock();
    }
  }

  public Set<TopicPartition> paused() {
    lock.lock();
    try {
      Set<TopicPartition> out = new HashSet<>(paused);
      // Only paused partitions that are still owned are reported.
      out.retainAll(owned.keySet());
      return Collections.unmodifiableSet(out);
    } finally {
      lock.unlock();
    }
  }

  // ---------------------------------------------------------------- commits

  /** The committed offset of the live topic's partition, or null; unknown topics throw. */
  private OffsetAndMetadata committedOffset(TopicPartition tp) throws IOException {
    // The topic must be live and have the partition, else UnknownTopicOrPartitionException. A
    // local commit counts only for the same topic uniq, so one made before the topic was recreated
    // reads as no commit.
    TopicMeta meta = liveTopic(tp.topic());
    if (meta == null || tp.partition() >= meta.partitions()) {
      throw new UnknownTopicOrPartitionException("No partition " + tp);
    }
    if (groupId == null) {
      LocalCommit local = localCommits.get(tp);
      return local != null && local.uniq == meta.uniq ? local.offset : null;
    }
    // Only the first cursor the server lists is used; none means no commit.
    for (Cursor c : server.listCursors(user, streamOf(tp.topic()), groupId, topicOf(tp.topic()), tp.partition())) {
      return new OffsetAndMetadata(c.offset, c.metadata);
    }
    return null;
  }

  public OffsetAndMetadata committed(TopicPartition partition) {
    lock.lock();
    try {
      return committedOffset(qualify(partition));
    } catch (IOException e) {
      throw new KafkaException(e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Commits the positions of the owned partitions that have one; the partitions of topics that are
   * gone are left out. Holds the lock.
   */
  private Map<TopicPartition, OffsetAndMetadata> commitPositions() {
    // Topic lookups are cached per call. Partitions without a position, and those whose topic is
    // gone or has a new uniq, are left out. The map actually committed is returned so
    // `commitAsync` can report it.
    Map<TopicPartition, OffsetAndMetadata> offsets = new LinkedHashMap<>();
    Map<String, TopicMeta> metas = new HashMap<>();
    for (Map.Entry<TopicPartition, PartitionState> e : owned.entrySet()) {
      TopicMeta meta = metas.computeIfAbsent(e.getKey().topic(), this::liveTopic);
      if (e.getValue().position != null && meta != null && meta.uniq == e.getValue().uniq) {
        offsets.put(e.getKey(), new OffsetAndMetadata(e.getValue().position));
      }
    }
    commit(offsets);
    return offsets;
  }

  /** Stores the offsets: with a group as the group's cursors on the server, else here. Holds the lock. */
  private void commit(Map<TopicPartition, OffsetAndMetadata> offsets) {
    // Offsets are grouped by qualified topic, giving one server commit per topic with its current
    // uniq. A topic that isn't live throws and stops the commit, though topics earlier in the map
    // are already stored.
    Map<String, List<Cursor>> byTopic = new LinkedHashMap<>();
    for (Map.Entry<TopicPartition, OffsetAndMetadata> e : offsets.entrySet()) {
      TopicPartition tp = qualify(e.getKey());
      byTopic.computeIfAbsent(tp.topic(), t -> new ArrayList<>()).add(
          new Cursor(groupId, topicOf(tp.topic()), tp.partition(), e.getValue().offset(), e.getValue().metadata()));
    }
    for (Map.Entry<String, List<Cursor>> e : byTopic.entrySet()) {
      TopicMeta meta = liveTopic(e.getKey());
      if (meta == null) {
        throw new UnknownTopicOrPartitionException("No topic " + e.getKey());
      }
      if (groupId == null) {
        for (Cursor c : e.getValue()) {
          // Local commits are keyed by the qualified partition, the key `committedOffset` looks
          // up.
          localCommits.put(new TopicPartition(e.getKey(), c.partition),
              new LocalCommit(meta.uniq, new OffsetAndMetadata(c.offset, c.metadata)));
        }
        continue;
      }
      try {
        server.commit(user, streamOf(e.getKey()), groupId, topicOf(e.getKey()), meta.uniq, e.getValue());
      } catch (IOException ex) {
        throw new KafkaException(ex);
      }
    }
    if (!offsets.isEmpty()) {
      // Interceptors see the offsets as the caller passed them, unqualified names included.
      interceptors.onCommit(offsets);
    }
  }

  public void commitSync() {
    lock.lock();
    try {
      commitPositions();
    } finally {
      lock.unlock();
    }
  }

  public void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets) {
    lock.lock();
    try {
      commit(offsets);
    } finally {
      lock.unlock();
    }
  }

  /** Commits at once; the callback runs before this returns. */
  public void commitAsync(Map<TopicPartition, OffsetAndMetadata> offsets, OffsetCommitCallback callback) {
    // Runs synchronously under the lock. A null map commits the current positions and reports what
    // was committed, and a KafkaException goes to the callback instead of being thrown.
    Map<TopicPartition, OffsetAndMetadata> committed = offsets;
    Exception error = null;
    lock.lock();
    try {
      if (offsets == null) {
        committed = commitPositions();
      } else {
        commit(offsets);
      }
    } catch (KafkaException e) {
      error = e;
    } finally {
      lock.unlock();
    }
    if (callback != null) {
      // The callback runs after the lock is released, so it may call back into this consumer.
      callback.onComplete(committed, error);
    }
  }

  // ---------------------------------------------------------------- metadata and offsets

  private List<PartitionInfo> partitionInfos(TopicMeta meta) {
    List<PartitionInfo> infos = new ArrayList<>();
    for (int p = 0; p < meta.partitions(); p++) {
      // Every partition reports no leader and no replicas, since the server exposes none.
      infos.add(new PartitionInfo(meta.stream + ":" + meta.topic, p, Node.noNode(), new Node[0], new Node[0]));
    }
    return infos;
  }

  public List<PartitionInfo> partitionsFor(String topic) {
    // A missing or deleted topic gives an empty list.
    TopicMeta meta = liveTopic(qualify(topic));
    return meta == null ? Collections.emptyList() : partitionInfos(meta);
  }

  /** The topics of the default stream; none without one. */
  public Map<String, List<PartitionInfo>> listTopics() {
    return listTopics((String) null);
  }

  /** The topics of the stream, none when it doesn't exist; a null stream is the default stream. */
  public Map<String, List<PartitionInfo>> listTopics(String stream) {
    // Keys are qualified names. A missing stream (ENOENT) gives an empty map, while other server
    // failures throw KafkaException.
    String s = stream != null ? stream : defaultStream;
    Map<String, List<PartitionInfo>> out = new HashMap<>();
    if (s != null) {
      try {
        for (TopicMeta meta : server.listTopics(user, s)) {
          out.put(meta.stream + ":" + meta.topic, partitionInfos(meta));
        }
      } catch (ServerException e) {
        if (e.errno() != ServerException.ENOENT) {
          throw new KafkaException(e);
        }
      } catch (IOException e) {
        throw new KafkaException(e);
      }
    }
    return out;
  }

  /** The topics whose names match the pattern: the stream is the part before the first ':'. */
  public Map<String, List<PartitionInfo>> listTopics(Pattern regex) {
    String text = regex.pattern();
    int colon = text.indexOf(':');
    // The stream part is used as written, and with no colon the default stream is used. The regex
    // must match the whole topic part of each name.
    String stream = colon < 0 ? defaultStream : text.substring(0, colon);
    Map<String, List<PartitionInfo>> out = new HashMap<>();
    if (stream != null) {
      Pattern topicRegex = Pattern.compile(text.substring(colon + 1));
      for (Map.Entry<String, List<PartitionInfo>> e : listTopics(stream).entrySet()) {
        if (topicRegex.matcher(topicOf(e.getKey())).matches()) {
          out.put(e.getKey(), e.getValue());
        }
      }
    }
    return out;
  }

  private interface PartitionCall<T> {
    T call(TopicPartition qualified) throws IOException;
  }

  /**
   * Runs the call for each partition, retrying those whose topic or partition doesn't exist yet
   * until streams.rpc.timeout.ms; a stream that doesn't exist is an IllegalArgumentException.
   */
  private <T> Map<TopicPartition, T> perPartition(Collection<TopicPartition> partitions, PartitionCall<T> call) {
    // The deadline covers the whole call, not each partition. Each partition's stream is checked
    // once, then IOExceptions, including ENOENT from `bounds`, are retried every 100 ms. Results
    // are keyed by the caller's partitions while the call gets the qualified ones.
    Map<TopicPartition, T> out = new HashMap<>();
    long deadline = System.currentTimeMillis() + rpcTimeoutMs;
    for (TopicPartition tp : partitions) {
      TopicPartition q = qualify(tp);
      if (!streamExists(q.topic())) {
        throw new IllegalArgumentException("Stream of " + tp + " does not exist");
      }
      while (true) {
        try {
          out.put(tp, call.call(q));
          break;
        } catch (IOException e) {
          if (System.currentTimeMillis() >= deadline) {
            throw new TimeoutException("Failed to get offsets of " + tp + " within " + rpcTimeoutMs + " ms");
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException ie) {
            throw new org.apache.kafka.common.errors.InterruptException(ie);
          }
        }
      }
    }
    return out;
  }

  public Map<TopicPartition, Long> beginningOffsets(Collection<TopicPartition> partitions) {
    return perPartition(partitions, tp -> bounds(tp)[0]);
  }

  public Map<TopicPartition, Long> endOffsets(Collection<TopicPartition> partitions) {
    return perPartition(partitions, tp -> bounds(tp)[1]);
  }

  public Map<TopicPartition, OffsetAndTimestamp> offsetsForTimes(Map<TopicPartition, Long> timestamps) {
    Map<TopicPartition, long[]> found = perPartition(timestamps.keySet(), tp -> {
      // Called only for its ENOENT check, so a partition that doesn't exist yet is retried until
      // the deadline.
      bounds(tp);
      long[] hit = server.offsetForTime(user, streamOf(tp.topic()), topicOf(tp.topic()), tp.partition(),
          timestamps.get(tp));
      return hit == null ? new long[0] : hit;
    });
    Map<TopicPartition, OffsetAndTimestamp> out = new HashMap<>();
    for (Map.Entry<TopicPartition, long[]> e : found.entrySet()) {
      long[] hit = e.getValue();
      // The server's pair is read as {offset, timestamp}; no hit leaves a null value for that
      // partition.
      out.put(e.getKey(), hit.length == 0 ? null : new OffsetAndTimestamp(hit[0], hit[1]));
    }
    return out;
  }

  // ---------------------------------------------------------------- close

  public void close() {
    // The timeout is ignored by the two-argument close.
    close(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
  }

  /** Commits (when automatic), leaves the group and stops; it doesn't wait on the timeout. */
  public void close(long timeout, TimeUnit unit) {
    if (closed) {
      return;
    }
    try {
      // `unsubscribe` commits if automatic, runs the revoke callback and leaves a subscription
      // group. A joined join group is left separately below.
      unsubscribe();
      if (joinCallback != null) {
        server.leaveGroup(user, groupId, memberId);
      }
    } catch (IOException e) {
      throw new KafkaException(e);
    } finally {
      // Runs even when leaving fails, so the background thread always stops and the interceptors
      // are closed.
      closed = true;
      background.interrupt();
      interceptors.close();
    }
  }
}
