package com.galvitor.streams;

import com.galvitor.streams.impl.admin.MStreamDescriptor;
import com.galvitor.streams.impl.admin.MarlinAdminImpl;
import java.io.IOException;
import org.apache.hadoop.conf.Configuration;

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
}
