/*
 * Stand-in for the OJAI document API (see the README): the path of a field in a document.
 */
package org.ojai;

public interface FieldPath {
  String asPathString();
}
