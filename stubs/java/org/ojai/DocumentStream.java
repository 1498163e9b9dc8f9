/*
 * Stand-in for the OJAI document API (see the README): the documents a query returns.
 */
package org.ojai;

import java.util.Iterator;

public interface DocumentStream {
  Iterator<Document> iterator();
}
