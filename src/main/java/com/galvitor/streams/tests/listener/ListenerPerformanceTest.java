/*
 * Checks ListenerPerformance against the records that ProducerPerformance.runStressTest wrote to a
 * two-partition stream. A listener given SRC for both of its streams must succeed. A listener
 * given DST as its second stream must report failure. The test then builds DST with
 * MarlinAdmin.createStreamForCopy and checks that DST takes SRC's default partition count, before
 * both streams are deleted.
 */
package com.galvitor.streams.tests.listener;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.impl.admin.MarlinAdmin;
import com.galvitor.streams.listener.ListenerPerformance;
import com.galvitor.streams.producer.ProducerPerformance;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * ListenerPerformance on what ProducerPerformance.runStressTest wrote, and the copy stream that
 * replication and CopyTable start from.
 */
@Category(ClusterTest.class)
public class ListenerPerformanceTest extends BaseTest {
  private static final String SRC = "/jtest-" + ListenerPerformanceTest.class.getSimpleName() + "-src";
  private static final String DST = "/jtest-" + ListenerPerformanceTest.class.getSimpleName() + "-dst";

  @Test
  public void testVerifyStressTestKeys() throws Exception {
    Admin admin = Streams.newAdmin(new Configuration());
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(2);
    admin.createStream(SRC, sdesc);
    // The counts 1000, 3, 2 and 1 reappear, in a different order, in both ListenerPerformance
    // constructions below, so change them together.
    Assert.assertTrue(ProducerPerformance.runStressTest(SRC, 1000, 3, 2, 1, 0, true, false, false, false, false));

    ListenerPerformance lp = new ListenerPerformance(SRC, SRC, 3, 2, 1000, 1, false, false, false, false,
        true, null, "ListenerPerformanceTest", false);
    lp.run();
    Assert.assertTrue(lp.status);

    // Keys written to SRC don't belong to a mirror of another stream.
    lp = new ListenerPerformance(SRC, DST, 3, 2, 1000, 1, false, true, false, false, true, null,
        "ListenerPerformanceTest", false);
    lp.run();
    // This run happens while DST does not yet exist, because it is created only after this
    // assertion.
    Assert.assertFalse(lp.status);

    // createStreamForCopy is static and takes its settings from SRC, so DST gets the default
    // partition count of 2 without a descriptor.
    MarlinAdmin.createStreamForCopy(DST, SRC);
    Assert.assertEquals(2, admin.getStreamDescriptor(DST).getDefaultPartitions());
    admin.deleteStream(DST);
    admin.deleteStream(SRC);
  }
}
