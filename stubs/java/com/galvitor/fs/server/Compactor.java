/*
 * Stand-in for the stream server (see the README): log compaction of the streams that have it on.
 * Compaction keeps the newest record of each key (a null key is a key too) with its offset and
 * timestamp, among the records older than the stream's minimum compaction lag; a kept tombstone
 * (null value) goes once it is older than the delete retention. A request compacts a topic at
 * once; without one, a partition compacts once the oldest record written since its last
 * compaction has waited AUTO_DELAY_MS, so a partition that is written all the time compacts about
 * once per AUTO_DELAY_MS. The throttle factor makes the compactor rest that many times as long
 * as it worked on a partition. One daemon thread does it all.
 */
package com.galvitor.fs.server;

import com.galvitor.fs.server.LocalStreamServer.Partition;
import com.galvitor.fs.server.LocalStreamServer.StreamState;
import com.galvitor.fs.server.LocalStreamServer.TopicState;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Compactor {
  static final long AUTO_DELAY_MS = 60_000;
  private static final long SCAN_MS = 2_000;
  private static final Object NULL_KEY = new Object();

  private final Map<String, StreamState> streams;
  private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "log-compactor");
    t.setDaemon(true);
    return t;
  });

  Compactor(Map<String, StreamState> streams) {
    this.streams = streams;
    thread.scheduleWithFixedDelay(this::compactDue, SCAN_MS, SCAN_MS, TimeUnit.MILLISECONDS);
  }

  /** Compacts every partition of the topic, in the background. */
  void request(StreamState s, TopicState t) {
    thread.execute(() -> t.partitions.forEach(p -> compact(s, p)));
  }

  private void compactDue() {
    for (StreamState s : streams.values()) {
      StreamDesc d = s.desc;
      if (!d.compact) {
        continue;
      }
      for (TopicState t : s.topics.values()) {
        if (!t.deleted) {
          for (Partition p : t.partitions) {
            if (due(p, Math.max(AUTO_DELAY_MS, d.minCompactionLagMS))) {
              compact(s, p);
            }
          }
        }
      }
    }
  }

  private static boolean due(Partition p, long delayMs) {
    long now = System.currentTimeMillis();
    synchronized (p) {
      int i = p.indexOf(p.compactedEnd);
      return (i < p.messages.size() && now - p.messages.get(i).appendTime >= delayMs)
          || (p.tombstoneDueMs != 0 && now >= p.tombstoneDueMs);
    }
  }

  private static Object key(Message m) {
    return m.key == null ? NULL_KEY : ByteBuffer.wrap(m.key);
  }

  private static void compact(StreamState s, Partition p) {
    long started = System.nanoTime();
    StreamDesc d = s.desc;
    long now = System.currentTimeMillis();
    synchronized (p) {
      ArrayList<Message> list = p.messages;
      int end = list.size();
      while (end > p.head && now - list.get(end - 1).appendTime < d.minCompactionLagMS) {
        end--;
      }
      Map<Object, Integer> newest = new HashMap<>();
      for (int i = p.head; i < end; i++) {
        newest.put(key(list.get(i)), i);
      }
      long compactedEnd = end < list.size() ? list.get(end).offset : p.nextOffset;
      if (end > p.head) {
        p.lastCompactedMs = list.get(end - 1).appendTime;
      }
      long tombstoneDue = 0;
      int kept = 0;
      for (int i = p.head; i < list.size(); i++) {
        Message m = list.get(i);
        boolean keep = i >= end || newest.get(key(m)) == i;
        if (keep && i < end && m.value == null) {
          long age = now - m.appendTime;
          keep = age < d.deleteRetentionMS;
          if (keep) {
            long due = now + Math.min(d.deleteRetentionMS - age, Long.MAX_VALUE - now);
            tombstoneDue = tombstoneDue == 0 ? due : Math.min(tombstoneDue, due);
          }
        }
        if (keep) {
          list.set(kept++, m);
        }
      }
      list.subList(kept, list.size()).clear();
      p.head = 0;
      p.compactedEnd = compactedEnd;
      p.tombstoneDueMs = tombstoneDue;
      p.compacted = true;
      p.lastCompactionMs = now;
    }
    rest(d.compactionThrottleFactor * (System.nanoTime() - started));
  }

  private static void rest(long nanos) {
    try {
      TimeUnit.NANOSECONDS.sleep(nanos);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
