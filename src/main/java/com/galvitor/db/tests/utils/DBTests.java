package com.galvitor.db.tests.utils;

import java.io.IOException;

/**
 * Helpers shared by the test suites.
 */
public final class DBTests {
  private DBTests() {
  }

  /**
   * Runs the command line, split on white space, with the test's output streams, and returns its
   * exit code.
   */
  public static int ExecuteShellCmdAndGetReturnCode(String commandLine)
      throws IOException, InterruptedException {
    Process process = new ProcessBuilder(commandLine.trim().split("\\s+")).inheritIO().start();
    return process.waitFor();
  }
}
