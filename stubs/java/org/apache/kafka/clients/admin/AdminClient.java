/*
 * Stand-in for the forked Kafka client's AdminClient (see the README). It shadows the whole class
 * of kafka-clients 2.1.1, with only the members that are called: it works on the stream server as
 * the user who was current when it was created, and needs no bootstrap.servers. A topic is named
 * "/stream:topic", or by its bare name in the stream streams.admin.default.stream. Every call has
 * taken effect when it returns: its results are completed futures, failed ones holding the error.
 * The options play no part; null is accepted.
 */
package org.apache.kafka.clients.admin;

import com.galvitor.fs.server.ServerException;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.TopicMeta;
import com.galvitor.fs.server.User;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.internals.KafkaFutureImpl;

public class AdminClient implements AutoCloseable {
  /** The one node: the server on this machine, reached without a socket, hence port 0. */
  private static final Node NODE = new Node(0, InetAddress.getLoopbackAddress().getHostAddress(), 0);

  private final StreamServer server = StreamServer.get();
  private final User user = User.current();
  private final String defaultStream;

  private AdminClient(String defaultStream) {
    this.defaultStream = defaultStream;
  }

  public static AdminClient create(Properties props) {
    return new AdminClient(props.getProperty("streams.admin.default.stream"));
  }

  private interface Call<T> {
    T run() throws IOException;
  }

  private static <T> KafkaFuture<T> future(Call<T> call) {
    KafkaFutureImpl<T> future = new KafkaFutureImpl<>();
    try {
      future.complete(call.run());
    } catch (IOException | RuntimeException e) {
      future.completeExceptionally(e);
    }
    return future;
  }

  /** The stream and the bare topic of a topic's name. */
  private String[] split(String name) {
    int colon = name.indexOf(':');
    if (colon >= 0) {
      return new String[] {name.substring(0, colon), name.substring(colon + 1)};
    }
    if (defaultStream == null) {
      throw new IllegalArgumentException("Topic " + name + " names no stream and there is no default stream");
    }
    return new String[] {defaultStream, name};
  }

  public DescribeClusterResult describeCluster(DescribeClusterOptions options) {
    return new DescribeClusterResult(KafkaFuture.completedFuture(Collections.singletonList(NODE)),
        KafkaFuture.completedFuture(NODE), KafkaFuture.completedFuture(StreamServer.CLUSTER));
  }

  public CreateTopicsResult createTopics(Collection<NewTopic> newTopics, CreateTopicsOptions options) {
    Map<String, KafkaFuture<Void>> futures = new HashMap<>();
    for (NewTopic t : newTopics) {
      futures.put(t.name(), future(() -> {
        String[] st = split(t.name());
        server.createTopic(user, st[0], st[1], t.numPartitions(), null);
        return null;
      }));
    }
    return new CreateTopicsResult(futures);
  }

  public CreatePartitionsResult createPartitions(Map<String, NewPartitions> newPartitions,
      CreatePartitionsOptions options) {
    Map<String, KafkaFuture<Void>> futures = new HashMap<>();
    newPartitions.forEach((name, p) -> futures.put(name, future(() -> {
      String[] st = split(name);
      server.editTopic(user, st[0], st[1], p.totalCount(), null);
      return null;
    })));
    return new CreatePartitionsResult(futures);
  }

  public DescribeTopicsResult describeTopics(Collection<String> topicNames, DescribeTopicsOptions options) {
    Map<String, KafkaFuture<TopicDescription>> futures = new HashMap<>();
    for (String name : topicNames) {
      futures.put(name, future(() -> {
        String[] st = split(name);
        TopicMeta meta = server.getTopic(user, st[0], st[1]);
        if (meta.deleted) {
          throw new ServerException(ServerException.ENOENT, "Topic " + name + " is deleted");
        }
        List<TopicPartitionInfo> partitions = new ArrayList<>();
        List<Node> replicas = Collections.singletonList(NODE);
        for (int i = 0; i < meta.partitions(); i++) {
          partitions.add(new TopicPartitionInfo(i, NODE, replicas, replicas));
        }
        return new TopicDescription(name, false, partitions);
      }));
    }
    return new DescribeTopicsResult(futures);
  }

  /** The live topics of the stream, by bare name. */
  public ListTopicsResult listTopics(String stream, ListTopicsOptions options) {
    return new ListTopicsResult(future(() -> {
      Map<String, TopicListing> listings = new HashMap<>();
      for (TopicMeta meta : server.listTopics(user, stream)) {
        listings.put(meta.topic, new TopicListing(meta.topic, false));
      }
      return listings;
    }));
  }

  public DeleteTopicsResult deleteTopics(Collection<String> topicNames, DeleteTopicsOptions options) {
    Map<String, KafkaFuture<Void>> futures = new HashMap<>();
    for (String name : topicNames) {
      futures.put(name, future(() -> {
        String[] st = split(name);
        server.deleteTopic(user, st[0], st[1]);
        return null;
      }));
    }
    return new DeleteTopicsResult(futures);
  }

  /** Nothing is held open between calls. */
  @Override
  public void close() {
  }
}
