/*
 * Carries out stream and topic administration by forwarding each call to the shared StreamServer
 * with the user captured at construction. Calls that take a full topic name first split it into
 * stream and topic and then use the two-part form. Topic metadata from the server is reshaped into
 * the protobuf entries and feed-info lists the callers use, and deleted topics are rejected by
 * liveTopic. Assignment rows from the server are wrapped as documents, filtered by group, topic
 * and topic identity, and copied into AssignInfo objects.
 */
package com.galvitor.streams.impl.admin;

import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.fs.server.Cursor;
import com.galvitor.fs.server.ServerException;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.TopicMeta;
import com.galvitor.fs.server.User;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.TimestampType;
import com.galvitor.streams.TopicDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.ojai.Document;

/**
 * The admin of streams and topics on the server. It acts for the user that was current when it
 * was made. Topics are named either by stream and bare name or by full name "stream:topic".
 */
public class MarlinAdminImpl implements Admin {
  private final StreamServer server = StreamServer.get();
  /**
   * Fixed at construction, so every call acts for this user even if the current user changes
   * later.
   */
  private final User user;

  public MarlinAdminImpl(Configuration conf) throws IOException {
    this.user = User.current();
  }

  /** The stream and the topic of a full topic name "stream:topic". */
  static String[] split(String topicFullName) {
    // Splits at the first colon, so "s:a:b" gives stream "s" and topic "a:b". A null name also
    // gives -1 and takes the same exception path.
    int colon = topicFullName == null ? -1 : topicFullName.indexOf(':');
    if (colon < 0) {
      throw new IllegalArgumentException("Topic name " + topicFullName + " has no stream path");
    }
    return new String[] {topicFullName.substring(0, colon), topicFullName.substring(colon + 1)};
  }

  /**
   * Both nulls are rejected with IllegalArgumentException before the cast; a descriptor of a class
   * other than MStreamDescriptor fails the cast with ClassCastException.
   */
  private static MStreamDescriptor checked(String streamPath, StreamDescriptor desc) {
    if (streamPath == null) {
      throw new IllegalArgumentException("Missing stream path");
    }
    if (desc == null) {
      throw new IllegalArgumentException("Missing stream descriptor");
    }
    return (MStreamDescriptor) desc;
  }

  @Override
  public void createStream(String streamPath, StreamDescriptor desc) throws IOException {
    server.createStream(user, streamPath, checked(streamPath, desc).desc);
  }

  @Override
  public void editStream(String streamPath, StreamDescriptor desc) throws IOException {
    server.editStream(user, streamPath, checked(streamPath, desc).desc);
  }

  @Override
  public MStreamDescriptor getStreamDescriptor(String streamPath) throws IOException {
    return new MStreamDescriptor(server.getStreamDesc(user, streamPath));
  }

  /** Makes the replica stream with the source stream's settings. */
  public static void createStreamForCopy(String replicaStreamName, String srcStreamName)
      throws IOException {
    StreamServer server = StreamServer.get();
    User user = User.current();
    MStreamDescriptor desc = new MStreamDescriptor(server.getStreamDesc(user, srcStreamName));
    // The source setting is saved first, because the next line clears it in the desc that was
    // read.
    boolean compact = desc.getCompact();
    desc.setCompact(false);
    // The replica is created with compaction off. When the source had it on, compaction is then
    // switched on by a separate edit whose new descriptor has only that field set.
    server.createStream(user, replicaStreamName, desc.desc);
    if (compact) {
      MStreamDescriptor edit = new MStreamDescriptor();
      edit.setCompact(true);
      server.editStream(user, replicaStreamName, edit.desc);
    }
  }

  @Override
  public void deleteStream(String streamPath) throws IOException {
    try {
      server.deleteStream(user, streamPath);
    } catch (ServerException e) {
      // A stream is a table: a missing one is reported as such.
      throw e.errno() == ServerException.ENOENT ? new TableNotFoundException(e.getMessage()) : e;
    }
    // Reached only after the server delete succeeded, so producers are told only of streams that
    // are really gone.
    KafkaProducer.streamDeleted(streamPath);
  }

  @Override
  public boolean streamExists(String streamPath) throws IOException {
    return server.streamExists(user, streamPath);
  }

  @Override
  public int countTopics(String streamPath) throws IOException {
    return server.listTopics(user, streamPath).size();
  }

  @Override
  public void createTopic(String streamPath, String topicName) throws IOException {
    // Partitions 0 stands for the stream's default number of partitions.
    createTopic(streamPath, topicName, 0);
  }

  @Override
  public void createTopic(String streamPath, String topicName, int partitions) throws IOException {
    // The null flag leaves the timestamp type unset for the server.
    server.createTopic(user, streamPath, topicName, partitions, null);
  }

  @Override
  public void createTopic(String streamPath, String topicName, TopicDescriptor desc) throws IOException {
    // The descriptor's partitions go through as given, so an unset count is 0; the timestamp type
    // goes through logAppendTime. A null desc throws NullPointerException here.
    server.createTopic(user, streamPath, topicName, desc.getPartitions(), logAppendTime(desc));
  }

  public void createTopic(String topicFullName) throws IOException {
    createTopic(topicFullName, 0);
  }

  public void createTopic(String topicFullName, int partitions) throws IOException {
    String[] st = split(topicFullName);
    createTopic(st[0], st[1], partitions);
  }

  private static Boolean logAppendTime(TopicDescriptor desc) {
    // Three-valued result: no type gives null, LOG_APPEND_TIME gives true, and CREATE_TIME gives
    // false.
    return desc.getTimestampType() == null ? null : desc.getTimestampType() == TimestampType.LOG_APPEND_TIME;
  }

  @Override
  public void editTopic(String streamPath, String topicName, int partitions) throws IOException {
    server.editTopic(user, streamPath, topicName, partitions, null);
  }

  @Override
  public void editTopic(String streamPath, String topicName, TopicDescriptor desc) throws IOException {
    server.editTopic(user, streamPath, topicName, desc.getPartitions(), logAppendTime(desc));
  }

  public void editTopic(String topicFullName, int partitions) throws IOException {
    String[] st = split(topicFullName);
    editTopic(st[0], st[1], partitions);
  }

  @Override
  public TopicDescriptor getTopicDescriptor(String streamPath, String topicName) throws IOException {
    // Goes through liveTopic, so a deleted topic fails with ENOENT instead of yielding a
    // descriptor.
    TopicMeta meta = liveTopic(streamPath, topicName);
    TopicDescriptor desc = new TopicDescriptor();
    desc.setPartitions(meta.partitions());
    desc.setTimestampType(meta.logAppendTime ? TimestampType.LOG_APPEND_TIME : TimestampType.CREATE_TIME);
    return desc;
  }

  /**
   * Looks the topic up even when it is deleted, and turns a deleted result into an ENOENT
   * ServerException.
   */
  private TopicMeta liveTopic(String streamPath, String topicName) throws IOException {
    TopicMeta meta = server.getTopic(user, streamPath, topicName);
    if (meta.deleted) {
      throw new ServerException(ServerException.ENOENT, "Topic " + streamPath + ":" + topicName + " is deleted");
    }
    return meta;
  }

  @Override
  public void deleteTopic(String streamPath, String topicName) throws IOException {
    server.deleteTopic(user, streamPath, topicName);
  }

  public void deleteTopic(String topicFullName) throws IOException {
    String[] st = split(topicFullName);
    deleteTopic(st[0], st[1]);
  }

  @Override
  public void compactTopicNow(String streamPath, String topicName) throws IOException {
    server.compactTopicNow(user, streamPath, topicName);
  }

  /** The topic's entry, also when the topic is deleted. */
  public Marlinserver.MarlinTopicMetaEntry getTopicMetaEntry(String topicFullName) throws IOException {
    String[] st = split(topicFullName);
    // Unlike liveTopic, this keeps deleted topics and reports them through the isDeleted field.
    TopicMeta meta = server.getTopic(user, st[0], st[1]);
    Marlinserver.MarlinTopicMetaEntry.Builder entry = Marlinserver.MarlinTopicMetaEntry.newBuilder()
        .setIsDeleted(meta.deleted)
        .setTopicUniq(meta.uniq);
    // Feed ids are 0 up to partitions minus one; for 3 partitions the entry lists 0, 1, 2.
    for (int i = 0; i < meta.partitions(); i++) {
      entry.addFeedIds(i);
    }
    return entry.build();
  }

  /**
   * One entry per partition of the live topic. headOnly asks for no cursor data; the entries
   * carry none either way.
   */
  public List<TopicFeedInfo> infoTopicCommon(String topicFullName, boolean headOnly) throws IOException {
    String[] st = split(topicFullName);
    return feedInfos(liveTopic(st[0], st[1]));
  }

  public List<TopicFeedInfo> infoTopic(String topicFullName) throws IOException {
    return infoTopicCommon(topicFullName, false);
  }

  /**
   * Builds one entry per partition, in partition order, from the topic's per-partition arrays,
   * which must each hold at least partitions values.
   */
  private static List<TopicFeedInfo> feedInfos(TopicMeta meta) {
    List<TopicFeedInfo> infos = new ArrayList<>();
    for (int i = 0; i < meta.partitions(); i++) {
      Marlinserver.LcPartitionStatus lc = Marlinserver.LcPartitionStatus.newBuilder()
          .setLcStatus(meta.compacted[i] ? Marlinserver.LogCompactionStatus.LC_DONE_SUCCESS
              : Marlinserver.LogCompactionStatus.LC_NOT_STARTED)
          .setLastLcTimeMs(meta.lastCompactionMs[i])
          .setLastLcCompactedTimeMs(meta.lastCompactedMs[i])
          .build();
      // maxSeq is the end offset minus one: a partition ending at offset 10 reports 9, and an
      // empty one reports -1.
      infos.add(new TopicFeedInfo(
          Marlinserver.FeedStat.newBuilder().setMaxSeq(meta.endOffsets[i] - 1).build(), lc));
    }
    return infos;
  }

  /** The live topics of the stream by bare name, each with its partitions' entries. */
  public Map<String, List<TopicFeedInfo>> listTopics(String streamPath) throws IOException {
    // A HashMap, so the topics come back in no particular order.
    Map<String, List<TopicFeedInfo>> topics = new HashMap<>();
    for (TopicMeta meta : server.listTopics(user, streamPath)) {
      topics.put(meta.topic, feedInfos(meta));
    }
    return topics;
  }

  public Map<String, List<TopicFeedInfo>> listTopicsForStream(String streamPath) throws IOException {
    return listTopics(streamPath);
  }

  /** The group's cursors of a topic of the stream; feedId -1 takes every partition. */
  public List<CursorInfo> listCursors(String streamPath, String listenerGID, String topicName, int feedId)
      throws IOException {
    List<CursorInfo> infos = new ArrayList<>();
    for (Cursor c : server.listCursors(user, streamPath, listenerGID, topicName, feedId)) {
      infos.add(new CursorInfo(c.group, c.topic, c.partition, c.offset));
    }
    return infos;
  }

  public List<CursorInfo> listAllCursors(String streamPath) throws IOException {
    // Nulls select every group and every topic, and -1 selects every partition.
    return listCursors(streamPath, null, null, -1);
  }

  public List<CursorInfo> listCursorsForTopic(String topicFullName) throws IOException {
    String[] st = split(topicFullName);
    return listCursors(st[0], null, st[1], -1);
  }

  public void deleteCursors(String streamPath, String listenerGID, String topicName, int feedId)
      throws IOException {
    server.deleteCursors(user, streamPath, listenerGID, topicName, feedId);
  }

  /**
   * Whether the assignment row (fields group, topic, feed, member, uniq) matches the group and
   * topic asked for (null: any) and belongs to the live topic; if so, ai is filled from it.
   * topicMetaMap caches the topics' entries by full name.
   */
  public boolean FilterResult(Document rec, String streamName, String listenerGID, String topic,
      AssignInfo ai, Map<String, Marlinserver.MarlinTopicMetaEntry> topicMetaMap) throws IOException {
    // A null group or topic matches any value; a row that fails either check is rejected before
    // any lookup.
    if ((listenerGID != null && !listenerGID.equals(rec.getString("group")))
        || (topic != null && !topic.equals(rec.getString("topic")))) {
      return false;
    }
    String topicFullName = streamName + ":" + rec.getString("topic");
    // Looks in the cache by full name first, so each topic is fetched from the server at most once
    // per shared map.
    Marlinserver.MarlinTopicMetaEntry meta = topicMetaMap.get(topicFullName);
    if (meta == null) {
      meta = getTopicMetaEntry(topicFullName);
      topicMetaMap.put(topicFullName, meta);
    }
    // Rejects rows of deleted topics and rows whose uniq differs from the topic's current uniq.
    if (meta.getIsDeleted() || meta.getTopicUniq() != rec.getInt("uniq")) {
      return false;
    }
    // ai is filled only on a match; when false is returned it is left untouched.
    ai.listenerGID = rec.getString("group");
    ai.topic = rec.getString("topic");
    ai.feedId = rec.getInt("feed");
    ai.memberId = rec.getString("member");
    return true;
  }

  /** Which members of the group (null: every group) hold the partitions of the topic (null: all). */
  public List<AssignInfo> listAssigns(String streamName, String listenerGID, String topicName)
      throws IOException {
    List<AssignInfo> infos = new ArrayList<>();
    // The cache lives for this one call, so each topic's metadata is read at most once per
    // listing.
    Map<String, Marlinserver.MarlinTopicMetaEntry> topicMetaMap = new HashMap<>();
    for (String[] row : server.listAssigns(user, streamName)) {
      // A fresh AssignInfo per row, because FilterResult writes into it and matched ones are kept.
      AssignInfo ai = new AssignInfo();
      if (FilterResult(new AssignRow(row), streamName, listenerGID, topicName, ai, topicMetaMap)) {
        infos.add(ai);
      }
    }
    return infos;
  }

  /** An assignment row as a document. */
  private static final class AssignRow implements Document {
    private final Map<String, String> fields = new HashMap<>();

    AssignRow(String[] row) {
      // Fields are taken by position in this order, so each row needs at least five entries.
      String[] names = {"group", "topic", "feed", "member", "uniq"};
      for (int i = 0; i < names.length; i++) {
        fields.put(names[i], row[i]);
      }
    }

    @Override
    public String getString(String field) {
      return fields.get(field);
    }

    @Override
    public int getInt(String field) {
      // Parses the stored string, so a missing or non-numeric field throws NumberFormatException.
      return Integer.parseInt(getString(field));
    }

    @Override
    public long getLong(String field) {
      return Long.parseLong(getString(field));
    }

    @Override
    public ByteBuffer getBinary(String field) {
      // Assignment rows have no binary fields, so every field reads as absent.
      return null;
    }
  }

  @Override
  public void close() {
  }
}
