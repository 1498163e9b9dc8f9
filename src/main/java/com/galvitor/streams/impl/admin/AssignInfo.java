package com.galvitor.streams.impl.admin;

/**
 * Which member of a consumer group holds one partition (feed) of a topic.
 */
public class AssignInfo {
  String listenerGID;
  String topic;
  int feedId;
  String memberId;

  @Override
  public String toString() {
    return listenerGID + " " + topic + ":" + feedId + " " + memberId;
  }
}
