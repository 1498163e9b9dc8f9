/*
 * Stand-in for the OJAI document API (see the README): a store of documents, read whole or
 * projected on some fields.
 */
package org.ojai.store;

import org.ojai.DocumentStream;
import org.ojai.FieldPath;

public interface DocumentStore {
  DocumentStream find();

  DocumentStream find(String... fieldPaths);

  DocumentStream find(FieldPath... fieldPaths);

  void close();
}
