package com.galvitor.streams.impl.admin;

import com.galvitor.fs.proto.Marlinserver;

/**
 * What the server tells about one partition (feed) of a topic: its statistics and its log
 * compaction status.
 */
public class TopicFeedInfo {
  private final Marlinserver.FeedStat stat;
  private final Marlinserver.LcPartitionStatus lcStatus;

  TopicFeedInfo(Marlinserver.FeedStat stat, Marlinserver.LcPartitionStatus lcStatus) {
    this.stat = stat;
    this.lcStatus = lcStatus;
  }

  public Marlinserver.FeedStat stat() {
    return stat;
  }

  public Marlinserver.LcPartitionStatus logCompactionStatus() {
    return lcStatus;
  }
}
