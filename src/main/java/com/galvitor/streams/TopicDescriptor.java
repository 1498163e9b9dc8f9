package com.galvitor.streams;

/**
 * A topic's settings. Unset, the partitions are the stream's default and the timestamp type is the
 * stream's default timestamp type.
 */
public class TopicDescriptor {
  private int partitions;
  private TimestampType timestampType;

  public int getPartitions() {
    return partitions;
  }

  public void setPartitions(int partitions) {
    this.partitions = partitions;
  }

  public TimestampType getTimestampType() {
    return timestampType;
  }

  public void setTimestampType(TimestampType timestampType) {
    this.timestampType = timestampType;
  }
}
