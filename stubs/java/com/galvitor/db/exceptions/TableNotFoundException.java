/*
 * Stand-in for the database client (see the README): the table (or stream) at a path does not
 * exist.
 */
package com.galvitor.db.exceptions;

import java.io.IOException;

public class TableNotFoundException extends IOException {
  private static final long serialVersionUID = 1L;

  public TableNotFoundException(String message) {
    super(message);
  }
}
