package com.galvitor.tests;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Base class of the test suite.
 */
public class BaseTest {

  /**
   * The root of the source tree the tests run in: the nearest directory at or above the working
   * directory that holds a ".git" entry, or null when there is none.
   */
  public static Path getSourceRoot() {
    for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
      if (Files.exists(dir.resolve(".git"))) {
        return dir;
      }
    }
    return null;
  }
}
