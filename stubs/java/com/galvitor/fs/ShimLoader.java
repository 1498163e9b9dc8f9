/*
 * Stand-in for the file system client's native loader (see the README). The real one loads the
 * native client library once per JVM; the in-memory server stand-in needs no native code, so
 * there is nothing to load.
 */
package com.galvitor.fs;

public final class ShimLoader {
  private ShimLoader() {
  }

  public static void load() {
  }
}
