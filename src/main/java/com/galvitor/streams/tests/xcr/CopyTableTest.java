/*
 * Stress-tests copying a filled stream into an empty one with the CopyTable tool run through
 * Hadoop, once as a MapReduce job and once without, and checks that the destination receives every
 * message in order. Class setup clears leftovers and creates two source/destination pairs, one for
 * each test, so the two tests share no streams. Each test first fills its source on the test
 * thread, then starts a listener on the destination in a background thread and launches the copy
 * as an external process. Each test records failure in a static flag, and class cleanup deletes
 * only the pairs whose test did not fail.
 */
package com.galvitor.streams.tests.xcr;

import com.galvitor.streams.Admin;
import com.galvitor.streams.StreamDescriptor;
import com.galvitor.streams.Streams;
import com.galvitor.streams.listener.ListenerPerformance;
import com.galvitor.streams.producer.ProducerPerformance;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({StressTest.class})
public class CopyTableTest extends BaseTest {

  private static final Logger _logger =
      LoggerFactory.getLogger(CopyTableTest.class);

  private static final String SRCSTREAM =
      "/jtest-src-" + CopyTableTest.class.getSimpleName();
  private static final String DSTSTREAM =
      "/jtest-dst-" + CopyTableTest.class.getSimpleName();

  // The suffixes give each test its own pair, for example "/jtest-src-CopyTableTest" plus "MR"
  // gives "/jtest-src-CopyTableTestMR".
  private static final String SRCSTREAMMR = SRCSTREAM + "MR";
  private static final String DSTSTREAMMR = DSTSTREAM + "MR";

  private static final String SRCSTREAMNOMR = SRCSTREAM + "NOMR";
  private static final String DSTSTREAMNOMR = DSTSTREAM + "NOMR";


  private static Admin madmin = null;

  private static final int numParts = 1;
  private static final int numMsgs = 100000;
  private static final int numTopics = 30;
  // These flags are static because test instances write them and the static @AfterClass method
  // reads them, and JUnit creates a new instance for each test method.
  private static boolean NoMRfailed = false;
  private static boolean MRfailed = false;

  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);

    // Each leftover stream is deleted in its own try, so one missing stream neither stops the
    // other deletes nor fails setup.
    try {
      madmin.deleteStream(SRCSTREAMMR);
    } catch (Exception e) {
    }
    try {
      madmin.deleteStream(DSTSTREAMMR);
    } catch (Exception e) {
    }

    try {
      madmin.deleteStream(SRCSTREAMNOMR);
    } catch (Exception e) {
    }
    try {
      madmin.deleteStream(DSTSTREAMNOMR);
    } catch (Exception e) {
    }

    // One descriptor with a single partition serves all four streams. Only the two sources get the
    // region-size edit.
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    madmin.createStream(SRCSTREAMMR, sdesc);
    // Set the source stream's region size to 512 MB
    ProcessBuilder proc = new ProcessBuilder(
        new String[] { "maprcli", "table", "edit", "-path", SRCSTREAMMR,
            "-regionsizemb", "512" });
    Process process = proc.start();
    int errorCode = process.waitFor();
    System.out.println("Set region size, completed with return code "
        + errorCode);
    madmin.createStream(DSTSTREAMMR, sdesc);


    madmin.createStream(SRCSTREAMNOMR, sdesc);
    // Set the source stream's region size to 512 MB
    proc = new ProcessBuilder(
        new String[] { "maprcli", "table", "edit", "-path", SRCSTREAMNOMR,
            "-regionsizemb", "512" });
    process = proc.start();
    errorCode = process.waitFor();
    System.out.println("Set region size, completed with return code "
        + errorCode);
    madmin.createStream(DSTSTREAMNOMR, sdesc);

  }

  // Runs once after both tests. A pair whose flag is true is not deleted.
  @AfterClass
  public static void cleanupTest() throws Exception {
    if (!MRfailed) {
      madmin.deleteStream(SRCSTREAMMR);
      madmin.deleteStream(DSTSTREAMMR);
    }
    if (!NoMRfailed) {
      madmin.deleteStream(SRCSTREAMNOMR);
      madmin.deleteStream(DSTSTREAMNOMR);
    }
  }

  @Test
  public void testCopyTableMROrder() throws IOException {
    // The producer runs to completion on the test thread, so the source is fully written before
    // the copy starts. If it fails, the assertion throws while MRfailed is still false, so the
    // pair is still deleted.
    Assert.assertTrue(ProducerPerformance
        .runStressTest(SRCSTREAMMR, numMsgs, numTopics, numParts, 1,
            10000,  //batchsleepms
            true,   //verify keys
            false,  //mflushers
            true,   //printProgress
            false,  //noRR
            false));  //nohashkey

    try {
      ListenerPerformance lp =
          new ListenerPerformance(DSTSTREAMMR, SRCSTREAMMR, numTopics,
              numParts, numMsgs, 1, //numBatches
              true,  //printProgress
              true,  //hasMirror
              false, //limitPartitions
              false, //diffRegion
              true,  //check order
              null,  //region
              "CopyTableTest",
              false);

      // The listener starts before the copy process, so it is already reading the destination
      // while the copy writes to it.
      Thread lt = new Thread(lp);
      lt.start();
      ProcessBuilder proc = new ProcessBuilder(
          new String[] { "hadoop", "jar",
              "/opt/mapr/lib/mapr-tools-5.2.1.43857-mapr.jar",
              "com.galvitor.db.mapreduce.tools.CopyTable", "-src",
              SRCSTREAMMR, "-dst", DSTSTREAMMR, "-bulkload", "false",
              "-mapreduce", "true" });
      // The copy tool's output goes to the test's own, so that a full pipe never blocks it.
      proc.inheritIO();
      Process copyTableProc = proc.start();
      // In this test the listener is joined before the copy process is waited on, so a failed
      // check can still stop a copy that is running.
      lt.join();

      // The flag is set before the assertion, because a failing assertion throws and no line after
      // it runs.
      MRfailed = !lp.status;
      if (MRfailed) {
        // Stops the copy, so that it writes no more to the stream pair that is kept.
        copyTableProc.destroy();
      }
      Assert.assertTrue(lp.status);

      // After destroy() this wait returns once the process has ended, and the printed exit code
      // then reflects the forced stop.
      copyTableProc.waitFor();
      System.out.println("CopyTable process exit code: "
          + copyTableProc.exitValue());

    } catch (InterruptedException e) {
      System.out.println(e);
      // An interrupted wait marks the pair as failed, so cleanup keeps it, and then the test
      // fails.
      MRfailed = true;
      Assert.assertTrue(false);
    }
  }

  @Test
  public void testCopyTableNonMROrder() throws IOException {
    Assert.assertTrue(ProducerPerformance
        .runStressTest(SRCSTREAMNOMR, numMsgs, numTopics, numParts, 1,
            10000,  //batchsleepms
            true,   //verify keys
            false,  //mflushers
            true,   //printProgress
            false,  //noRR
            false));  //nohashkey

    try {
      ListenerPerformance lp =
          new ListenerPerformance(DSTSTREAMNOMR, SRCSTREAMNOMR,
              numTopics, numParts, numMsgs, 1, //numBatches
              true,  //printProgress
              true,  //hasMirror
              false, //limitPartitions
              false, //diffRegion
              true,  //check order
              null,  //region
              "CopyTableTest",
              false);

      Thread lt = new Thread(lp);
      lt.start();
      ProcessBuilder proc = new ProcessBuilder(
          new String[] { "hadoop", "jar",
              "/opt/mapr/lib/mapr-tools-5.2.1.43857-mapr.jar",
              "com.galvitor.db.mapreduce.tools.CopyTable", "-src",
              SRCSTREAMNOMR, "-dst", DSTSTREAMNOMR, "-bulkload",
              "false", "-mapreduce", "false" });
      proc.inheritIO();
      Process copyTableProc = proc.start();
      // Unlike the MapReduce test, this one waits for the copy process to exit before it joins the
      // listener.
      copyTableProc.waitFor();
      System.out.println("CopyTable process exit code: "
          + copyTableProc.exitValue());
      lt.join();

      // The flag is recorded before the assertion so that class cleanup can see the outcome.
      NoMRfailed = !lp.status;
      Assert.assertTrue(lp.status);

    } catch (InterruptedException e) {
      System.out.println(e);
      NoMRfailed = true;
      Assert.assertTrue(false);
    }
  }

}
