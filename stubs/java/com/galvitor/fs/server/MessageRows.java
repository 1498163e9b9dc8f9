/*
 * Stand-in for the stream server (see the README): how the records of a stream lie in the rows
 * of its table. A row holds a run of consecutive records of one topic partition from one
 * producer, up to ROW_BYTES of keys and values. Its key is "p" + the partition (3 digits or more)
 * + "t" + the topic + ":" + the partition (8 hex digits) + the run's first offset (16 hex
 * digits), so that the rows of one partition number lie together, topic by topic, in offset
 * order. The records of a row are encoded as one binary value.
 */
package com.galvitor.fs.server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MessageRows {
  static final int ROW_BYTES = 64 * 1024;

  private MessageRows() {
  }

  public static String rowKey(String topic, int partition, long firstOffset) {
    return String.format("p%03dt%s:%08x%016x", partition, topic, partition, firstOffset);
  }

  /** The records of a partition, oldest first, cut into the runs that make its rows. */
  public static List<List<Message>> runs(List<Message> records) {
    List<List<Message>> runs = new ArrayList<>();
    List<Message> run = new ArrayList<>();
    long bytes = 0;
    for (Message m : records) {
      if (!run.isEmpty() && (!Objects.equals(m.producer, run.get(0).producer) || bytes + m.size() > ROW_BYTES)) {
        runs.add(run);
        run = new ArrayList<>();
        bytes = 0;
      }
      run.add(m);
      bytes += m.size();
    }
    if (!run.isEmpty()) {
      runs.add(run);
    }
    return runs;
  }

  /** The records' offsets, timestamps, keys and values. */
  public static byte[] encode(List<Message> run) {
    int size = 4;
    for (Message m : run) {
      size += 24 + m.size();
    }
    ByteBuffer out = ByteBuffer.allocate(size).putInt(run.size());
    for (Message m : run) {
      out.putLong(m.offset).putLong(m.timestamp);
      put(out, m.key);
      put(out, m.value);
    }
    return out.array();
  }

  private static void put(ByteBuffer out, byte[] bytes) {
    out.putInt(bytes == null ? -1 : bytes.length);
    if (bytes != null) {
      out.put(bytes);
    }
  }

  /** The records that encode wrote; their producer is the row's. */
  public static List<Message> decode(ByteBuffer data, String producer) {
    ByteBuffer in = data.duplicate();
    List<Message> run = new ArrayList<>();
    for (int n = in.getInt(); n > 0; n--) {
      long offset = in.getLong();
      long timestamp = in.getLong();
      Message m = new Message(timestamp, get(in), get(in), null, null);
      m.offset = offset;
      m.producer = producer;
      run.add(m);
    }
    return run;
  }

  private static byte[] get(ByteBuffer in) {
    int length = in.getInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    in.get(bytes);
    return bytes;
  }
}
