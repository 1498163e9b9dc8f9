/*
 * Stand-in for the stream server (see the README), started as its own program: serves the engine
 * of its JVM (LocalStreamServer) to clients in other JVMs, whose StreamServer.get() is then a
 * RemoteStreamServer proxy. Usage: StreamServerMain <port> [host]; it binds to the loopback unless
 * a host is given. One thread per connection; a call is the method's name, its parameter types and
 * the arguments, Java-serialized, and the reply is the result or the exception thrown.
 */
package com.galvitor.fs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public final class StreamServerMain {

  /** The calls served, by signature. */
  private static final Map<String, Method> METHODS = Arrays.stream(StreamServer.class.getMethods())
      .collect(Collectors.toMap(StreamServerMain::signature, m -> m));

  private StreamServerMain() {
  }

  /** A call's name and parameter types, as the client names it to the server. */
  static String signature(Method m) {
    return m.getName() + Arrays.toString(m.getParameterTypes());
  }

  /** Binds, then accepts connections on a thread of its own, and returns. */
  public static void main(String[] args) throws IOException {
    if (args.length < 1 || args.length > 2) {
      System.err.println("Usage: StreamServerMain <port> [host]");
      System.exit(1);
    }
    InetAddress host = args.length > 1 ? InetAddress.getByName(args[1]) : InetAddress.getLoopbackAddress();
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, host);
    System.out.println("Stream server stand-in listening on " + host.getHostAddress() + ":"
        + server.getLocalPort());
    new Thread(() -> accept(server), "stream-server-accept").start();
  }

  private static void accept(ServerSocket server) {
    while (true) {
      try {
        Socket socket = server.accept();
        Thread t = new Thread(() -> serve(socket), "stream-server-" + socket.getRemoteSocketAddress());
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        System.err.println("Stream server stand-in: " + e);
      }
    }
  }

  private static void serve(Socket socket) {
    try (socket) {
      socket.setTcpNoDelay(true);
      ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      out.flush();
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
      while (true) {
        String call;
        try {
          call = in.readUTF();
        } catch (EOFException e) {
          return;
        }
        Object[] args = (Object[]) in.readObject();
        Method method = METHODS.get(call);
        boolean ok = false;
        Object result;
        if (method == null) {
          result = new UnsupportedOperationException("The stream server stand-in has no call " + call);
        } else {
          try {
            result = method.invoke(LocalStreamServer.INSTANCE, args);
            ok = true;
          } catch (InvocationTargetException e) {
            result = e.getCause();
          }
        }
        out.writeBoolean(ok);
        out.writeObject(result);
        out.reset();
        out.flush();
      }
    } catch (IOException | ReflectiveOperationException e) {
      System.err.println("Stream server stand-in: connection " + socket.getRemoteSocketAddress() + " ends: " + e);
    }
  }
}
