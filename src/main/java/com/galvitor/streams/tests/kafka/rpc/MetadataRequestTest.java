/*
 * Exercises a Kafka broker at localhost:9092 by sending version 5 Metadata requests over a bare
 * network Selector, then printing the brokers, cluster id, topics and partitions it returns.
 * Before each test, setup opens one plaintext connection under id "1", and teardown closes the
 * selector and its metrics. Each single-request test queues its request, drives the connection
 * through waitForResponse until exactly one response arrives, then strips the response header and
 * parses the body at the same version. The parallel test starts five worker threads, each with its
 * own config, selector and connection, joins them all and then checks each thread's recorded
 * failure.
 */
package com.galvitor.streams.tests.kafka.rpc;

import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.ResponseHeader;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Every test needs a live broker listening on localhost:9092; without one the tests fail.
 */
@Category(ClusterTest.class)
public class MetadataRequestTest {

    private ChannelBuilder channelBuilder;
    private Selector selector;
    private Metrics metrics;
    /**
     * Connection id under which setup registers its connection; a send must name the same id to
     * reach it. It is a key local to the selector, not a broker id read from the cluster.
     */
    String node = "1";
    /**
     * Socket send and receive buffer sizes passed to connect: 4 * 1024 = 4096 bytes.
     */
    private static final int BUFFER_SIZE = 4 * 1024;
    /**
     * Static, so the main selector and every worker thread's selector use the same system clock.
     */
    private static Time time = Time.SYSTEM;

    @Before
    public void setup() {
        // These properties exist only to build a ProducerConfig for the channel builder.
        // ProducerConfig requires key and value serializers, which is why the StringSerializer
        // pair is added below.
        Properties props = new Properties();
        props.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "MetadataRequestTest");
        props.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        props.setProperty(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, "1");
        ProducerConfig config = new ProducerConfig(ProducerConfig.addSerializerToConfig(props, new StringSerializer(),
                new StringSerializer()));

        channelBuilder = ChannelBuilders.clientChannelBuilder(SecurityProtocol.PLAINTEXT,
                JaasContext.Type.CLIENT,
                config, null,
                "GSSAPI",
                true);

        metrics = new Metrics();
        // The first argument, 5000, is the idle time in milliseconds after which the selector may
        // close the connection. It is longer than any single 1000 ms poll used here.
        selector = new Selector(5000,
                metrics,
                time,
                "MetricGroup",
                channelBuilder,
                new LogContext());

        InetSocketAddress addr = new InetSocketAddress("localhost", 9092);
        try {
            // connect only starts a non-blocking connection, which completes inside later poll
            // calls. That is why a test can send right away and rely on waitForResponse to move
            // the bytes.
            selector.connect(node, addr, BUFFER_SIZE, BUFFER_SIZE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @After
    public void teardown() {
        // The selector is closed before the metrics it reports to.
        selector.close();
        metrics.close();
    }

    @Test
    public void testAllTopics() {

        // Version 5 must match the version used to build the request and to parse the response.
        // Correlation id 1 is set, but the parsed response header is never compared against it.
        RequestHeader header = new RequestHeader(ApiKeys.METADATA,
                (short)5,
                "metaclient",
                1);
        // A null topic list asks for metadata on all topics; true lets the broker auto-create
        // topics.
        MetadataRequest request=  new MetadataRequest.Builder(null, true).build((short)5);

        // The send is only queued here; nothing goes out on the wire until waitForResponse polls.
        selector.send(request.toSend(this.node, header));
        ByteBuffer responseBuffer = null;

        try {
            responseBuffer = waitForResponse();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Parsing the header moves the buffer position past it, so the body parse starts at the
        // metadata fields. The header object itself is discarded.
        ResponseHeader.parse(responseBuffer);
        MetadataResponse response = MetadataResponse.parse(responseBuffer, (short) 5);
        System.out.println("\nResponse received!\n");
        // Broker lines go to standard error while everything else goes to standard output, so the
        // two streams may interleave on the console.
        for (Node node : response.brokers()) {
            System.err.println("\nBroker id : " + node.idString() + "\t host: " + node.host() + "\t port: " + node.port() + "\t rack: " + node.rack());
        }
        System.out.println("\nCluster id : " + response.clusterId());
        for (MetadataResponse.TopicMetadata topicMeta : response.topicMetadata()) {
            System.out.println("\nTopic: " + topicMeta.topic());
            for (MetadataResponse.PartitionMetadata pMeta : topicMeta.partitionMetadata()) {
                System.out.println("Partition:" + pMeta.partition() + " Leader: " + pMeta.leaderId());
            }
        }

    }

    @Test
    public void testSomeTopics() {

        RequestHeader header = new RequestHeader(ApiKeys.METADATA,
                (short)5,
                "metaclient",
                1);
        List<String> topicList = new ArrayList<>();
        topicList.add("topic0");
        topicList.add("topic1");
        topicList.add("topic2");
        // Same request shape as testAllTopics but limited to three named topics. Topic and
        // partition errors are printed below because a named topic can come back with an error
        // instead of data.
        MetadataRequest request=  new MetadataRequest.Builder(topicList, true).build((short)5);

        selector.send(request.toSend(this.node, header));
        ByteBuffer responseBuffer = null;

        try {
            responseBuffer = waitForResponse();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ResponseHeader.parse(responseBuffer);
        MetadataResponse response = MetadataResponse.parse(responseBuffer, (short) 5);
        System.out.println("\nResponse received!\n");
        for (Node node : response.brokers()) {
            System.err.println("\nBroker id : " + node.idString() + "\t host: " + node.host() + "\t port: " + node.port() + "\t rack: " + node.rack());
        }
        System.out.println("\nCluster id : " + response.clusterId());
        for (MetadataResponse.TopicMetadata topicMeta : response.topicMetadata()) {
            System.out.println("\nTopic: " + topicMeta.topic() + " err: " + topicMeta.error());
            for (MetadataResponse.PartitionMetadata pMeta : topicMeta.partitionMetadata()) {
                System.out.println("Partition:" + pMeta.partition() + " error:" + pMeta.error() + " Leader: " + pMeta.leaderId());
            }
        }

    }

    /**
     * Performs one complete metadata round trip on its own config, selector and connection, so no
     * network state is shared with the test's selector. The only shared pieces are the static
     * clock and buffer size.
     */
    class MetadataRequestThread implements  Runnable {
        String name;
        String node;
        Thread t;
        // What made the thread fail, if anything; the test checks it after the join.
        Throwable failure;

        /**
         * The thread starts inside the constructor, after name and node are assigned, so run
         * always sees both fields set.
         */
        MetadataRequestThread(String threadname, String id) {
            name = threadname;
            node = id;
            t = new Thread(this, name);
            System.out.println("New thread: " + t);
            t.start(); // Start the thread
        }

        // This is the entry point for thread.
        public void run() {

            // Declared outside the try so the finally block can close whatever selector was
            // created, even when a later step throws.
            Selector tSelector = null;
            try {
            Properties tprops = new Properties();
        tprops.setProperty(ProducerConfig.CLIENT_ID_CONFIG, name);
        tprops.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        tprops.setProperty(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, "1");
        ProducerConfig tConfig = new ProducerConfig(ProducerConfig.addSerializerToConfig(tprops, new StringSerializer(),
                new StringSerializer()));

        ChannelBuilder tChannelBuilder = ChannelBuilders.clientChannelBuilder(SecurityProtocol.PLAINTEXT,
                JaasContext.Type.CLIENT,
                tConfig, null,
                "GSSAPI",
                true);

        tSelector = new Selector(5000,
                new Metrics(),
                time,
                "MetricGroup",
                tChannelBuilder,
                new LogContext());

        InetSocketAddress tAddr = new InetSocketAddress("localhost", 9092);
        try {
            // Each worker connects under its own id, which only needs to be unique within its own
            // selector.
            tSelector.connect(node, tAddr, BUFFER_SIZE, BUFFER_SIZE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }


        // The thread name doubles as the client id, so the broker sees five distinct clients.
        RequestHeader header = new RequestHeader(ApiKeys.METADATA,
                (short)5,
                name,
                1);
        List<String> topicList = new ArrayList<>();
        topicList.add("topic0");
        topicList.add("topic1");
        topicList.add("topic2");
        MetadataRequest request=  new MetadataRequest.Builder(topicList, true).build((short)5);

        tSelector.send(request.toSend(this.node, header));
        ByteBuffer responseBuffer = null;

        try {
            responseBuffer = waitForResponse(tSelector);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ResponseHeader.parse(responseBuffer);
        MetadataResponse response = MetadataResponse.parse(responseBuffer, (short) 5);
        System.out.println("\nResponse received! for " + name + "\n");
        for (Node n : response.brokers()) {
            System.err.println("\nBroker id : " + n.idString() + "\t host: " + n.host() + "\t port: " + n.port() + "\t rack: " + n.rack());
        }
        System.out.println("\nCluster id : " + response.clusterId());
        for (MetadataResponse.TopicMetadata topicMeta : response.topicMetadata()) {
            System.out.println("\n" + name + "- Topic: " + topicMeta.topic() + " err: " + topicMeta.error());
            for (MetadataResponse.PartitionMetadata pMeta : topicMeta.partitionMetadata()) {
                System.out.println(name + "- Partition:" + pMeta.partition() + " error:" + pMeta.error() + " Leader: " + pMeta.leaderId());

            }
        }
            }catch (Throwable e){
                // Any Throwable is stored here rather than rethrown, including the AssertionError
                // from waitForResponse and the UncheckedIOException wrappers. Rethrowing would end
                // only this thread and never fail the test; testParallelRequests reads the stored
                // value after join.
                e.printStackTrace();
                failure = e;
            } finally {
                if (tSelector != null) {
                    tSelector.close();
                }
            }
            System.out.println(name + " exiting.");
        }

            /**
             * Same loop as the outer waitForResponse, but on the thread's own selector, because
             * the selector field belongs to the test thread.
             */
            private ByteBuffer waitForResponse(Selector s) throws IOException {
                int waitSeconds = 10;

                do {
                    s.poll(1000);
                } while (s.completedReceives().isEmpty() && waitSeconds-- > 0);
                Assert.assertEquals(1, s.completedReceives().size());

                return s.completedReceives().get(0).payload();
            }
    }

    @Test
    public void testParallelRequests(){
        // Each constructor call starts its thread at once, so the requests run concurrently while
        // later threads are still being created.
        List<MetadataRequestThread> threads = new ArrayList<>();
        threads.add(new MetadataRequestThread("META-1", "1"));
        threads.add(new MetadataRequestThread("META-2", "2"));
        threads.add(new MetadataRequestThread("META-3", "3"));
        threads.add(new MetadataRequestThread("META-4", "4"));
        // Each thread's poll loop ends within 11 seconds; the test joins them all and fails if
        // any of them failed.
        threads.add(new MetadataRequestThread("META-5", "5"));

        try {

            // let the threads finish
            for (MetadataRequestThread mt : threads) {
                // Joining also makes each worker's failure field visible to this thread.
                mt.t.join();
            }
        } catch (InterruptedException e) {
            System.out.println("Main thread Interrupted");
        }
        for (MetadataRequestThread mt : threads) {
            // The message includes the stored Throwable, so the report names the cause and not
            // only the thread.
            Assert.assertNull(mt.name + " failed: " + mt.failure, mt.failure);
        }
        System.out.println("Main thread exiting.");
    }


    private ByteBuffer waitForResponse() throws IOException {
        int waitSeconds = 10;

        // The first poll always runs. After that, each empty check passes while waitSeconds counts
        // down from 10 to 1 and stops at 0, so at most 11 polls of up to 1000 ms run, about 11
        // seconds in the worst case. The loop exits as soon as any receive completes.
        do {
            selector.poll(1000);
        } while (selector.completedReceives().isEmpty() && waitSeconds-- > 0);
        // Exactly one receive is expected because only one request was sent. Zero means the broker
        // did not answer in time, and the test fails here.
        Assert.assertEquals(1, selector.completedReceives().size());

        // The payload still begins with the response header, which every caller parses off first.
        return selector.completedReceives().get(0).payload();
    }
}
