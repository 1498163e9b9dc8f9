package com.galvitor.streams.tests.admin;

import com.galvitor.streams.impl.admin.MStreamDescriptor;
import com.galvitor.streams.impl.admin.MarlinAdmin;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * The admin facade: streams and topics by full name, through MarlinAdmin.
 */
@Category(ClusterTest.class)
public class MarlinAdminTest extends BaseTest {
  private static final String STREAM = "/jtest-" + MarlinAdminTest.class.getSimpleName();

  @Test
  public void testFacade() throws IOException {
    MarlinAdmin admin = new MarlinAdmin(new Configuration());
    MStreamDescriptor desc = new MStreamDescriptor();
    desc.setDefaultPartitions(2);
    admin.createStream(STREAM, desc);
    Assert.assertEquals(2, admin.getStreamDescriptor(STREAM).getDefaultPartitions());
    desc = new MStreamDescriptor();
    desc.setTimeToLiveSec(3600);
    admin.editStream(STREAM, desc);
    Assert.assertEquals(3600, admin.getStreamDescriptor(STREAM).getTimeToLiveSec());
    Assert.assertEquals(2, admin.getStreamDescriptor(STREAM).getDefaultPartitions());

    admin.createTopic(STREAM + ":a");
    admin.createTopic(STREAM + ":b", 3);
    admin.editTopic(STREAM + ":b", 5);
    Assert.assertEquals(2, admin.countTopics(STREAM));
    Assert.assertEquals(2, admin.infoTopic(STREAM + ":a").size());
    Assert.assertEquals(5, admin.getTopicMetaEntry(STREAM + ":b").getFeedIdsCount());
    Assert.assertEquals(-1, admin.infoTopicCommon(STREAM + ":b", true).get(4).stat().getMaxSeq());
    Assert.assertEquals(2, admin.listTopics(STREAM).size());

    admin.deleteTopic(STREAM + ":a");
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
