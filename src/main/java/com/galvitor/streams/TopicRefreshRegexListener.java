package com.galvitor.streams;

import java.util.Set;

/**
 * Told the names ("stream:topic") of the topics that match a watched pattern, each time they
 * change; an empty set when the watch ends.
 */
public interface TopicRefreshRegexListener {
  void updatedTopics(Set<String> topics);
}
