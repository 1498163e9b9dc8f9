package com.galvitor.streams.impl.admin;

/**
 * A consumer group's committed offset (cursor) in one partition (feed) of a topic.
 */
public class CursorInfo {
  private final String listenerGID;
  private final String topic;
  private final int feedId;
  private final long cursor;

  CursorInfo(String listenerGID, String topic, int feedId, long cursor) {
    this.listenerGID = listenerGID;
    this.topic = topic;
    this.feedId = feedId;
    this.cursor = cursor;
  }

  public int feedId() {
    return feedId;
  }

  public long cursor() {
    return cursor;
  }

  @Override
  public String toString() {
    return listenerGID + " " + topic + ":" + feedId + " " + cursor;
  }
}
