/*
 * Stand-in for the database client (see the README): a table, here a stream read as one.
 */
package com.galvitor.db;

import java.io.IOException;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;

public interface Table extends AutoCloseable {
  /** The rows that match the condition, in key order. */
  DocumentStream find(QueryCondition condition) throws IOException;

  @Override
  void close();
}
