/*
 * Stand-in for the database client (see the README): a table's settings, of which only the size
 * a split of the table may reach.
 */
package com.galvitor.db;

public class TableDescriptor {
  private final String path;
  private long splitSizeMB;

  public TableDescriptor(String path, long splitSizeMB) {
    this.path = path;
    this.splitSizeMB = splitSizeMB;
  }

  public String getPath() {
    return path;
  }

  public long getSplitSize() {
    return splitSizeMB;
  }

  public void setSplitSize(long splitSizeMB) {
    this.splitSizeMB = splitSizeMB;
  }
}
