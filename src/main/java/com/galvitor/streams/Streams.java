package com.galvitor.streams;

import com.galvitor.streams.impl.MessageStore;
import com.galvitor.streams.impl.admin.MStreamDescriptor;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;
import org.apache.hadoop.conf.Configuration;
import org.ojai.store.DocumentStore;

/**
 * Entry points of the streams API.
 */
public final class Streams {
  private Streams() {
  }

  public static Admin newAdmin(Configuration conf) throws IOException {
    return new MarlinAdminImpl(conf);
  }

  public static StreamDescriptor newStreamDescriptor() {
    return new MStreamDescriptor();
  }

  public static TopicDescriptor newTopicDescriptor() {
    return new TopicDescriptor();
  }

  /** The records of the stream's topics as documents (see MessageStore). */
  public static DocumentStore getMessageStore(String streamPath) throws IOException {
    return new MessageStore(streamPath, topic -> true);
  }

  /** The records of the named topics of the stream; names of no topic add nothing. */
  public static DocumentStore getMessageStore(String streamPath, String[] topics) throws IOException {
    if (topics == null || Arrays.asList(topics).contains(null)) {
      throw new IllegalArgumentException("Missing topic name");
    }
    return new MessageStore(streamPath, Arrays.asList(topics)::contains);
  }

  /** The records of the topics of the stream whose bare names match the pattern. */
  public static DocumentStore getMessageStore(String streamPath, Pattern topicRegex) throws IOException {
    if (topicRegex == null) {
      throw new IllegalArgumentException("Missing topic pattern");
    }
    return new MessageStore(streamPath, topic -> topicRegex.matcher(topic).matches());
  }
}
