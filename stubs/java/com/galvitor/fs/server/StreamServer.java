/*
 * Stand-in for the stream server (see the README): the calls that clients make. Every argument
 * and result is a plain value, so that the same calls can be served to other JVMs. Stream paths
 * may carry the cluster prefix ("/<mount>/my.cluster.com/..."); it names the same stream.
 */
package com.galvitor.fs.server;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface StreamServer {

  /** The engine this JVM uses, or the server that the streams.server setting names (host:port). */
  static StreamServer get() {
    return RemoteStreamServer.SERVER;
  }

  /** The name of the cluster the server belongs to. */
  String CLUSTER = "my.cluster.com";

  /** The stream's path as the server names it: without the cluster prefix. */
  static String canonicalPath(String path) {
    if (path == null || path.isEmpty() || !path.startsWith("/")) {
      throw new IllegalArgumentException("Invalid stream path '" + path + "'");
    }
    Matcher m = Pattern.compile("^/[^/]+/" + Pattern.quote(CLUSTER) + "(/.*)$").matcher(path);
    String p = m.matches() ? m.group(1) : path;
    while (p.length() > 1 && p.endsWith("/")) {
      p = p.substring(0, p.length() - 1);
    }
    return p;
  }

  void createStream(User user, String path, StreamDesc desc) throws IOException;

  /** Changes only the fields that are set in edits. */
  void editStream(User user, String path, StreamDesc edits) throws IOException;

  StreamDesc getStreamDesc(User user, String path) throws IOException;

  void deleteStream(User user, String path) throws IOException;

  boolean streamExists(User user, String path) throws IOException;

  /** partitions 0 takes the stream's default; logAppendTime null takes the stream's default. */
  void createTopic(User user, String stream, String topic, int partitions, Boolean logAppendTime)
      throws IOException;

  /** partitions 0 or logAppendTime null leaves that setting as it is. */
  void editTopic(User user, String stream, String topic, int partitions, Boolean logAppendTime)
      throws IOException;

  void deleteTopic(User user, String stream, String topic) throws IOException;

  /** The newest topic of that name, also when it is deleted; ENOENT if there never was one. */
  TopicMeta getTopic(User user, String stream, String topic) throws IOException;

  /** The live topics of a stream. */
  List<TopicMeta> listTopics(User user, String stream) throws IOException;

  /** The live topic, created first with the stream's defaults when the stream allows it. */
  TopicMeta autoCreateTopic(User user, String stream, String topic) throws IOException;

  /**
   * Appends the messages to a partition of the topic whose uniq is given, and returns the offset
   * of the first. With a producer id (not -1), messages whose sequence numbers the server already
   * has for that producer and partition are not appended again.
   */
  long produce(User user, String stream, String topic, int uniq, int partition,
      List<Message> messages, long producerId, int firstSeq) throws IOException;

  /** A new producer id for idempotent produce to the stream. */
  long newProducerId(User user, String stream) throws IOException;

  /**
   * Records of the partition from the first offset at or above the given one, at most maxRecords
   * and maxBytes of keys and values, but at least one record when there is one. uniq -1 takes
   * the live topic.
   */
  FetchResult fetch(User user, String stream, String topic, int uniq, int partition, long offset,
      int maxBytes, int maxRecords) throws IOException;

  /** The first record whose timestamp is at or above the given one, as {offset, timestamp}, or null. */
  long[] offsetForTime(User user, String stream, String topic, int partition, long timestamp)
      throws IOException;

  /** Stores the group's cursors for partitions of the live topic whose uniq is given. */
  void commit(User user, String stream, String group, String topic, int uniq, List<Cursor> cursors)
      throws IOException;

  /** The cursors of the stream; a null group or topic, or partition -1, matches all. */
  List<Cursor> listCursors(User user, String stream, String group, String topic, int partition)
      throws IOException;

  void deleteCursors(User user, String stream, String group, String topic, int partition)
      throws IOException;

  /**
   * A heartbeat of a member of a consumer group, with its subscription: qualified topic names
   * ("stream:topic"), or a pattern "stream:regex" whose regex must match whole topic names. The
   * member acknowledges a generation once it has given up its partitions for it.
   */
  GroupState heartbeat(User user, String group, String memberId, List<String> topics, String pattern,
      long ackedGeneration) throws IOException;

  /**
   * The stream's partitions that members of consumer groups hold, one row each:
   * {group, topic, partition, member id, topic uniq}.
   */
  List<String[]> listAssigns(User user, String stream) throws IOException;

  /** Leaves a consumer group or a join group. */
  void leaveGroup(User user, String group, String memberId) throws IOException;

  /** Joins the current generation of a join group, with the member's metadata. */
  void joinGroup(User user, String group, String memberId, byte[] metadata) throws IOException;

  JoinState joinState(User user, String group, String memberId) throws IOException;

  /** Compacts the topic's partitions in the background; the stream must have compaction on. */
  void compactTopicNow(User user, String stream, String topic) throws IOException;

  /** Fails (EACCES) unless the user may consume from the stream. */
  void checkConsumePerms(User user, String stream) throws IOException;
}
