package com.galvitor.streams;

/**
 * A stream's settings. A descriptor from newStreamDescriptor() has nothing set: createStream takes
 * the defaults for what is unset, and editStream changes only what is set.
 */
public interface StreamDescriptor {
  String getCompressionAlgo();
  void setCompressionAlgo(String algo);

  long getTimeToLiveSec();
  void setTimeToLiveSec(long sec);

  boolean getAutoCreateTopics();
  void setAutoCreateTopics(boolean autoCreate);

  int getDefaultPartitions();
  void setDefaultPartitions(int partitions);

  String getProducePerms();
  void setProducePerms(String perms);

  String getConsumePerms();
  void setConsumePerms(String perms);

  String getTopicPerms();
  void setTopicPerms(String perms);

  String getCopyPerms();
  void setCopyPerms(String perms);

  String getAdminPerms();
  void setAdminPerms(String perms);

  boolean getCompact();
  void setCompact(boolean compact);

  long getMinCompactionLagMS();
  void setMinCompactionLagMS(long ms);

  long getDeleteRetentionMS();
  void setDeleteRetentionMS(long ms);

  int getCompactionThrottleFactor();
  void setCompactionThrottleFactor(int factor);

  void setProducerIdExpirySecs(int secs);

  void setDefaultTimestampType(TimestampType type);
}
