/*
 * Cluster-category JUnit tests for the stream admin API. Most tests create a stream, read its
 * descriptor back, edit one setting and read it back again. This checks defaults, round-trips, and
 * that bad values are rejected while the stored value stays unchanged. A shared static Admin,
 * madmin, is built in setupTest before any test and closed in cleanupTest after all of them. A few
 * tests open and close their own Admin instead. Each test first deletes its stream name and
 * ignores any failure, so a stream left by an earlier run does not make createStream fail.
 */
package com.galvitor.streams.tests.admin;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.common.KafkaFuture;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.store.DocumentStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JUnit category marker lets a build select or skip these tests by category.
 */
@Category(ClusterTest.class)
public class AdminTest extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(AdminTest.class);

  /**
   * Stream paths are PREFIX plus a suffix, so "compression" becomes
   * "/jtest-AdminTest-compression". Four compaction tests reuse the suffix "LogCompaction" and
   * depend on their delete-first step.
   */
  private static final String PREFIX = "/jtest-" + AdminTest.class.getSimpleName() + "-";

  /**
   * Shared by the tests that use it; valid only between setupTest and cleanupTest.
   */
  private static Admin madmin;

  @BeforeClass
  public static void setupTest() throws Exception {
    final Configuration conf = new Configuration();
    // Built once from a default Hadoop Configuration, so every test using madmin talks through the
    // same admin.
    madmin = Streams.newAdmin(conf);
  }

  @AfterClass
  public static void cleanupTest() throws Exception {
    madmin.close();
  }

  @Test
  public void testNullStreamNameAndDesc() throws Exception {
    // A private admin used only to check argument validation; no stream is created here.
    Admin streamAdmin = Streams.newAdmin(new Configuration());
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // This name is never created. The second call passes it with a null descriptor so that only
    // the descriptor argument is invalid.
    String streamName = "/dummystream";
    try {
      // A null name must throw IllegalArgumentException; if the call returns normally, Assert.fail
      // ends the test.
      streamAdmin.createStream(null, sdesc);
      Assert.fail("Expected IllegalArgumentException");
    } catch (java.lang.IllegalArgumentException iae) {
      // Expected
    }

    try {
      streamAdmin.createStream(streamName, null);
      Assert.fail("Expected IllegalArgumentException");
    } catch (java.lang.IllegalArgumentException iae) {
      // Expected
    }
    streamAdmin.close();
  }

  @Test
  public void testMarlinAdminClient() throws Exception {
    Admin streamAdmin = Streams.newAdmin(new Configuration());
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    String streamName = "/marlinstream";
    try {
      // Any stream left from an earlier run is removed; failures such as "does not exist" are
      // swallowed so the following assertFalse decides.
      streamAdmin.deleteStream(streamName);
    } catch (Exception e) {
    }
    Assert.assertFalse(streamAdmin.streamExists(streamName));

    streamAdmin.createStream(streamName, sdesc);
    Assert.assertTrue(streamAdmin.streamExists(streamName));

    org.apache.kafka.clients.admin.AdminClient adminClient;
    java.util.Properties adminConfig = new java.util.Properties();
    // The Kafka AdminClient is configured only with this default-stream property. Topic names
    // below still use the full "stream:topic" form for create, partition and describe calls.
    adminConfig.put("streams.admin.default.stream", "/marlinstream");

    adminClient = AdminClient.create(adminConfig);

    // get() blocks until the cluster description completes, so a failure to describe the cluster
    // fails the test here.
    String clusterId = adminClient.describeCluster(null).clusterId().get();

    Assert.assertEquals(0, streamAdmin.countTopics(streamName));
    // The topic is created with 1 partition and replication factor (short) -1. The count going
    // from 0 to 1 checks that it landed inside the stream.
    adminClient.createTopics(Collections.singleton(
        new NewTopic(streamName + ":myTopic", 1, (short) -1)), null
    ).all();
    Assert.assertEquals(1, streamAdmin.countTopics(streamName));

    Map<String, NewPartitions> partitionMap = new HashMap<>();
    // increaseTo sets the total partition count, not a delta, so the topic goes from 1 partition
    // to 3.
    partitionMap.put(streamName + ":myTopic", NewPartitions.increaseTo(3));
    // The stream admin looks topics up by stream path plus bare topic name, while the Kafka client
    // uses "stream:topic".
    Assert.assertEquals(1, streamAdmin.getTopicDescriptor(streamName, "myTopic").getPartitions());

    adminClient.createPartitions(partitionMap, null).all();
    Assert.assertEquals(3, streamAdmin.getTopicDescriptor(streamName, "myTopic").getPartitions());

    // The same future is queried three times below; get() returns the one completed map each time.
    KafkaFuture<Map<String, TopicDescription>> future3 = adminClient
            .describeTopics(Collections.singleton(streamName + ":myTopic"), null).all();

    Assert.assertEquals(Boolean.FALSE, future3.get().get(streamName + ":myTopic").isInternal());
    Assert.assertEquals(3, future3.get().get(streamName + ":myTopic").
            partitions().size());
    // The leader of partition 0 is expected to report host 127.0.0.1.
    Assert.assertEquals("127.0.0.1", future3.get().get(streamName + ":myTopic").partitions().get(0).
            leader().host());

    // This listing is keyed by the bare topic name "myTopic", unlike the describeTopics map, which
    // uses the full "stream:topic" key.
    KafkaFuture<Map<String, TopicListing>> future4 = adminClient
            .listTopics("/marlinstream" ,null).namesToListings();

    Assert.assertEquals(Boolean.FALSE, future4.get().get("myTopic").isInternal());

    Assert.assertEquals(1, streamAdmin.countTopics(streamName));
    // Deletion passes only the bare topic name; the count dropping from 1 to 0 is what checks that
    // the topic inside the stream was removed.
    adminClient.deleteTopics(Collections.singleton("myTopic"), null).all();
    Assert.assertEquals(0, streamAdmin.countTopics(streamName));

    // The stream is deleted after its topic, and both clients are closed last.
    streamAdmin.deleteStream(streamName);
    Assert.assertFalse(streamAdmin.streamExists(streamName));

    adminClient.close();
    streamAdmin.close();
  }

  @Test
  public void testCompression() throws IOException {
    final String sname = PREFIX + "compression";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }
    // The stream is created from an untouched descriptor, so every value read next is the server
    // default.
    madmin.createStream(sname, sdesc);

    //verify default compression is lz4
    _logger.info("Verify default compression is lz4");
    // The descriptor is re-read from the stream rather than trusting the local object, so
    // assertions check what was actually stored.
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompressionAlgo(), "lz4");

    _logger.info("switch compression to zlib");
    sdesc.setCompressionAlgo("zlib");
    madmin.editStream(sname, sdesc);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompressionAlgo(), "zlib");

    _logger.info("switch off compression");
    sdesc.setCompressionAlgo("off");
    madmin.editStream(sname, sdesc);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompressionAlgo(), "off");

    _logger.info("test bad compression type");
    Exception ex = null;
    try {
      // An unknown algorithm must make editStream throw IllegalArgumentException. If nothing is
      // thrown, ex stays null and instanceof yields false, failing the assertion.
      sdesc.setCompressionAlgo("zlibspecial");
      madmin.editStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);
    // Re-reading after the failed edit checks that the rejected value was not partly applied.
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompressionAlgo(), "off");  // remains off from before
    madmin.deleteStream(sname);
  }

  @Test
  public void testTTL() throws IOException {
    final String sname = PREFIX + "TTL";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }
    madmin.createStream(sname, sdesc);

    //verify default ttl is 7 days
    _logger.info("Verify default ttl is 7 days");
    sdesc = madmin.getStreamDescriptor(sname);
    // The default TTL is 7 * 24 * 60 * 60 = 604800 seconds.
    Assert.assertEquals(sdesc.getTimeToLiveSec(), 7 * 24 * 60 * 60); // sec

    _logger.info("switch TTL to 1 day");
    // One day is 24 * 60 * 60 = 86400 seconds.
    long rsec = (24 * 60 * 60); // sec
    sdesc.setTimeToLiveSec(rsec);
    madmin.editStream(sname, sdesc);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getTimeToLiveSec(), rsec);

    _logger.info("test bad TTL");
    Exception ex = null;
    try {
      // A negative TTL must be rejected with IllegalArgumentException, leaving 86400 stored.
      sdesc.setTimeToLiveSec(-1);
      madmin.editStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getTimeToLiveSec(), rsec);  // rsec from before remains
    madmin.deleteStream(sname);
  }

  @Test
  public void testPerms() throws IOException {
    final String sname = PREFIX + "Perms";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }
    _logger.info("test produce/listen/topic/copy perms");
    // Each permission is a "u:<id> | g:<id>" expression. These are set before createStream, so
    // they are stored at creation and must read back as the exact same strings.
    sdesc.setProducePerms("u:2001 | g:2001");
    sdesc.setConsumePerms("u:2002 | g:2002");
    sdesc.setTopicPerms("u:2003 | g:2003");
    sdesc.setCopyPerms("u:2002 | g:2003");
    madmin.createStream(sname, sdesc);  // perms are set on create
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getProducePerms(), "u:2001 | g:2001");
    Assert.assertEquals(sdesc.getConsumePerms(), "u:2002 | g:2002");
    Assert.assertEquals(sdesc.getTopicPerms(), "u:2003 | g:2003");
    Assert.assertEquals(sdesc.getCopyPerms(), "u:2002 | g:2003");

    _logger.info("test admin perms");
    // The existing admin perms (whatever the default is) are read back and extended with " |
    // u:2005". For example, an existing "X" becomes "X | u:2005".
    String adminPerm = new String(sdesc.getAdminPerms() + " | u:2005");
    sdesc.setAdminPerms(adminPerm);
    // Only the admin perms changed; the four assertions after the re-read check that editing one
    // permission leaves the others intact.
    madmin.editStream(sname, sdesc); // perms changed
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getAdminPerms(), adminPerm);
    Assert.assertEquals(sdesc.getProducePerms(), "u:2001 | g:2001");
    Assert.assertEquals(sdesc.getConsumePerms(), "u:2002 | g:2002");
    Assert.assertEquals(sdesc.getTopicPerms(), "u:2003 | g:2003");
    Assert.assertEquals(sdesc.getCopyPerms(), "u:2002 | g:2003");

    _logger.info("test bad perms");
    Exception ex = null;
    try {
      // This expression must be refused with an IOException, not IllegalArgumentException.
      // IllegalArgumentException is not an IOException, so an argument-check failure here would
      // fail the assertion.
      sdesc.setAdminPerms("k:0");
      madmin.editStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IOException);
    sdesc = madmin.getStreamDescriptor(sname);
    // The admin perms must still be the value set by the successful edit above.
    Assert.assertEquals(sdesc.getAdminPerms(), adminPerm);  // permission didn't change
    madmin.deleteStream(sname);
  }

  @Test
  public void testAutoCreateTopic() throws IOException {
    final String sname = PREFIX + "autoCreate";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }
    madmin.createStream(sname, sdesc);

    _logger.info("test autoCreate is on by default");
    sdesc = madmin.getStreamDescriptor(sname);
    // Auto-creation of topics is on in a fresh stream; the edit below checks it can be turned off
    // and persists.
    Assert.assertEquals(sdesc.getAutoCreateTopics(), true);

    _logger.info("switch off autocreate");
    sdesc.setAutoCreateTopics(false);
    madmin.editStream(sname, sdesc);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getAutoCreateTopics(), false);
    madmin.deleteStream(sname);
  }

  @Test
  public void testFeedsPerTopic() throws IOException {
    final String sname = PREFIX + "feedsPerTopic";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }
    madmin.createStream(sname, sdesc);

    _logger.info("test numPartitions=1 on by default");
    sdesc = madmin.getStreamDescriptor(sname);
    // A fresh stream defaults to 1 partition per topic.
    Assert.assertEquals(sdesc.getDefaultPartitions(), 1); // default partitions

    _logger.info("test numPartitions=4");
    sdesc.setDefaultPartitions(4);
    madmin.editStream(sname, sdesc); //partitions changed
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getDefaultPartitions(), 4); // default partitions

    _logger.info("test bad numPartitions=-1");
    Exception ex = null;
    try {
      // A count of 0 must be rejected, leaving the stored 4 unchanged.
      sdesc.setDefaultPartitions(0);
      madmin.editStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getDefaultPartitions(), 4);  // partitions from before remains

    _logger.info("test bad numPartitions=8192");
    ex = null;
    try {
      // 8192 must also be rejected, so valid counts here lie above 0 and below 8192, with 4
      // accepted.
      sdesc.setDefaultPartitions(8192);
      madmin.editStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getDefaultPartitions(), 4);  // partitions from before remains
    madmin.deleteStream(sname);
  }

  @Test
  public void testStreamImpersonation() throws IOException, InterruptedException {

    // The proxy user impersonated below; the test expects this user cannot open the message store
    // of a stream created by the login user.
    final String IMPERSONATIONUSER = "m7user1";

    final String streamName = PREFIX + "impersonation";
    final String streamName1 = PREFIX + "impersonation_new";

    Configuration conf = new Configuration();
    Admin streamAdmin = Streams.newAdmin(conf);
    // Both streams are removed up front; any exception is ignored so a clean run with nothing to
    // delete still proceeds.
    try {
      streamAdmin.deleteStream(streamName1);
      streamAdmin.deleteStream(streamName);
    } catch (Exception e) {

    }

    StreamDescriptor desc = Streams.newStreamDescriptor();

    try {
      streamAdmin.createStream(streamName, desc);

      // The proxy user acts on behalf of the current login user, which is the real user Hadoop
      // checks impersonation against.
      UserGroupInformation ugi1 =
              UserGroupInformation.createProxyUser(IMPERSONATIONUSER, UserGroupInformation.getLoginUser());

      // run() executes as the proxy user. Opening the stream's message store must throw; if it
      // opens, the flag stays false and the assertion fails. The finally block closes any store
      // that did open.
      ugi1.doAs(new PrivilegedExceptionAction<Void>() {
        @Override
        public Void run() throws Exception {
          DocumentStore documentStore = null;
          Boolean exception = false;
          try{
            documentStore = Streams.getMessageStore(streamName);
          } catch (Exception e){
            e.printStackTrace();
            exception = true;

          }finally {
            if(documentStore != null) {
              documentStore.close();
            }
          }
          Assert.assertTrue(exception);
          return null;
        }
      });

    } catch (Exception e) {
      e.printStackTrace();
      _logger.error("exception impersonating user");
      Assert.assertTrue(false);
    } finally {
      if (streamAdmin != null) {
        streamAdmin.close();
      }
    }

    // A new admin is built from the same Configuration because the first one was closed above. It
    // checks that streams and topics can still be created normally after the impersonation
    // attempt.
    Admin streamAdmin1 = Streams.newAdmin(conf);
    try {
      String topicName = "t";
      StreamDescriptor desc1 = Streams.newStreamDescriptor();
      _logger.info("Creating stream: " + streamName1 + " and topic: " + topicName);
      streamAdmin1.createStream(streamName1, desc1);
      streamAdmin1.createTopic(streamName1, topicName);
      // Exactly one topic, "t", must exist in the new stream.
      Assert.assertTrue((streamAdmin1.countTopics(streamName1) == 1));
    } catch (Exception e) {
      e.printStackTrace();
      _logger.error("exception with new stream");
      Assert.assertTrue(false);
      return;
    } finally {
      // Cleanup removes both the stream from the impersonation step and the new one, then closes
      // the admin.
      streamAdmin1.deleteStream(streamName);
      streamAdmin1.deleteStream(streamName1);
      streamAdmin1.close();

    }
  }

  @Test
  public void testLogCompaction() throws IOException {
    final String sname = PREFIX + "LogCompaction";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }

    Exception ex = null;

    try {
      // Creating a stream with compaction already enabled must be rejected with
      // IllegalArgumentException.
      sdesc.setCompact(true); // creates stream with compaction enabled
      madmin.createStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException); //fails stream creation

    // The same descriptor is reused with compaction off, and creation now succeeds; compaction can
    // then be turned on only through editStream.
    sdesc.setCompact(false); // creates stream with log compaction disabled
    madmin.createStream(sname, sdesc);

    //verify the log compaction is disabled
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompact(), false);

    // enable log compaction
    sdesc.setCompact(true);
    madmin.editStream(sname, sdesc);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompact(), true);
    madmin.deleteStream(sname);
  }

  @Test
  public void testLogCompactionDisable() throws IOException {
    final String sname = PREFIX + "LogCompactionDisable";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }

    madmin.createStream(sname, sdesc);

    //verify log compaction is disabled
    sdesc = madmin.getStreamDescriptor(sname);
    // Compaction is off by default; the test then toggles it on and back off, re-reading after
    // each edit.
    Assert.assertEquals(sdesc.getCompact(), false);

    // enable log compaction
    sdesc.setCompact(true);
    madmin.editStream(sname, sdesc);

    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompact(), true);

    // disable log compaction
    sdesc.setCompact(false);
    madmin.editStream(sname, sdesc);

    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompact(), false);

    madmin.deleteStream(sname);
  }

  @Test
  public void testLogCompactionTunables() throws IOException {
    // This name is shared with the other compaction tests, so it relies on the delete-first step.
    final String sname = PREFIX + "LogCompaction";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }

    madmin.createStream(sname, sdesc);

    _logger.info("Verify default tunables for og compaction.");
    sdesc = madmin.getStreamDescriptor(sname);

    // The defaults are 0 for the minimum compaction lag and 1000 * 3600 * 24 = 86400000 for delete
    // retention.
    Assert.assertEquals(sdesc.getMinCompactionLagMS(), 0);
    Assert.assertEquals(sdesc.getDeleteRetentionMS(), 1000 * 3600 * 24); // millis

    _logger.info("switch min.compaction.lag.ms to 1 day");
    _logger.info("switch delete.retention.ms to 7 days");

    // lag is 86400 and rten is 604800, passed as-is to the ...MS setters; the test checks only
    // that both read back unchanged.
    long lag = 24 * 60 * 60;
    long rten = 7 * 24 * 60 * 60;

    sdesc.setMinCompactionLagMS(lag);
    sdesc.setDeleteRetentionMS(rten);

    madmin.editStream(sname, sdesc);
    sdesc = madmin.getStreamDescriptor(sname);

    Assert.assertEquals(sdesc.getMinCompactionLagMS(), lag);
    Assert.assertEquals(sdesc.getDeleteRetentionMS(), rten);
    madmin.deleteStream(sname);
  }

  @Test
  public void testBadValuesForLogCompactionTunables() throws IOException {
    final String sname = PREFIX + "LogCompaction";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // Left untouched so the later successful create uses only defaults.
    StreamDescriptor gooddesc = Streams.newStreamDescriptor();

    Exception ex = null;
    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }

    try {
      // A negative minimum compaction lag must fail creation with IllegalArgumentException, and so
      // must Long.MIN_VALUE below.
      sdesc.setMinCompactionLagMS(-1);
      madmin.createStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException); //fails stream creation

    ex = null;
    try {
      sdesc.setMinCompactionLagMS(Long.MIN_VALUE);
      madmin.createStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);

    // A fresh descriptor, so that only the retention value is bad.
    sdesc = Streams.newStreamDescriptor();
    ex = null;
    try {
      sdesc.setDeleteRetentionMS(-1);
      madmin.createStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException); //fails stream creation

    ex = null;
    try {
      sdesc.setDeleteRetentionMS(Long.MIN_VALUE);
      madmin.createStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);

    // The stream is first created with defaults, so the bad-value edits below act on an existing
    // stream.
    madmin.createStream(sname, gooddesc);

    // Each edit starts from a fresh descriptor, so that it carries only its own bad value. The
    // edits are expected to fail with IllegalArgumentException.
    sdesc = Streams.newStreamDescriptor();
    ex = null;
    try {
      // With compaction fields otherwise default, a lag of -1 alone must make the edit fail.
      sdesc.setMinCompactionLagMS(-1);
      madmin.editStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);  //fails stream editing

    sdesc = Streams.newStreamDescriptor();
    ex = null;
    try {
      // A retention of -1 alone must likewise make the edit fail.
      sdesc.setDeleteRetentionMS(-1);
      madmin.editStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException);  //fails stream editing

    madmin.deleteStream(sname);
  }

  @Test
  public void testForceLogCompactionForTopic() throws IOException {
    final String sname = PREFIX + "LogCompaction";
    StreamDescriptor sdesc = Streams.newStreamDescriptor();

    try {
      // cleanup: delete it if it exists
      madmin.deleteStream(sname);
    } catch (Exception e) {
      // ignoring
    }

    Exception ex = null;

    try {
      // As in testLogCompaction, compaction cannot be enabled at creation, only by a later edit.
      sdesc.setCompact(true); // creates stream with compaction enabled
      madmin.createStream(sname, sdesc);
    } catch (Exception e) {
      ex = e;
    }
    Assert.assertTrue(ex instanceof IllegalArgumentException); //fails stream creation

    sdesc.setCompact(false); // creates stream with log compaction disabled
    madmin.createStream(sname, sdesc);

    //verify the log compaction is disabled
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompact(), false);

    // enable log compaction
    sdesc.setCompact(true);
    madmin.editStream(sname, sdesc);
    sdesc = madmin.getStreamDescriptor(sname);
    Assert.assertEquals(sdesc.getCompact(), true);
    String topicName = "t";
    // Topic "t" is created after compaction was enabled on the stream. compactTopicNow is then
    // only checked to complete without throwing before the stream is deleted.
    madmin.createTopic(sname, topicName);
    madmin.compactTopicNow(sname, topicName);

    madmin.deleteStream(sname);
  }
}
