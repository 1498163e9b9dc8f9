package com.galvitor.streams.impl;

import com.galvitor.fs.server.FetchResult;
import com.galvitor.fs.server.Message;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.TopicMeta;
import com.galvitor.fs.server.User;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.DocumentStore;

/**
 * The records of a stream, or of the topics of it that a filter chooses when the store is made,
 * as a document store of StreamsDocuments. Each partition of those topics is a split. It reads as
 * the user that was current when it was made, who must be allowed to consume from the stream;
 * each find reads every split up to the end it had when the find came to it.
 */
public class MessageStore implements DocumentStore {
  private static final int FETCH_BYTES = 1 << 20;
  private static final int FETCH_RECORDS = 4096;

  private final StreamServer server = StreamServer.get();
  private final User user = User.current();
  private final String stream;
  private final List<TopicMeta> topics = new ArrayList<>();

  public MessageStore(String stream, Predicate<String> topicFilter) throws IOException {
    this.stream = stream;
    server.checkConsumePerms(user, stream);
    for (TopicMeta t : server.listTopics(user, stream)) {
      if (topicFilter.test(t.topic)) {
        topics.add(t);
      }
    }
    topics.sort(Comparator.comparing(t -> t.topic));
  }

  public int getNumSplits() {
    return topics.stream().mapToInt(TopicMeta::partitions).sum();
  }

  @Override
  public DocumentStream find() {
    return () -> new Scan(null);
  }

  @Override
  public DocumentStream find(String... fields) {
    if (fields == null || Arrays.asList(fields).contains(null)) {
      throw new IllegalArgumentException("Missing field");
    }
    Set<String> projection = new HashSet<>(Arrays.asList(fields));
    return () -> new Scan(projection);
  }

  @Override
  public DocumentStream find(FieldPath... fields) {
    if (fields == null || Arrays.asList(fields).contains(null)) {
      throw new IllegalArgumentException("Missing field");
    }
    return find(Arrays.stream(fields).map(FieldPath::asPathString).toArray(String[]::new));
  }

  @Override
  public void close() {
  }

  /** The documents of the splits in turn, read a page at a time. */
  private final class Scan implements Iterator<Document> {
    private final Set<String> fields;
    private int topic;
    private int partition = -1;
    private long offset;
    private long end;
    private Iterator<Message> page = Collections.emptyIterator();

    Scan(Set<String> fields) {
      this.fields = fields;
    }

    /** Moves to the next split, if there is one. */
    private boolean nextSplit() {
      partition++;
      while (topic < topics.size() && partition >= topics.get(topic).partitions()) {
        topic++;
        partition = 0;
      }
      offset = 0;
      end = -1;
      return topic < topics.size();
    }

    @Override
    public boolean hasNext() {
      while (!page.hasNext()) {
        if ((end != -1 && offset >= end || partition == -1) && !nextSplit()) {
          return false;
        }
        TopicMeta t = topics.get(topic);
        FetchResult r;
        try {
          r = server.fetch(user, stream, t.topic, t.uniq, partition, offset, FETCH_BYTES, FETCH_RECORDS);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        if (end == -1) {
          end = r.endOffset;
        }
        List<Message> records = new ArrayList<>();
        for (Message m : r.messages) {
          if (m.offset < end) {
            records.add(m);
          }
        }
        offset = records.isEmpty() ? end : records.get(records.size() - 1).offset + 1;
        page = records.iterator();
      }
      return true;
    }

    @Override
    public Document next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      return new StreamsDocument(topics.get(topic).topic, partition, page.next(), fields);
    }
  }
}
