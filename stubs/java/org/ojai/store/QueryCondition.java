/*
 * Stand-in for the OJAI document API (see the README): a condition on the fields of documents,
 * built call by call. and() and or() open a block of conditions that close() ends; build()
 * finishes the condition.
 */
package org.ojai.store;

public interface QueryCondition {
  enum Op {
    LESS, GREATER_OR_EQUAL, EQUAL
  }

  QueryCondition and();

  QueryCondition or();

  QueryCondition close();

  QueryCondition build();

  QueryCondition is(String fieldPath, Op op, String value);

  QueryCondition condition(QueryCondition conditionToAdd);
}
