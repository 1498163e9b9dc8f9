/*
 * Stand-in for the database client (see the README): its entry points. Tables are the streams
 * of the stream server, read as the user that is current when the table is opened.
 */
package com.galvitor.db.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.fs.server.StreamServer;
import com.galvitor.fs.server.User;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.ojai.store.QueryCondition;

public final class MapRDBImpl {
  static final long DEFAULT_SPLIT_SIZE_MB = 4096;

  /** The split sizes that alterTable set, by path. */
  private static final Map<String, Long> splitSizes = new ConcurrentHashMap<>();

  private MapRDBImpl() {
  }

  static void checkExists(String path) throws IOException {
    if (!StreamServer.get().streamExists(User.current(), path)) {
      throw new TableNotFoundException("Table " + path + " does not exist");
    }
  }

  public static Table getTable(String path) throws IOException {
    checkExists(path);
    return new StreamTable(path);
  }

  public static QueryCondition newCondition() {
    return new Condition();
  }

  public static Admin newAdmin() {
    return new Admin() {
      @Override
      public TableDescriptor getTableDescriptor(String path) throws IOException {
        checkExists(path);
        return new TableDescriptor(path, splitSizes.getOrDefault(path, DEFAULT_SPLIT_SIZE_MB));
      }

      @Override
      public void alterTable(TableDescriptor desc) throws IOException {
        checkExists(desc.getPath());
        splitSizes.put(desc.getPath(), desc.getSplitSize());
      }
    };
  }
}
