/*
 * Creates a ten-partition stream, fills it once through Producer, then reads it back as a table
 * with one composed find and checks every decoded message. Setup deletes any stream left at the
 * path, ignoring that failure, before creating it, so each run starts from a freshly created
 * stream; cleanup deletes it again and swallows errors. The test expands each row that find
 * returns through StreamsDocumentTranslator into zero or more StreamsDocuments and asserts that
 * each has partition 1, topic US_SOUTH and producer root.
 */
package com.galvitor.streams.tests.ojai;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.demo.drill.Producer;
import com.galvitor.streams.impl.StreamsDocument;
import com.galvitor.streams.impl.StreamsDocumentTranslator;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestStreamScanWithCondition extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestStreamScanWithCondition.class);

    /**
     * Used both as the stream's default partition count and as the second argument to Producer.
     */
    private final static int NUM_PARTITION = 10;
    private static final String TMP_TEST_SCAN_WITH_CONDITION_STREAM = "/tmp/TestScanWithCondition_stream";

    private static Admin admin;

    @BeforeClass
    public static void setupTests_ScanWithCondition() throws IOException {
        admin = Streams.newAdmin(new Configuration());
        StreamDescriptor sdesc = Streams.newStreamDescriptor();
        sdesc.setDefaultPartitions(NUM_PARTITION);

        // Deleting first keeps a stream left by an earlier run from making createStream fail; the
        // exception for a missing stream is ignored.
        try {
            admin.deleteStream(TMP_TEST_SCAN_WITH_CONDITION_STREAM);
        } catch (Exception e) {
        }
        admin.createStream(TMP_TEST_SCAN_WITH_CONDITION_STREAM, sdesc);
        // run() is called directly rather than on a new thread, so it completes before setup
        // returns and before any test begins.
        Producer p = new Producer(TMP_TEST_SCAN_WITH_CONDITION_STREAM, NUM_PARTITION, 50000);
        p.run();
    }

    @AfterClass
    public static void cleanupTests_ScanWithCondition() {
        try {
            if (admin != null)
                admin.deleteStream(TMP_TEST_SCAN_WITH_CONDITION_STREAM);
        } catch (Exception e) {
            // swallow
        }
    }

    @Test
    public void testScanWithCondition() throws Exception {
        // Opens the stream path as a table; try-with-resources closes it even when an assertion
        // fails.
        try (Table t = MapRDBImpl.getTable(TMP_TEST_SCAN_WITH_CONDITION_STREAM)) {
            // Matches _id in [p001, p002) or in [p003, p004); each and() ... close() groups its
            // two comparisons, and the last close() ends the or().
            QueryCondition splitCond = MapRDBImpl.newCondition()
                    .or()
                    .and()
                    .is("_id", QueryCondition.Op.GREATER_OR_EQUAL, "p001")
                    .is("_id", QueryCondition.Op.LESS, "p002")
                    .close()
                    .and()
                    .is("_id", QueryCondition.Op.GREATER_OR_EQUAL, "p003")
                    .is("_id", QueryCondition.Op.LESS, "p004")
                    .close()
                    .close()
                    .build();

            // A narrower _id range whose two bounds share the prefix p001, so every key it admits
            // also lies in [p001, p002); once ANDed with splitCond, only splitCond's first range
            // can matter.
            QueryCondition c = MapRDBImpl.newCondition()
                    .and()
                    .is("_id", QueryCondition.Op.GREATER_OR_EQUAL, "p001tUS_SOUTH:000000010000000000000000")
                    .is("_id", QueryCondition.Op.LESS, "p001tUS_SOUTH:000000017fffffffffffffff")
                    .close()
                    .build();

            // Requires field p to equal root.
            QueryCondition prodCond = MapRDBImpl.newCondition()
                    .is("p", QueryCondition.Op.EQUAL, "root")
                    .build();

            // ANDs the three conditions, so a row must satisfy all of them; the built condition is
            // logged so a run shows the exact query it sent.
            QueryCondition fullCond = MapRDBImpl.newCondition()
                    .and().condition(splitCond).condition(c)
                    .condition(prodCond)
                    .close().build();

            _logger.info("Full Condition: {}", fullCond);

            DocumentStream rs = t.find(fullCond);

            Iterator<Document> iter = rs.iterator();
            while (iter.hasNext()) {
                Document rec = iter.next();
                // One row can yield several messages, so the translator is drained in the inner
                // loop and each message it yields is checked.
                StreamsDocumentTranslator translator = new StreamsDocumentTranslator(rec, null);
                while (translator.hasNext()) {
                    StreamsDocument r = (StreamsDocument) translator.next();
                    _logger.info("{}", r);
                    // getInt returns an int, which is widened to long so that assertEquals(long,
                    // long) compares it with 1L.
                    Assert.assertEquals(1L, r.getInt("partition"));
                    Assert.assertEquals("US_SOUTH", r.getString("topic"));
                    Assert.assertEquals("root", r.getString("producer"));
                }
            }
        }
    }
}
