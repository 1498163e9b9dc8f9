/*
 * Maps the public StreamDescriptor interface onto the server's StreamDesc record. Each getter
 * reads, and each setter writes, one field of the wrapped desc without checks or conversion,
 * except the timestamp type, which is stored as a flag. MarlinAdminImpl in the same package
 * reaches the wrapped desc through the package-private field to pass it to the server, and wraps
 * descs the server returns.
 */
package com.galvitor.streams.impl.admin;

import com.galvitor.fs.server.StreamDesc;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.TimestampType;

/**
 * The stream descriptor: the server's settings of a stream, of which only the fields set here are
 * sent on create and edit.
 */
public class MStreamDescriptor implements StreamDescriptor {
  /**
   * Package-private so the admin can hand it to the server; setters change it in place, so a
   * descriptor around a desc read from the server edits that same object.
   */
  final StreamDesc desc;

  /**
   * Wraps a newly constructed StreamDesc; Streams.newStreamDescriptor returns descriptors made
   * this way.
   */
  public MStreamDescriptor() {
    this(new StreamDesc());
  }

  /**
   * Used by the admin to wrap a desc returned by the server, without copying it.
   */
  MStreamDescriptor(StreamDesc desc) {
    this.desc = desc;
  }

  @Override
  public String getCompressionAlgo() {
    return desc.compressionAlgo;
  }

  @Override
  public void setCompressionAlgo(String algo) {
    desc.compressionAlgo = algo;
  }

  @Override
  public long getTimeToLiveSec() {
    return desc.timeToLiveSec;
  }

  @Override
  public void setTimeToLiveSec(long sec) {
    desc.timeToLiveSec = sec;
  }

  @Override
  public boolean getAutoCreateTopics() {
    return desc.autoCreateTopics;
  }

  @Override
  public void setAutoCreateTopics(boolean autoCreate) {
    desc.autoCreateTopics = autoCreate;
  }

  @Override
  public int getDefaultPartitions() {
    return desc.defaultPartitions;
  }

  @Override
  public void setDefaultPartitions(int partitions) {
    desc.defaultPartitions = partitions;
  }

  @Override
  public String getProducePerms() {
    return desc.producePerms;
  }

  @Override
  public void setProducePerms(String perms) {
    desc.producePerms = perms;
  }

  @Override
  public String getConsumePerms() {
    return desc.consumePerms;
  }

  @Override
  public void setConsumePerms(String perms) {
    desc.consumePerms = perms;
  }

  @Override
  public String getTopicPerms() {
    return desc.topicPerms;
  }

  @Override
  public void setTopicPerms(String perms) {
    desc.topicPerms = perms;
  }

  @Override
  public String getCopyPerms() {
    return desc.copyPerms;
  }

  @Override
  public void setCopyPerms(String perms) {
    desc.copyPerms = perms;
  }

  @Override
  public String getAdminPerms() {
    return desc.adminPerms;
  }

  @Override
  public void setAdminPerms(String perms) {
    desc.adminPerms = perms;
  }

  @Override
  public boolean getCompact() {
    return desc.compact;
  }

  @Override
  public void setCompact(boolean compact) {
    desc.compact = compact;
  }

  @Override
  public long getMinCompactionLagMS() {
    return desc.minCompactionLagMS;
  }

  @Override
  public void setMinCompactionLagMS(long ms) {
    desc.minCompactionLagMS = ms;
  }

  @Override
  public long getDeleteRetentionMS() {
    return desc.deleteRetentionMS;
  }

  @Override
  public void setDeleteRetentionMS(long ms) {
    desc.deleteRetentionMS = ms;
  }

  @Override
  public int getCompactionThrottleFactor() {
    return desc.compactionThrottleFactor;
  }

  @Override
  public void setCompactionThrottleFactor(int factor) {
    desc.compactionThrottleFactor = factor;
  }

  /**
   * Write-only here, like the timestamp type below: the interface declares no getter for either.
   */
  @Override
  public void setProducerIdExpirySecs(int secs) {
    desc.producerIdExpirySecs = secs;
  }

  /**
   * LOG_APPEND_TIME sets the flag true; CREATE_TIME and null both set it false, so afterwards the
   * flag holds no trace of which of those two was given.
   */
  @Override
  public void setDefaultTimestampType(TimestampType type) {
    desc.logAppendTime = type == TimestampType.LOG_APPEND_TIME;
  }
}
