/*
 * Stand-in for the stream server (see the README): the coordinator of consumer groups. Members
 * heartbeat with their subscription; a join, a leave, a changed subscription or a change of the
 * subscribed topics starts a rebalance (a new generation): every member gives up its partitions
 * and acknowledges, then the partitions are split among the members as a range assignor does.
 */
package com.galvitor.fs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class Groups {
  /** A member that hasn't sent a heartbeat for this long has left its group. */
  static final long SESSION_TIMEOUT_MS = 10000;

  private final LocalStreamServer server;
  private final Map<String, Group> groups = new HashMap<>();
  private final Map<String, JoinGroup> joinGroups = new HashMap<>();

  private static final class Joiner {
    byte[] metadata;
    long joined;
    long lastSeen;
  }

  private static final class JoinGroup {
    long generation;
    /** In the order they first joined; the first is the leader. */
    final Map<String, Joiner> members = new java.util.LinkedHashMap<>();
  }

  /** One partition of a topic incarnation. */
  record Part(String topic, int uniq, int partition) implements Comparable<Part> {
    @Override
    public int compareTo(Part o) {
      int c = topic.compareTo(o.topic);
      c = c != 0 ? c : Integer.compare(uniq, o.uniq);
      return c != 0 ? c : Integer.compare(partition, o.partition);
    }
  }

  private static final class Member {
    List<String> topics;
    String pattern;
    long lastSeen;
    long acked = -1;
    List<Part> assigned = new ArrayList<>();
  }

  private static final class Group {
    long generation;
    boolean rebalancing;
    final Map<String, Member> members = new TreeMap<>();
    TreeSet<Part> target = new TreeSet<>();
  }

  Groups(LocalStreamServer server) {
    this.server = server;
  }

  synchronized GroupState heartbeat(String groupId, String memberId, List<String> topics, String pattern,
      long ackedGeneration) {
    Group g = groups.computeIfAbsent(groupId, id -> new Group());
    long now = System.currentTimeMillis();
    boolean change = false;
    Member m = g.members.get(memberId);
    if (m == null) {
      m = new Member();
      g.members.put(memberId, m);
      change = true;
    }
    if (!Objects.equals(m.topics, topics) || !Objects.equals(m.pattern, pattern)) {
      m.topics = topics;
      m.pattern = pattern;
      change = true;
    }
    m.lastSeen = now;
    m.acked = Math.max(m.acked, ackedGeneration);
    change |= g.members.values().removeIf(o -> now - o.lastSeen > SESSION_TIMEOUT_MS);
    if (!change && !g.rebalancing && !subscribed(g).equals(g.target)) {
      change = true;
    }
    if (change) {
      g.generation++;
      g.rebalancing = true;
    }
    if (g.rebalancing && g.members.values().stream().allMatch(o -> o.acked >= g.generation)) {
      assign(g);
    }
    if (g.rebalancing) {
      return new GroupState(g.generation, true, new String[0], new int[0], new int[0]);
    }
    int n = m.assigned.size();
    GroupState state = new GroupState(g.generation, false, new String[n], new int[n], new int[n]);
    for (int i = 0; i < n; i++) {
      Part p = m.assigned.get(i);
      state.topics[i] = p.topic;
      state.uniqs[i] = p.uniq;
      state.partitions[i] = p.partition;
    }
    return state;
  }

  /** The member joins (or joins again) the current generation; a new member starts a new one. */
  synchronized void join(String groupId, String memberId, byte[] metadata) {
    JoinGroup g = joinGroups.computeIfAbsent(groupId, id -> new JoinGroup());
    Joiner j = g.members.get(memberId);
    if (j == null) {
      j = new Joiner();
      g.members.put(memberId, j);
      g.generation++;
    }
    j.metadata = metadata;
    j.joined = g.generation;
    j.lastSeen = System.currentTimeMillis();
  }

  synchronized JoinState joinState(String groupId, String memberId) {
    JoinGroup g = joinGroups.get(groupId);
    Joiner self = g == null ? null : g.members.get(memberId);
    if (self == null) {
      return new JoinState(-1, false, true, null, new String[0], new byte[0][]);
    }
    long now = System.currentTimeMillis();
    self.lastSeen = now;
    if (g.members.values().removeIf(o -> now - o.lastSeen > SESSION_TIMEOUT_MS)) {
      g.generation++;
    }
    boolean complete = g.members.values().stream().allMatch(o -> o.joined == g.generation);
    String[] ids = g.members.keySet().toArray(new String[0]);
    byte[][] metadata = new byte[ids.length][];
    for (int i = 0; i < ids.length; i++) {
      metadata[i] = g.members.get(ids[i]).metadata;
    }
    return new JoinState(g.generation, complete, self.joined < g.generation, ids[0], ids, metadata);
  }

  synchronized void leave(String groupId, String memberId) {
    JoinGroup jg = joinGroups.get(groupId);
    if (jg != null && jg.members.remove(memberId) != null) {
      jg.generation++;
      if (jg.members.isEmpty()) {
        joinGroups.remove(groupId);
      }
    }
    Group g = groups.get(groupId);
    if (g != null && g.members.remove(memberId) != null) {
      if (g.members.isEmpty()) {
        groups.remove(groupId);
      } else {
        g.generation++;
        g.rebalancing = true;
      }
    }
  }

  /** The stream's partitions held by members of consumer groups: {group, topic, partition, member, uniq}. */
  synchronized List<String[]> assignments(String stream) {
    List<String[]> rows = new ArrayList<>();
    for (Map.Entry<String, Group> g : groups.entrySet()) {
      for (Map.Entry<String, Member> m : g.getValue().members.entrySet()) {
        for (Part p : m.getValue().assigned) {
          if (p.topic.startsWith(stream + ":")) {
            rows.add(new String[] {g.getKey(), p.topic.substring(stream.length() + 1),
                String.valueOf(p.partition), m.getKey(), String.valueOf(p.uniq)});
          }
        }
      }
    }
    return rows;
  }

  /** The partitions of the live topics that a member subscribes to. */
  private TreeSet<Part> subscribed(Member m) {
    TreeSet<Part> parts = new TreeSet<>();
    if (m.topics != null) {
      for (String topic : m.topics) {
        int colon = topic.indexOf(':');
        addParts(parts, topic.substring(0, colon), t -> t.equals(topic.substring(colon + 1)));
      }
    }
    if (m.pattern != null) {
      int colon = m.pattern.indexOf(':');
      Pattern regex = Pattern.compile(m.pattern.substring(colon + 1));
      addParts(parts, m.pattern.substring(0, colon), t -> regex.matcher(t).matches());
    }
    return parts;
  }

  private void addParts(TreeSet<Part> parts, String stream, Predicate<String> topics) {
    LocalStreamServer.StreamState s = server.streamState(stream);
    if (s == null) {
      return;
    }
    for (LocalStreamServer.TopicState t : s.topics.values()) {
      if (!t.deleted && topics.test(t.name)) {
        for (int p = 0; p < t.partitions.size(); p++) {
          parts.add(new Part(s.path + ":" + t.name, t.uniq, p));
        }
      }
    }
  }

  private TreeSet<Part> subscribed(Group g) {
    TreeSet<Part> all = new TreeSet<>();
    for (Member m : g.members.values()) {
      all.addAll(subscribed(m));
    }
    return all;
  }

  /** Splits each topic's partitions in ranges among the members subscribed to it. */
  private void assign(Group g) {
    Map<String, List<Member>> byTopic = new TreeMap<>();
    Map<String, TreeSet<Part>> partsByTopic = new TreeMap<>();
    g.target = new TreeSet<>();
    for (Member m : g.members.values()) {
      m.assigned = new ArrayList<>();
      TreeSet<Part> own = subscribed(m);
      g.target.addAll(own);
      for (Part p : own) {
        List<Member> subscribers = byTopic.computeIfAbsent(p.topic, t -> new ArrayList<>());
        if (subscribers.isEmpty() || subscribers.get(subscribers.size() - 1) != m) {
          subscribers.add(m);
        }
        partsByTopic.computeIfAbsent(p.topic, t -> new TreeSet<>()).add(p);
      }
    }
    for (Map.Entry<String, List<Member>> e : byTopic.entrySet()) {
      List<Part> parts = new ArrayList<>(partsByTopic.get(e.getKey()));
      List<Member> members = e.getValue();
      int share = parts.size() / members.size();
      int extra = parts.size() % members.size();
      int next = 0;
      for (int i = 0; i < members.size(); i++) {
        int count = share + (i < extra ? 1 : 0);
        members.get(i).assigned.addAll(parts.subList(next, next + count));
        next += count;
      }
    }
    g.rebalancing = false;
  }
}
