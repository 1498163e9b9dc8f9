/*
 * Runs producer stress tests against one stream with many partitions and asserts that each run
 * reports success. Class setup builds one shared admin client and removes any stream left from an
 * earlier run. Each test gets a newly created stream, which is deleted afterwards. The three tests
 * call the same runner and differ only in the last two boolean arguments.
 */
package com.galvitor.streams.tests.perf;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.producer.ProducerPerformance;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({StressTest.class})
public class ProducerMultiPartitionTest extends BaseTest {

  private static final Logger _logger =
      LoggerFactory.getLogger(ProducerMultiPartitionTest.class);
  private static final String streamName = "/jtest-" + ProducerMultiPartitionTest.class.getSimpleName();
  private static Admin madmin;

  private static int numMsgs = 1000000;
  private static int numPartitions = 50;

  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);
    try {
      // Any exception is swallowed, so a missing stream does not stop the class from running.
      madmin.deleteStream(streamName);
    } catch (Exception e) {
      // doesn't matter
    }
  }

  @Before
  public void setupTest() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    // The same partition count is also passed to the runner in every test.
    sdesc.setDefaultPartitions(numPartitions);
    madmin.createStream(streamName, sdesc);
  }

  @After
  public void cleanupTest() throws Exception {
    // Deleting after each test means the next test starts from a newly created stream.
    madmin.deleteStream(streamName);
  }

  @Test
  public void testSpecifyPartition() throws IOException
  {
    // Integer division gives 1000000 / 50 = 20000; any remainder from other counts would be
    // dropped.
    Assert.assertTrue(ProducerPerformance.runStressTest(streamName, (numMsgs / numPartitions), 1, numPartitions, 1, 1L, false, true, true, false, false));
  }

  @Test
  public void testHashKey() throws IOException
  {
    Assert.assertTrue(ProducerPerformance.runStressTest(streamName, (numMsgs / numPartitions), 1, numPartitions, 1, 1L, false, true, true, false, true));
  }

  @Test
  public void testRoundRobin() throws IOException
  {
    Assert.assertTrue(ProducerPerformance.runStressTest(streamName, (numMsgs / numPartitions), 1, numPartitions, 1, 1L, false, true, true, true, false));
  }
}
