/*
 * Stand-in for the stream server (see the README): the client side of the server stand-in run as
 * its own program (StreamServerMain). When the system property streams.server, or else the
 * environment variable STREAMS_SERVER, names host:port, StreamServer.get() is a proxy that sends
 * every call there; without it, the engine in this JVM. The proxy forwards any method of
 * StreamServer by name, parameter types and arguments, one call at a time per connection; a
 * thread takes an idle connection or opens one, so calls from several threads run side by side.
 */
package com.galvitor.fs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

final class RemoteStreamServer implements InvocationHandler {

  static final String SETTING = "streams.server";

  /** What StreamServer.get() returns in this JVM. */
  static final StreamServer SERVER = fromSetting();

  private final String host;
  private final int port;
  private final Deque<Connection> idle = new ConcurrentLinkedDeque<>();

  private RemoteStreamServer(String host, int port) {
    this.host = host;
    this.port = port;
  }

  private static StreamServer fromSetting() {
    String address = System.getProperty(SETTING, System.getenv("STREAMS_SERVER"));
    if (address == null || address.isEmpty()) {
      return LocalStreamServer.INSTANCE;
    }
    int colon = address.lastIndexOf(':');
    if (colon <= 0) {
      throw new IllegalArgumentException(SETTING + " must be host:port, not '" + address + "'");
    }
    RemoteStreamServer handler =
        new RemoteStreamServer(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    return (StreamServer) Proxy.newProxyInstance(StreamServer.class.getClassLoader(),
        new Class<?>[] {StreamServer.class}, handler);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      switch (method.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return "StreamServer at " + host + ":" + port;
      }
    }
    Connection c = idle.pollFirst();
    boolean ok;
    Object result;
    try {
      if (c == null) {
        c = new Connection(new Socket(host, port));
      }
      c.out.writeUTF(StreamServerMain.signature(method));
      c.out.writeObject(args);
      c.out.reset();
      c.out.flush();
      ok = c.in.readBoolean();
      result = c.in.readObject();
    } catch (IOException | ClassNotFoundException | RuntimeException e) {
      if (c != null) {
        c.socket.close();
      }
      throw new IOException("Call " + method.getName() + " to the stream server at " + host + ":" + port
          + " failed: " + e, e);
    }
    idle.offerFirst(c);
    if (ok) {
      return result;
    }
    throw (Throwable) result;
  }

  private static final class Connection {
    final Socket socket;
    final ObjectOutputStream out;
    final ObjectInputStream in;

    Connection(Socket socket) throws IOException {
      this.socket = socket;
      socket.setTcpNoDelay(true);
      out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      out.flush();
      in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    }
  }
}
