/*
 * Stand-in for the OJAI document API (see the README): the members the project calls. A field
 * that is absent gives null from the object getters and NoSuchElementException from the
 * primitive ones.
 */
package org.ojai;

import java.nio.ByteBuffer;

public interface Document {
  String getString(String fieldPath);

  int getInt(String fieldPath);

  long getLong(String fieldPath);

  ByteBuffer getBinary(String fieldPath);
}
