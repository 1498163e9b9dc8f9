/*
 * Stand-in for the stream server (see the README): one record of a partition. The server keeps
 * the instance, and the arrays in it, as the client handed them over.
 */
package com.galvitor.fs.server;

import java.io.Serializable;

public final class Message implements Serializable {
  private static final long serialVersionUID = 1L;

  public long offset;
  public long timestamp;
  /** When the server stored it; retention counts from here. */
  public long appendTime;
  public final byte[] key;
  public final byte[] value;
  /** Header keys and values, or null when the record has none. */
  public final String[] headerKeys;
  public final byte[][] headerValues;
  /** The name of the user who produced it. */
  public String producer;

  public Message(long timestamp, byte[] key, byte[] value, String[] headerKeys, byte[][] headerValues) {
    this.timestamp = timestamp;
    this.key = key;
    this.value = value;
    this.headerKeys = headerKeys;
    this.headerValues = headerValues;
  }

  public int size() {
    return (key == null ? 0 : key.length) + (value == null ? 0 : value.length);
  }
}
