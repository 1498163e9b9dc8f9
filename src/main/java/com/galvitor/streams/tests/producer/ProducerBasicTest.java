/*
 * Runs ProducerPerformance.runBasicTest against one shared ten-partition stream with different
 * argument sets and asserts that each run returns true. setupTest removes any stream left at the
 * path, ignoring that failure, then creates it; cleanupTest deletes it after all tests. The tests
 * differ only in the arguments they pass, so all of them send into the same stream and partitions.
 */
package com.galvitor.streams.tests.producer;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.producer.ProducerPerformance;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ProducerBasicTest extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(ProducerBasicTest.class);

    /**
     * Built from the class name, giving "/jtest-ProducerBasicTest".
     */
    private static final String STREAM = "/jtest-" + ProducerBasicTest.class.getSimpleName();

    private static Admin madmin;
    /**
     * Default partition count given to the stream descriptor in setup.
     */
    final private static int numParts = 10;

    @BeforeClass
    public static void setupTest() throws Exception {
        Configuration conf = new Configuration();
        madmin = Streams.newAdmin(conf);
        try {
            madmin.deleteStream(STREAM);
        } catch (Exception e) { /* ignore */ }
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(numParts);
        madmin.createStream(STREAM, sdesc);
    }

    @AfterClass
    public static void cleanupTest() throws Exception {
        madmin.deleteStream(STREAM);
    }

    /**
     * Same arguments as testSendOneSmallMessage, except that the third argument is 10 instead of
     * 1.
     */
    @Test
    public void testSendOneSmallMessageWithMulHeaders() throws IOException {
        Assert.assertTrue(
          ProducerPerformance.runBasicTest(STREAM, 1, 10, 0, 10, 1, 10000, true, false, 200, 33554432, 300000));
    }


    @Test
    public void testSendMulSmallMessageWithMulHeader() throws IOException {
        Assert.assertTrue(
          ProducerPerformance.runBasicTest(STREAM, 10, 10, 0, 10, 1, 10000, true, false, 200, 33554432, 300000));
    }

    @Test
    public void testSendOneSmallMessage() throws IOException {
        Assert.assertTrue(
            ProducerPerformance.runBasicTest(STREAM, 1, 1, 0, 10, 1, 10000, true, false, 200, 33554432, 300000));
    }

    @Test
    public void testSendOneLargeMessage() throws IOException {
        // Compared with testSendOneSmallMessage, the tenth and eleventh arguments change from 200
        // and 33554432 (32 * 1024 * 1024) to 2 * 1024 * 1024 = 2097152 and 1024 * 1024 = 1048576,
        // so the tenth now exceeds the eleventh.
        Assert.assertTrue(ProducerPerformance.runBasicTest(
          STREAM, 1, 1, 0, 10, 1, 10000, true, false, 2 * 1024 * 1024, 1024 * 1024, 300000));
    }

    @Test
    public void testSendOneMediumMessage() throws IOException {
        // 943718 sits just below the 1048576 passed after it, whereas in the large-message test
        // the tenth argument is twice the eleventh.
        Assert.assertTrue(ProducerPerformance.runBasicTest(
          STREAM, 1, 1, 0, 10, 1, 10000, true, false, 943718, 1024 * 1024, 300000));
    }


    @Test
    public void testSendThousandTopics() throws IOException {
        // The ninth argument is true here and in the later multi-topic tests, and false in the
        // tests above.
        Assert.assertTrue(ProducerPerformance.runBasicTest(STREAM, 1000, 1000, 0, 10, 1, 10000, true, true,
          200, 33554432, 300000));
    }

    @Test
    public void testSendThousandTopicsWithRefresh() throws IOException {
        // Differs from testSendThousandTopics only in the third argument, 1011 instead of 1000,
        // and in the last, 1000 instead of 300000.
        Assert.assertTrue(ProducerPerformance.runBasicTest(STREAM, 1000, 1011, 0, 10, 1, 10000, true, true,
          200, 33554432, 1000));
    }

    @Test
    public void testSendTenTopicsMediumMessages() throws IOException {
        // Pairs the medium-message arguments 943718 and 1048576 with 100 and 10 as the second and
        // third arguments.
        Assert.assertTrue(ProducerPerformance.runBasicTest(STREAM, 100, 10, 0, 10, 1, 10000, true, true, 943718, 1024 * 1024, 300000));
    }

    @Test
    public void testSendTenTopicsLargeMessages() throws IOException {
        Assert.assertTrue(ProducerPerformance.runBasicTest(STREAM, 100, 10, 0, 10, 1, 10000, true, true, 2 * 1024 * 1024, 1024 * 1024, 300000));
    }

    @Test
    public void testMixedSpeedTopics() throws IOException {
        // The only test that passes a nonzero fourth argument, 100, and it also passes the largest
        // second argument, 10000.
        Assert.assertTrue(ProducerPerformance.runBasicTest(STREAM, 10000, 100, 100, 10, 1, 10000, true, true,
          200, 33554432, 300000));
    }

}
