/*
 * Stand-in for the stream server (see the README): what a heartbeat tells a member of a consumer
 * group. While the group rebalances (revoke), the member must give up its partitions and
 * acknowledge the generation; once every member has, each gets its share of the partitions.
 */
package com.galvitor.fs.server;

import java.io.Serializable;

public final class GroupState implements Serializable {
  private static final long serialVersionUID = 1L;

  public final long generation;
  public final boolean revoke;
  /** The member's partitions, as qualified topic names ("stream:topic"), uniqs and partitions. */
  public final String[] topics;
  public final int[] uniqs;
  public final int[] partitions;

  GroupState(long generation, boolean revoke, String[] topics, int[] uniqs, int[] partitions) {
    this.generation = generation;
    this.revoke = revoke;
    this.topics = topics;
    this.uniqs = uniqs;
    this.partitions = partitions;
  }
}
