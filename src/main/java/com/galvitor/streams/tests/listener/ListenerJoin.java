/*
 * Drives five clients through a group join protocol on one stream and checks that each ends in an
 * accepted way. Each Joiner thread joins through MarlinListener; its callback sets joinComplete or
 * rejoinNeeded under a lock and signals the waiting run loop. The member named leader publishes a
 * group assignment to a sync topic keyed by generation ID, and each joined member polls that topic
 * until it sees its generation, then waits for a rejoin. One joiner leaves after ten seconds and
 * one starts five seconds late, changing membership while others wait.
 */
package com.galvitor.streams.tests.listener;

import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.listener.MarlinListener;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.mapr.GenericHFactory;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ListenerJoin extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(ListenerJoin.class);
    private static final String STREAM = "/jtest-" + ListenerJoin.class.getSimpleName();
    private static Admin madmin;

    private static final int numPartitions = 10;

    /**
     * Creates the stream once for all tests after removing any left from an earlier run; every
     * joiner shares it, and it also holds the sync topic.
     */
    @BeforeClass
    public static void setupTestClass() throws Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);
        try {
            madmin.deleteStream(STREAM);
        } catch (Exception e) {
        }
        // create stream
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(numPartitions);
        madmin.createStream(STREAM, sdesc);


    }

    @AfterClass
    public static void cleanupTestClass() throws Exception {
        madmin.deleteStream(STREAM);
    }

    @Test
    public void testJoin() throws IOException {
        // Indices 0 to 2 are plain members, 3 leaves early and 4 joins late.
        final Thread threads[] = new Thread[5];
        final Joiner joiners[] = new Joiner[5];
        int i;
        for (i = 0; i < 3; i ++) {
            threads[i] = new Thread(joiners[i] = new Joiner(false, i));
            threads[i].start();
        }
        // The loop leaves i at 3, so the early leaver takes index 3 and the late joiner index 4.
        threads[i] = new Thread(joiners[i] = new Joiner(true, i));
        threads[i].start();
        i++;
        // Built now but started only after the sleep, so it joins after the first four have
        // already begun joining.
        threads[i] = new Thread(joiners[i] = new Joiner(false, i));
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            System.out.println("interrupted");
        }
        threads[i].start();

        try {
            // wait for threads to die.
            for (i = 0; i < 5; i ++) {
                threads[i].join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A joiner ends well only by leaving early or, once joined, by waiting out a rejoin that
        // never comes.
        for (i = 0; i < 5; i ++) {
            Assert.assertTrue("joiner " + i, joiners[i].done);
        }
    }

    /**
     * One group member; its run loop and its JoinTestCallback communicate through joinComplete,
     * rejoinNeeded and joinInfo, with the flags guarded by lock and signalled on condition.
     */
    public class Joiner implements Runnable {
        private Properties props;
        private MarlinListener listener;
        public JoinTestCallback cb;
        /**
         * Only this joiner's own run thread awaits condition, so a single signal from the callback
         * is enough to wake it.
         */
        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        boolean joinComplete;
        boolean rejoinNeeded;
        private Marlinserver.JoinGroupDesc desc;
        private Marlinserver.WorkerState ws;
        ByteString bstrMetadata;
        Marlinserver.JoinGroupResponse resp;
        /**
         * Built only on the leader, mapping each member ID to the WorkerState decoded from its
         * join metadata.
         */
        private Map<String, Marlinserver.WorkerState> wsMap;
        /**
         * Written by onJoin before joinComplete is signalled; run compares its generation ID with
         * the sync topic's keys.
         */
        Marlinserver.JoinGroupInfo joinInfo;
        KafkaProducer producer;
        KafkaConsumer consumer;
        final String groupId = "testgroup";
        /**
         * Lives on the same stream; the leader writes each generation's assignment here with the
         * generation ID as the key.
         */
        final String syncTopic = STREAM + ":__mapr__testgroup_assignment";
        boolean leaveEarly;
        /**
         * Volatile because it is set on the joiner thread and read by the test thread after join.
         */
        volatile boolean done;

        public Joiner(boolean leave, int index) {
            cb = new JoinTestCallback();

            props = new Properties();
            props.put("group.id", groupId);
            props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
            props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
            props.put("key.serializer", "org.apache.kafka.common.serialization.LongSerializer");
            props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
            props.put("auto.offset.reset", "earliest");
            props.put("streams.consumer.default.stream", STREAM);


            // Builds a ConsumerConfig through a reflective factory that calls its Map constructor
            // with props, which at this point still carries group.id.
            final GenericHFactory<ConsumerConfig> configFactory = new GenericHFactory<ConsumerConfig>();
            final ConsumerConfig config = configFactory.getImplementorInstance("org.apache.kafka.clients.consumer.ConsumerConfig", new Object[]{props},
                    new Class<?>[]{Map.class});

            listener = new MarlinListener(config, null, null);
            joinComplete = false;
            rejoinNeeded = false;

            // Each joiner advertises a distinct URL and offset 1000; these bytes become its member
            // metadata, which the leader decodes back into WorkerState.
            ws = Marlinserver.WorkerState.newBuilder()
                    .setUrl("worker_url_"+index)
                    .setOffset(1000)
                    .build();
            bstrMetadata = ws.toByteString();
            desc = Marlinserver.JoinGroupDesc.newBuilder()
                    .setProtocolType("connect")
                    .addMemberProtocols(Marlinserver.MemberProtocol.newBuilder()
                            .setProtocol("someprotocol").setMemberMetadata(bstrMetadata).build()).build();
            leaveEarly = leave;
            // After the listener's config is built, group.id is dropped and keys switch to Long,
            // so this consumer reads the sync topic without a group and decodes the generation-ID
            // keys.
            props.remove("group.id");
            props.put("key.deserializer", "org.apache.kafka.common.serialization.LongDeserializer");
            consumer = new KafkaConsumer(props);
        }
        @Override
        public void run() {
            while (true) {
                // run the join protocol
                joinComplete = false;
                rejoinNeeded = false;
                resp = listener.join(desc, cb);
                System.out.println("memberid from join API is " + resp.getMemberId());
                // The returned member ID is copied into desc, so later rounds of the loop rejoin
                // under the same ID.
                desc =  Marlinserver.JoinGroupDesc.newBuilder().mergeFrom(desc).setMemberId(resp.getMemberId()).build();

                // The leaver joins once, stays ten seconds, then closes the listener and counts as
                // done; if interrupted during the sleep it returns without setting done.
                if (leaveEarly) {
                    try {
                        Thread.sleep(10000);
                        System.out.println("leaver memberid is " + resp.getMemberId());
                        listener.close();
                        done = true;
                    } catch (InterruptedException e)  {
                        e.printStackTrace();
                    }
                    consumer.close();
                    return;
                }
                try {
                    lock.lock();
                    boolean stopWaiting = false;
                    // wait for join to complete
                    while (!joinComplete && !rejoinNeeded) {
                        stopWaiting = condition.await(60, TimeUnit.SECONDS);
                        if (!stopWaiting) {
                            System.out.println("join/rejoin time expired");
                            consumer.close();
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.out.println("interrupted");
                }
                finally{
                    lock.unlock();
                }

                // If only rejoinNeeded was set, this block is skipped and the outer loop joins
                // again at once.
                if (joinComplete) {
                    int i = 0;
                    while (true) {
                        consumer.subscribe(Arrays.asList(syncTopic));
                        ConsumerRecords<Long, byte[]> records = consumer.poll(15000);
                        System.out.println("past consumer poll" + i);
                        // Reset for every batch, so an empty batch leaves 0 here.
                        Long lastSeen = Long.valueOf(0);
                        for (ConsumerRecord<Long, byte[]> record : records) {
                            // consume the message here
                            System.out.println("consumer record..generation ID " + record.key());
                            lastSeen = record.key();
                        }
                        // stop polling once a rejoin is needed
                        lock.lock();
                        // Checked after each poll so a rejoin requested while polling ends the
                        // loop without waiting for the sync record.
                        if (rejoinNeeded) {
                                lock.unlock();
                                break;
                        }
                        lock.unlock();
                        // Stops once the last key in this batch equals the joined generation:
                        // generation 3 with a batch keyed 2, 3 breaks, while an empty batch
                        // compares 0 with 3 and polls again.
                        if (joinInfo.getGroupGenerationId() == lastSeen) {
                            break;
                        }
                        i++;
                    }
                    // now lets wait for rejoin.
                    try {
                        lock.lock();
                        boolean stopWaiting = false;
                        // wait for rejoin to be requested
                        while (true) {
                            // Checking the flag before awaiting catches a rejoin signalled while
                            // this thread was polling, since signal wakes only a thread that is
                            // already waiting.
                            if (rejoinNeeded) {
                                stopWaiting = false;
                                break;
                            }
                            // A 60-second wait with no rejoin is the normal end for a joined
                            // member, so it marks done and returns.
                            stopWaiting = condition.await(60, TimeUnit.SECONDS);
                            if (!stopWaiting) {
                                System.out.println("rejoin time expired");
                                done = true;
                                consumer.close();
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        System.out.println("interrupted");
                        // After finally unlocks, an interrupt goes back to the top of the outer
                        // loop and starts a new join.
                        continue;
                    }
                    finally{
                        lock.unlock();
                    }
                }
          }


        }

        /**
         * Invoked by the listener when a join round finishes or a rejoin is requested; it records
         * results and signals run.
         */
        public class JoinTestCallback implements MarlinListener.MarlinJoinCallback {
            public void onJoin(Marlinserver.JoinGroupInfo jgi) {
                // produce the generation ID on the syncStream.
                if (jgi.getGroupLeaderId().equalsIgnoreCase(resp.getMemberId())) {
                    try {
                        System.out.println("leader id is " + jgi.getGroupLeaderId());
                        // build the map
                        wsMap = new HashMap<String, Marlinserver.WorkerState>();
                        for (int i = 0; i < jgi.getMembersCount(); i++) {
                            wsMap.put(jgi.getMembers(i).getMemberId(), Marlinserver.WorkerState.newBuilder().mergeFrom(jgi.getMembers(i).getMemberMetadata()).build());
                        }

                        // Uses the joiner's props, whose serializers write the Long generation ID
                        // key and the byte-array assignment value.
                        producer = new KafkaProducer(props);
                        // prepare group assignment
                        final Marlinserver.GroupAssignment.Builder gaBuilder = Marlinserver.GroupAssignment.newBuilder();
                        gaBuilder.setGroupGenerationId(jgi.getGroupGenerationId());
                        // Every member's assignment names this leader's own URL and ID, so all
                        // members are pointed at the leader.
                        String leaderUrl = ws.getUrl();
                        for (Map.Entry<String, Marlinserver.WorkerState> e : wsMap.entrySet()) {
                            final Marlinserver.WorkerAssignment wa = Marlinserver.WorkerAssignment.newBuilder()
                                    .setLeaderURL(leaderUrl)
                                    .setLeaderId(jgi.getGroupLeaderId())
                                    .build();
                            final Marlinserver.MemberState ms = Marlinserver.MemberState.newBuilder()
                                    .setMemberId(e.getKey())
                                    .setMemberAssignment(wa.toByteString())
                                    .build();
                            gaBuilder.addMemberState(ms);
                            System.out.println("Member " + e.getKey() + " url is " + e.getValue().getUrl() + " offset is "  + e.getValue().getOffset());
                        }
                        final Marlinserver.GroupAssignment ga = gaBuilder.build();
                        System.out.println("producing generation id " + jgi.getGroupGenerationId());
                        // Keyed by generation ID, which each member's poll loop compares with its
                        // own joinInfo.
                        producer.send(new ProducerRecord<Long, byte[]>(syncTopic, jgi.getGroupGenerationId(), ga.toByteArray()));
                        // close waits for the pending send to complete before returning, so the
                        // record is written before joinComplete is signalled below.
                        producer.close();
                    } catch (Exception e) {
                        // A failure is only printed; execution continues to record joinInfo and
                        // signal joinComplete below.
                        e.printStackTrace();
                    }
                }

                // Set before joinComplete, so run, woken by the signal under the same lock, reads
                // this round's info.
                joinInfo = jgi;
                lock.lock();
                joinComplete = true;
                condition.signal();
                lock.unlock();
            }

            public void onRejoin(Marlinserver.JoinGroupInfo jgi) {
                lock.lock();
                // Sets only the rejoin flag; run responds by leaving its wait or poll loop and
                // calling join again.
                rejoinNeeded = true;
                condition.signal();
                lock.unlock();
            }
        }
    }
}
