/*
 * Stand-in for the database client (see the README): the admin of tables.
 */
package com.galvitor.db;

import java.io.IOException;

public interface Admin {
  TableDescriptor getTableDescriptor(String path) throws IOException;

  void alterTable(TableDescriptor desc) throws IOException;
}
