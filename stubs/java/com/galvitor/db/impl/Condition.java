/*
 * Stand-in for the database client (see the README): a query condition and its evaluation on a
 * document. Conditions outside any and()/or() block are and-ed. A field compares as a string;
 * an absent field matches nothing.
 */
package com.galvitor.db.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.ojai.Document;
import org.ojai.store.QueryCondition;

final class Condition implements QueryCondition {
  private static final class Block implements Predicate<Document> {
    final boolean and;
    final List<Predicate<Document>> terms = new ArrayList<>();

    Block(boolean and) {
      this.and = and;
    }

    @Override
    public boolean test(Document doc) {
      return and ? terms.stream().allMatch(t -> t.test(doc)) : terms.stream().anyMatch(t -> t.test(doc));
    }

    @Override
    public String toString() {
      return terms.stream().map(Object::toString).collect(Collectors.joining(and ? " and " : " or ", "(", ")"));
    }
  }

  private final Block root = new Block(true);
  private final Deque<Block> open = new ArrayDeque<>(List.of(root));
  private boolean built;

  private QueryCondition add(Predicate<Document> term) {
    if (built) {
      throw new IllegalStateException("The condition is built");
    }
    open.peek().terms.add(term);
    return this;
  }

  private QueryCondition block(boolean and) {
    Block b = new Block(and);
    add(b);
    open.push(b);
    return this;
  }

  @Override
  public QueryCondition and() {
    return block(true);
  }

  @Override
  public QueryCondition or() {
    return block(false);
  }

  @Override
  public QueryCondition close() {
    if (open.size() == 1) {
      throw new IllegalStateException("No and() or or() to close");
    }
    open.pop();
    return this;
  }

  @Override
  public QueryCondition build() {
    if (open.size() != 1) {
      throw new IllegalStateException("An and() or or() is not closed");
    }
    built = true;
    return this;
  }

  @Override
  public QueryCondition is(String field, Op op, String value) {
    return add(new Predicate<Document>() {
      @Override
      public boolean test(Document doc) {
        String v = doc.getString(field);
        if (v == null) {
          return false;
        }
        int c = v.compareTo(value);
        // Any op other than LESS and GREATER_OR_EQUAL is tested as equality in this stub, and
        // toString shows it as " = ". In the OJAI contract, GREATER, LESS_OR_EQUAL and NOT_EQUAL
        // each compare as their names say.
        switch (op) {
          case LESS:
            return c < 0;
          case GREATER_OR_EQUAL:
            return c >= 0;
          default:
            return c == 0;
        }
      }

      @Override
      public String toString() {
        return field + (op == Op.LESS ? " < " : op == Op.GREATER_OR_EQUAL ? " >= " : " = ") + "\"" + value + "\"";
      }
    });
  }

  @Override
  public QueryCondition condition(QueryCondition other) {
    Condition c = (Condition) other;
    if (!c.built) {
      throw new IllegalStateException("The condition to add is not built");
    }
    return add(c.root);
  }

  boolean matches(Document doc) {
    if (!built) {
      throw new IllegalStateException("The condition is not built");
    }
    return root.test(doc);
  }

  @Override
  public String toString() {
    return (root.terms.size() == 1 ? root.terms.get(0) : root).toString();
  }
}
