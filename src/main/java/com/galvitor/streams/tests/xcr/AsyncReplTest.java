/*
 * Stress-tests asynchronous replication from a source stream to a destination stream and checks
 * that every message reaches the destination in order. Before each test a fresh single-partition
 * source stream is created and its region size is raised through the cluster command-line tool.
 * After each test both streams are deleted. One test lets the command-line tool build and link the
 * replica itself. The other creates the destination stream and links the two streams in both
 * directions by hand. Both then call a shared helper that runs a producer on the source and a
 * listener on the destination in parallel threads, and it asserts that both succeeded.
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
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({StressTest.class})
public class AsyncReplTest extends BaseTest {

  private static final Logger _logger =
    LoggerFactory.getLogger(AsyncReplTest.class);

  // Both paths are built from the class name, so SRCSTREAM is "/jtest-src-AsyncReplTest" and
  // DSTSTREAM is "/jtest-dst-AsyncReplTest".
  private static final String SRCSTREAM =
    "/jtest-src-" + AsyncReplTest.class.getSimpleName();

  private static final String DSTSTREAM =
    "/jtest-dst-" + AsyncReplTest.class.getSimpleName();

  // Set once in setupTestClass and shared by every setup, test and cleanup method, so the class
  // setup must run before any of them.
  private static Admin madmin = null;

  // The same partition count is used to create the streams and is passed to both the producer and
  // the listener.
  private static final int numParts = 1;
  private static final int numMsgs = 100000;
  private static final int numTopics = 30;

  // Removes streams left over from an earlier run so that createStream in setupTest starts from
  // nothing.
  @BeforeClass
  public static void setupTestClass() throws Exception {
    Configuration conf = new Configuration();
    madmin = Streams.newAdmin(conf);
    // Each delete has its own try, so a missing source stream does not stop the delete of the
    // destination, and a missing stream is ignored.
    try {
      madmin.deleteStream(SRCSTREAM);
    } catch (Exception e) {
    }
    try {
      madmin.deleteStream(DSTSTREAM);
    } catch (Exception e) {
    }
  }

  // Only the source stream is created here, because the two tests differ in how the destination
  // comes to exist.
  @Before
  public void setupTest() throws Exception {
    StreamDescriptor sdesc = Streams.newStreamDescriptor();
    sdesc.setDefaultPartitions(numParts);
    madmin.createStream(SRCSTREAM, sdesc);

    // Set the source stream's region size to 512 MB
    ProcessBuilder proc = new ProcessBuilder(
                                             new String[] {
                                                           "maprcli", "table", "edit",
                                                           "-path", SRCSTREAM,
                                                           "-regionsizemb",
                                                           "512" });
    Process process = proc.start();
    // This blocks until the command-line tool exits. The return code is only printed, and setup
    // goes on whatever it is.
    int errorCode = process.waitFor();
    System.out.println("Set region size, completed with return code "
                       + errorCode);

  }

  // Deletes both streams after every test. Unlike the class setup, a failing delete here throws
  // out of the method.
  @After
  public void cleanupTest() throws Exception {
    madmin.deleteStream(SRCSTREAM);
    madmin.deleteStream(DSTSTREAM);
  }

  @Test
  public void testAsyncReplAutoSetupOrder() throws IOException {
    try {
      // DSTSTREAM is not created in this test. Autosetup is relied on to create it and make it a
      // replica of SRCSTREAM, and cleanup then deletes it.
      ProcessBuilder proc = new ProcessBuilder(
                                               new String[] { "maprcli",
                                                              "stream",
                                                              "replica", "autosetup",
                                                              "-path", SRCSTREAM,
                                                              "-replica", DSTSTREAM });
      Process autosetup = proc.start();
      // The test waits for the tool to exit before any message is produced, so replication setup
      // has finished first.
      autosetup.waitFor();
      System.out.println("Replica autosetup process exit code: "
                         + autosetup.exitValue());
      runProducerAndListener();

    } catch (InterruptedException e) {
      System.out.println(e);
      Assert.assertTrue(false);
    }
  }

  @Test
  public void testAsyncReplManualSetupOrder() throws IOException {
    try {
      // The destination is created with the same single partition as the source before it is
      // linked.
      StreamDescriptor sdesc = Streams.newStreamDescriptor();
      sdesc.setDefaultPartitions(numParts);
      madmin.createStream(DSTSTREAM, sdesc);

      // The replica is registered on the source first, and then the source is registered as
      // upstream of the destination, so both sides of the link exist before traffic starts.
      ProcessBuilder proc = new ProcessBuilder(
                                               new String[] { "maprcli",
                                                              "stream",
                                                              "replica", "add", "-path",
                                                              SRCSTREAM, "-replica",
                                                              DSTSTREAM });
      Process replicaAdd = proc.start();
      replicaAdd.waitFor();
      System.out.println("Replica add process exit code: "
                         + replicaAdd.exitValue());

      proc = new ProcessBuilder(
                                new String[] { "maprcli", "stream",
                                               "upstream", "add", "-path",
                                               DSTSTREAM, "-upstream", SRCSTREAM });
      Process upstreamAdd = proc.start();
      upstreamAdd.waitFor();
      System.out.println("Upstream add process exit code: "
                         + upstreamAdd.exitValue());
      runProducerAndListener();

    } catch (InterruptedException e) {
      System.out.println(e);
      Assert.assertTrue(false);
    }
  }

  // Sleeps 5 seconds so the replication just set up can settle. It then runs the producer and
  // listener at the same time and fails if either reports false.
  private void runProducerAndListener() throws InterruptedException {
    Thread.sleep(5000);

    // Writes 100000 messages spread over 30 topics in a single batch to the source stream.
    ProducerRunnable pp =
      new ProducerRunnable(SRCSTREAM, numMsgs, numTopics, numParts,
                           1, // numBatches
                           10000, // batchsleepms
                           true, // verifyKeys
                           false, // mflushers
                           false, // printProgress
                           false, // no roundRobin
                           false); // no hashkeying

    Thread pt = new Thread(pp);
    pt.start();

    // Reads DSTSTREAM as a mirror of SRCSTREAM, expects all 100000 messages, and checks their
    // order.
    ListenerPerformance lp =
      new ListenerPerformance(DSTSTREAM, SRCSTREAM, numTopics, numParts,
                              numMsgs, 1,   //numBatches
                              true,  //printProgress
                              true,  //hasMirror
                              false, //limitPartitions
                              false, //diffRegion
                              true,  //check order
                              null,  //region
                              "AsyncReplTest",
                              false);

    Thread lt = new Thread(lp);
    lt.start();

    // Both threads are joined before their status fields are read. The join makes each thread's
    // final write to status visible here.
    pt.join();
    lt.join();

    Assert.assertTrue(pp.status);
    Assert.assertTrue(lp.status);
  }

  // Runs the static producer stress test on its own thread and keeps its boolean result in status
  // for the test thread to read after the join.
  private static class ProducerRunnable implements Runnable {

    public String stream;
    public int nmsgs;
    public int ntopics;
    public int npartitions;
    public int nbatches;
    public long batchsleepms;
    public boolean verifyKeys;
    public boolean mflushers;
    public boolean printProgress;
    public boolean roundrobin;
    public boolean hashkey;
    public boolean status;

    public ProducerRunnable(String stream, int nmsgs, int ntopics,
                            int nparts, int nbatches, long batchSleepMs,
                            boolean verifyKeys, boolean mflushers,
                            boolean print, boolean rr, boolean hash) {

      this.stream = stream;
      this.nmsgs = nmsgs;
      this.ntopics = ntopics;
      this.npartitions = nparts;
      this.nbatches = nbatches;
      this.batchsleepms = batchSleepMs;
      this.verifyKeys = verifyKeys;
      this.mflushers = mflushers;
      this.printProgress = print;
      this.roundrobin = rr;
      this.hashkey = hash;
      // status starts false, so a run that never finishes setting it still counts as a failure.
      this.status = false;
    }

    @Override
    public void run() {
      try {
        this.status = ProducerPerformance
          .runStressTest(stream, nmsgs, ntopics, npartitions,
                         nbatches, batchsleepms, verifyKeys, mflushers,
                         printProgress, roundrobin, hashkey);
      } catch (Exception e) {
        System.out.println(e);
        this.status = false;
      }
    }
  }

}
