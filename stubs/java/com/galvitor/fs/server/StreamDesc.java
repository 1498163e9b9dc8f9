/*
 * Stand-in for the stream server (see the README): a stream's settings as the server keeps them.
 * A null field is one the caller did not set: a create takes the default for it, an edit leaves
 * it unchanged.
 */
package com.galvitor.fs.server;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public final class StreamDesc implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  static final List<String> COMPRESSION = Arrays.asList("off", "lz4", "zlib");
  static final int MAX_PARTITIONS = 8192;

  public String compressionAlgo;
  public Long timeToLiveSec;
  public Boolean autoCreateTopics;
  public Integer defaultPartitions;
  public Boolean compact;
  public Long minCompactionLagMS;
  public Long deleteRetentionMS;
  public Integer compactionThrottleFactor;
  public String producePerms;
  public String consumePerms;
  public String topicPerms;
  public String copyPerms;
  public String adminPerms;
  public Integer producerIdExpirySecs;
  public Boolean logAppendTime;
  /** Set by the server: the user who created the stream. */
  public String owner;

  /** The settings of a new stream of the given owner, with every field set. */
  static StreamDesc defaults(String owner) {
    StreamDesc d = new StreamDesc();
    d.compressionAlgo = "lz4";
    d.timeToLiveSec = 7L * 24 * 3600;
    d.autoCreateTopics = true;
    d.defaultPartitions = 1;
    d.compact = false;
    d.minCompactionLagMS = 0L;
    d.deleteRetentionMS = 24L * 3600 * 1000;
    d.compactionThrottleFactor = 0;
    String ownerOnly = "u:" + owner;
    d.producePerms = ownerOnly;
    d.consumePerms = ownerOnly;
    d.topicPerms = ownerOnly;
    d.copyPerms = ownerOnly;
    d.adminPerms = ownerOnly;
    d.producerIdExpirySecs = 7 * 24 * 3600;
    d.logAppendTime = false;
    d.owner = owner;
    return d;
  }

  /** A copy of this one with the fields that are set in edits replaced. */
  StreamDesc with(StreamDesc edits) {
    StreamDesc d = copy();
    if (edits.compressionAlgo != null) d.compressionAlgo = edits.compressionAlgo;
    if (edits.timeToLiveSec != null) d.timeToLiveSec = edits.timeToLiveSec;
    if (edits.autoCreateTopics != null) d.autoCreateTopics = edits.autoCreateTopics;
    if (edits.defaultPartitions != null) d.defaultPartitions = edits.defaultPartitions;
    if (edits.compact != null) d.compact = edits.compact;
    if (edits.minCompactionLagMS != null) d.minCompactionLagMS = edits.minCompactionLagMS;
    if (edits.deleteRetentionMS != null) d.deleteRetentionMS = edits.deleteRetentionMS;
    if (edits.compactionThrottleFactor != null) d.compactionThrottleFactor = edits.compactionThrottleFactor;
    if (edits.producePerms != null) d.producePerms = edits.producePerms;
    if (edits.consumePerms != null) d.consumePerms = edits.consumePerms;
    if (edits.topicPerms != null) d.topicPerms = edits.topicPerms;
    if (edits.copyPerms != null) d.copyPerms = edits.copyPerms;
    if (edits.adminPerms != null) d.adminPerms = edits.adminPerms;
    if (edits.producerIdExpirySecs != null) d.producerIdExpirySecs = edits.producerIdExpirySecs;
    if (edits.logAppendTime != null) d.logAppendTime = edits.logAppendTime;
    return d;
  }

  /**
   * Throws IllegalArgumentException for a value out of range and ServerException (EINVAL) for a
   * permission expression that doesn't parse.
   */
  void validate() throws ServerException {
    if (!COMPRESSION.contains(compressionAlgo)) {
      throw new IllegalArgumentException("Unknown compression algorithm " + compressionAlgo);
    }
    if (timeToLiveSec < 0) {
      throw new IllegalArgumentException("Invalid time to live " + timeToLiveSec);
    }
    if (defaultPartitions < 1 || defaultPartitions >= MAX_PARTITIONS) {
      throw new IllegalArgumentException("Invalid default partitions " + defaultPartitions);
    }
    if (minCompactionLagMS < 0 || deleteRetentionMS < 0 || compactionThrottleFactor < 0) {
      throw new IllegalArgumentException("Invalid log compaction setting");
    }
    if (producerIdExpirySecs < 0) {
      throw new IllegalArgumentException("Invalid producer id expiry " + producerIdExpirySecs);
    }
    for (String perms : new String[] {producePerms, consumePerms, topicPerms, copyPerms, adminPerms}) {
      Perms.allows(perms, null);
    }
  }

  public StreamDesc copy() {
    try {
      return (StreamDesc) clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
