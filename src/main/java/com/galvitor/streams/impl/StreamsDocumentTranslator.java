package com.galvitor.streams.impl;

import com.galvitor.fs.server.Message;
import com.galvitor.fs.server.MessageRows;
import java.util.Iterator;
import java.util.Set;
import org.ojai.Document;

/**
 * The records of a row of a stream's table, as StreamsDocuments. A row holds a run of records of
 * one topic partition from one producer: the fields p (the producer), t (the topic), f (the
 * partition) and m (the records, encoded).
 */
public class StreamsDocumentTranslator implements Iterator<Document> {
  private final String topic;
  private final int partition;
  private final Iterator<Message> records;
  private final Set<String> fields;

  /** fields: the fields the documents keep, or null for all. */
  public StreamsDocumentTranslator(Document row, Set<String> fields) {
    this.topic = row.getString("t");
    this.partition = row.getInt("f");
    this.records = MessageRows.decode(row.getBinary("m"), row.getString("p")).iterator();
    this.fields = fields;
  }

  @Override
  public boolean hasNext() {
    return records.hasNext();
  }

  @Override
  public Document next() {
    return new StreamsDocument(topic, partition, records.next(), fields);
  }
}
