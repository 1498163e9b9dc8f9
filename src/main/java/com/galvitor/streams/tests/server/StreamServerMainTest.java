package com.galvitor.streams.tests.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.fs.server.FetchResult;
import com.galvitor.fs.server.Message;
import com.galvitor.fs.server.ServerException;
import com.galvitor.fs.server.StreamDesc;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.StreamServerMain;
import com.galvitor.fs.server.User;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server stand-in run as a program, and a client that the streams.server setting points at it. */
public class StreamServerMainTest {

  private static StreamServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    StreamServerMain.main(new String[] {String.valueOf(port)});
    System.setProperty("streams.server", "localhost:" + port);
    server = StreamServer.get();
  }

  @Test
  public void testCallsRoundTrip() throws Exception {
    assertTrue(Proxy.isProxyClass(server.getClass()));
    User user = User.current();
    StreamDesc desc = new StreamDesc();
    desc.defaultPartitions = 3;
    server.createStream(user, "/jtest-remote", desc);
    assertEquals(Integer.valueOf(3), server.getStreamDesc(user, "/jtest-remote").defaultPartitions);

    server.createTopic(user, "/jtest-remote", "t", 0, null);
    byte[] value = {1, 2, 3};
    Message m0 = new Message(41L, "k".getBytes(), value, null, null);
    Message m1 = new Message(42L, "k".getBytes(), value, null, null);
    assertEquals(0, server.produce(user, "/jtest-remote", "t", -1, 2, Arrays.asList(m0, m1), -1, 0));
    FetchResult r = server.fetch(user, "/jtest-remote", "t", -1, 2, 1, 1 << 20, 10);
    assertEquals(1, r.messages.size());
    assertEquals(1, r.messages.get(0).offset);
    assertEquals(42L, r.messages.get(0).timestamp);
    assertArrayEquals(value, r.messages.get(0).value);
    assertEquals(2, r.endOffset);

    try {
      server.getStreamDesc(user, "/jtest-remote-missing");
      fail("no such stream");
    } catch (ServerException e) {
      assertEquals(ServerException.ENOENT, e.errno());
    }
  }
}
