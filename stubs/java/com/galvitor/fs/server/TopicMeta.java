/*
 * Stand-in for the stream server (see the README): what the server tells about a topic and its
 * partitions, as a plain value.
 */
package com.galvitor.fs.server;

import java.io.Serializable;

public final class TopicMeta implements Serializable {
  private static final long serialVersionUID = 1L;

  public String stream;
  public String topic;
  /** Grows each time a topic of this name is created again. */
  public int uniq;
  public boolean deleted;
  public boolean logAppendTime;
  /** Per partition: the first offset still held, and the offset the next record gets. */
  public long[] startOffsets;
  public long[] endOffsets;
  /** Per partition: log compaction done (true) or not started, and its times. */
  public boolean[] compacted;
  public long[] lastCompactionMs;
  public long[] lastCompactedMs;

  public int partitions() {
    return endOffsets.length;
  }
}
