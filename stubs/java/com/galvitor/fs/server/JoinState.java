/*
 * Stand-in for the stream server (see the README): a member's view of a join group, the generic
 * membership protocol that worker groups run. Each join or leave starts a new generation that
 * every member must join again (rejoin); once all have, the generation is complete and its
 * members, with the metadata each joined with, and its leader are known.
 */
package com.galvitor.fs.server;

import java.io.Serializable;

public final class JoinState implements Serializable {
  private static final long serialVersionUID = 1L;

  public final long generation;
  public final boolean complete;
  /** The member hasn't joined the current generation yet. */
  public final boolean rejoin;
  public final String leaderId;
  public final String[] memberIds;
  public final byte[][] metadata;

  JoinState(long generation, boolean complete, boolean rejoin, String leaderId, String[] memberIds,
      byte[][] metadata) {
    this.generation = generation;
    this.complete = complete;
    this.rejoin = rejoin;
    this.leaderId = leaderId;
    this.memberIds = memberIds;
    this.metadata = metadata;
  }
}
