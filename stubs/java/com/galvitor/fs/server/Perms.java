/*
 * Stand-in for the stream server (see the README): permission expressions such as
 * "u:2001 | g:2001" or "(u:alice & g:staff) | u:0". A user or group is given by id or by name;
 * '|' is or, '&' is and, '!' is not.
 */
package com.galvitor.fs.server;

import java.util.function.Predicate;

final class Perms {
  private final String text;
  private int pos;

  private Perms(String text) {
    this.text = text;
  }

  static Predicate<User> parse(String expression) throws ServerException {
    if (expression == null) {
      throw new ServerException(ServerException.EINVAL, "Missing permission expression");
    }
    Perms p = new Perms(expression);
    Predicate<User> result = p.or();
    p.skipBlanks();
    if (p.pos != expression.length()) {
      throw p.error();
    }
    return result;
  }

  static boolean allows(String expression, User user) throws ServerException {
    return parse(expression).test(user);
  }

  private Predicate<User> or() throws ServerException {
    Predicate<User> left = and();
    while (take('|')) {
      left = left.or(and());
    }
    return left;
  }

  private Predicate<User> and() throws ServerException {
    Predicate<User> left = factor();
    while (take('&')) {
      left = left.and(factor());
    }
    return left;
  }

  private Predicate<User> factor() throws ServerException {
    if (take('!')) {
      return factor().negate();
    }
    if (take('(')) {
      Predicate<User> inner = or();
      if (!take(')')) {
        throw error();
      }
      return inner;
    }
    skipBlanks();
    if (pos + 2 > text.length() || text.charAt(pos + 1) != ':') {
      throw error();
    }
    char kind = text.charAt(pos);
    int start = pos += 2;
    while (pos < text.length() && "|&!() \t".indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    String who = text.substring(start, pos);
    if (who.isEmpty() || (kind != 'u' && kind != 'g')) {
      throw error();
    }
    boolean numeric = who.chars().allMatch(Character::isDigit);
    if (kind == 'u') {
      return numeric ? u -> u.uid == Long.parseLong(who) : u -> who.equals(u.name);
    }
    return numeric ? u -> u.hasGid(Long.parseLong(who)) : u -> u.groups.contains(who);
  }

  private boolean take(char c) {
    skipBlanks();
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void skipBlanks() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  private ServerException error() {
    return new ServerException(ServerException.EINVAL, "Invalid permission expression '" + text + "'");
  }
}
