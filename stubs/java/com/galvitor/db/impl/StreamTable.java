/*
 * Stand-in for the database client (see the README): a stream read as a table. A row holds a
 * run of records of one topic partition (see MessageRows) in the fields _id (its key), p (the
 * producer's user name), t (the topic), f (the partition) and m (the records, encoded).
 */
package com.galvitor.db.impl;

import com.galvitor.db.Table;
import com.galvitor.fs.server.Message;
import com.galvitor.fs.server.MessageRows;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.TopicMeta;
import com.galvitor.fs.server.User;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;

final class StreamTable implements Table {
  private final StreamServer server = StreamServer.get();
  private final User user = User.current();
  private final String path;

  StreamTable(String path) {
    this.path = path;
  }

  private static final class Row implements Document {
    final Map<String, Object> fields = new HashMap<>();

    private Object present(String field) {
      Object v = fields.get(field);
      if (v == null) {
        throw new NoSuchElementException("No field " + field);
      }
      return v;
    }

    @Override
    public String getString(String field) {
      // A field of another type, such as "f", which holds an Integer, makes this cast throw
      // ClassCastException in this stub. OJAI's Document getters throw TypeException for a value
      // of the wrong type.
      return (String) fields.get(field);
    }

    @Override
    public int getInt(String field) {
      return (Integer) present(field);
    }

    @Override
    public long getLong(String field) {
      return ((Number) present(field)).longValue();
    }

    @Override
    public ByteBuffer getBinary(String field) {
      byte[] b = (byte[]) fields.get(field);
      return b == null ? null : ByteBuffer.wrap(b).asReadOnlyBuffer();
    }
  }

  @Override
  public DocumentStream find(QueryCondition condition) throws IOException {
    Condition c = (Condition) condition;
    List<Row> rows = new ArrayList<>();
    for (TopicMeta t : server.listTopics(user, path)) {
      for (int p = 0; p < t.partitions(); p++) {
        List<Message> records = server.fetch(user, path, t.topic, t.uniq, p, 0, Integer.MAX_VALUE,
            Integer.MAX_VALUE).messages;
        for (List<Message> run : MessageRows.runs(records)) {
          Row row = new Row();
          row.fields.put("_id", MessageRows.rowKey(t.topic, p, run.get(0).offset));
          row.fields.put("p", run.get(0).producer);
          row.fields.put("t", t.topic);
          row.fields.put("f", p);
          if (c.matches(row)) {
            row.fields.put("m", MessageRows.encode(run));
            rows.add(row);
          }
        }
      }
    }
    rows.sort(Comparator.comparing(r -> r.getString("_id")));
    List<Document> docs = new ArrayList<>(rows);
    return docs::iterator;
  }

  @Override
  public void close() {
  }
}
