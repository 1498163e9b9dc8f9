/*
 * Stand-in for the stream server (see the README): the error a server call ends in, carrying the
 * errno that the server reports (ENOENT, EACCES, ...).
 */
package com.galvitor.fs.server;

import java.io.IOException;

public class ServerException extends IOException {
  private static final long serialVersionUID = 1L;

  public static final int ENOENT = 2;
  public static final int EACCES = 13;
  public static final int EEXIST = 17;
  public static final int EINVAL = 22;

  private final int errno;

  public ServerException(int errno, String message) {
    super(message + " (errno " + errno + ")");
    this.errno = errno;
  }

  public int errno() {
    return errno;
  }
}
