/*
 * Stand-in for the stream server (see the README): a consumer group's committed position in one
 * partition of a topic.
 */
package com.galvitor.fs.server;

import java.io.Serializable;

public final class Cursor implements Serializable {
  private static final long serialVersionUID = 1L;

  public final String group;
  public final String topic;
  public final int partition;
  public final long offset;
  public final String metadata;

  public Cursor(String group, String topic, int partition, long offset, String metadata) {
    this.group = group;
    this.topic = topic;
    this.partition = partition;
    this.offset = offset;
    this.metadata = metadata;
  }
}
