/*
 * Drives one stream through MarlinAdmin from creation to deletion in a single test, and checks
 * each admin call against the state that earlier calls left. The stream gets two default
 * partitions, then a TTL edit, then topics a and b. A KafkaConsumer in group "g" subscribes to b,
 * which produces assignments, and it commits an offset that becomes a cursor. Cursors, topic a and
 * the stream are then deleted. The assertions depend on this order, so steps cannot be moved
 * independently.
 */
package com.galvitor.streams.tests.admin;

import com.galvitor.streams.impl.admin.MStreamDescriptor;
import com.galvitor.streams.impl.admin.MarlinAdmin;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * The admin facade: streams, topics by full name, cursors and assignments, through MarlinAdmin.
 */
@Category(ClusterTest.class)
public class MarlinAdminTest extends BaseTest {
  /**
   * Each test class works on its own stream, named after the class, so classes do not share topics
   * or cursors.
   */
  private static final String STREAM = "/jtest-" + MarlinAdminTest.class.getSimpleName();

  @Test
  public void testFacade() throws Exception {
    MarlinAdmin admin = new MarlinAdmin(new Configuration());
    MStreamDescriptor desc = new MStreamDescriptor();
    desc.setDefaultPartitions(2);
    admin.createStream(STREAM, desc);
    Assert.assertEquals(2, admin.getStreamDescriptor(STREAM).getDefaultPartitions());
    desc = new MStreamDescriptor();
    desc.setTimeToLiveSec(3600);
    // The edit descriptor sets only the TTL, and the two assertions below check that the TTL
    // changed while the default partition count of 2 stayed.
    admin.editStream(STREAM, desc);
    Assert.assertEquals(3600, admin.getStreamDescriptor(STREAM).getTimeToLiveSec());
    Assert.assertEquals(2, admin.getStreamDescriptor(STREAM).getDefaultPartitions());

    // Topic a is created with no partition count, so it takes the stream default of 2, which is
    // why infoTopic of a gives 2 entries.
    admin.createTopic(STREAM + ":a");
    admin.createTopic(STREAM + ":b", 3);
    // b grows from 3 to 5 partitions, so partition index 4, checked below, exists only after this
    // edit.
    admin.editTopic(STREAM + ":b", 5);
    Assert.assertEquals(2, admin.countTopics(STREAM));
    Assert.assertEquals(2, admin.infoTopic(STREAM + ":a").size());
    Assert.assertEquals(5, admin.getTopicMetaEntry(STREAM + ":b").getFeedIdsCount());
    Assert.assertEquals(-1, admin.infoTopicCommon(STREAM + ":b", true).get(4).stat().getMaxSeq());
    Assert.assertEquals(2, admin.listTopics(STREAM).size());

    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("group.id", "g");
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
      consumer.subscribe(Collections.singletonList(STREAM + ":b"));
      // Assignment does not arrive with subscribe, so this polls every 20 ms until group g holds
      // all 5 partitions of b. It gives up after 100 tries (about 2 s) and leaves the failure to
      // the assertion.
      for (int i = 0; i < 100 && admin.listAssigns(STREAM, "g", "b").size() < 5; i++) {
        Thread.sleep(20);
      }
      // With null in place of a topic the count is still 5, since b is the group's only
      // subscription.
      Assert.assertEquals(5, admin.listAssigns(STREAM, "g", null).size());
      // The cursor committed here, offset 7 on partition 3, is what the listCursors calls read
      // back after the consumer closes.
      consumer.commitSync(Collections.singletonMap(new TopicPartition(STREAM + ":b", 3), new OffsetAndMetadata(7)));
    }
    Assert.assertEquals(7, admin.listCursors(STREAM, "g", "b", 3).get(0).cursor());
    Assert.assertEquals(3, admin.listCursorsForTopic(STREAM + ":b").get(0).feedId());
    // With -1 as the partition, the cursor on partition 3 goes too, so the stream is left with
    // none.
    admin.deleteCursors(STREAM, "g", "b", -1);
    Assert.assertEquals(0, admin.listAllCursors(STREAM).size());

    admin.deleteTopic(STREAM + ":a");
    // A deleted topic keeps a meta entry flagged as deleted, but listTopics no longer counts it.
    Assert.assertTrue(admin.getTopicMetaEntry(STREAM + ":a").getIsDeleted());
    Assert.assertEquals(1, admin.listTopics(STREAM).size());
    try {
      admin.editTopic(STREAM + ":b", 4);
      Assert.fail("a topic's partitions can't go down");
    } catch (IllegalArgumentException expected) {
    }
    admin.deleteStream(STREAM);
    try {
      admin.countTopics(STREAM);
      Assert.fail("the stream is gone");
    } catch (IOException expected) {
    }
    admin.close();
  }
}
