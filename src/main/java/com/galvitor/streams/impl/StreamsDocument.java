package com.galvitor.streams.impl;

import com.galvitor.fs.server.Message;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A record of a stream as a document with the fields topic (the bare name), partition, offset,
 * key, value and producer (the user name), or only those of them that a projection names. An
 * absent field gives null from getString and getBinary, and NoSuchElementException from getInt
 * and getLong.
 */
public class StreamsDocument implements org.ojai.Document {
  private final Map<String, Object> fields = new LinkedHashMap<>();

  /** projection: the fields to keep, or null for all. */
  StreamsDocument(String topic, int partition, Message m, Set<String> projection) {
    put(projection, "topic", topic);
    put(projection, "partition", partition);
    put(projection, "offset", m.offset);
    put(projection, "key", m.key);
    put(projection, "value", m.value);
    put(projection, "producer", m.producer);
  }

  private void put(Set<String> projection, String field, Object value) {
    if (projection == null || projection.contains(field)) {
      fields.put(field, value);
    }
  }

  private Object present(String field) {
    if (!fields.containsKey(field)) {
      throw new NoSuchElementException("No field " + field);
    }
    return fields.get(field);
  }

  @Override
  public String getString(String field) {
    return (String) fields.get(field);
  }

  @Override
  public int getInt(String field) {
    return (Integer) present(field);
  }

  @Override
  public long getLong(String field) {
    return (Long) present(field);
  }

  @Override
  public ByteBuffer getBinary(String field) {
    byte[] b = (byte[]) fields.get(field);
    return b == null ? null : ByteBuffer.wrap(b).asReadOnlyBuffer();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Object> e : fields.entrySet()) {
      Object v = e.getValue();
      sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=')
          .append(v instanceof byte[] ? ((byte[]) v).length + " bytes" : v);
    }
    return sb.append('}').toString();
  }
}
