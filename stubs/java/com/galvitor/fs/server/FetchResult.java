/*
 * Stand-in for the stream server (see the README): the records one fetch of a partition returns,
 * with the partition's bounds at that moment.
 */
package com.galvitor.fs.server;

import java.io.Serializable;
import java.util.List;

public final class FetchResult implements Serializable {
  private static final long serialVersionUID = 1L;

  public final List<Message> messages;
  public final long startOffset;
  public final long endOffset;
  /** Whether the topic's timestamps are set by the server. */
  public final boolean logAppendTime;

  public FetchResult(List<Message> messages, long startOffset, long endOffset, boolean logAppendTime) {
    this.messages = messages;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.logAppendTime = logAppendTime;
  }
}
