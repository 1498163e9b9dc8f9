/*
 * Stand-in for the stream server (see the README): permission expressions such as
 * "u:2001 | g:2001": a user (u:) or a group (g:), by id or by name, any of which is allowed.
 */
package com.galvitor.fs.server;

final class Perms {
  private Perms() {
  }

  /**
   * Whether the expression allows the user (none: only checks the expression); ServerException
   * (EINVAL) when it doesn't parse.
   */
  static boolean allows(String expression, User user) throws ServerException {
    if (expression == null) {
      throw new ServerException(ServerException.EINVAL, "Missing permission expression");
    }
    boolean allowed = false;
    for (String term : expression.split("\\|", -1)) {
      String t = term.trim();
      String who = t.length() > 2 ? t.substring(2) : "";
      if (!(t.startsWith("u:") || t.startsWith("g:")) || who.isEmpty() || who.chars().anyMatch(Character::isWhitespace)) {
        throw new ServerException(ServerException.EINVAL, "Invalid permission expression '" + expression + "'");
      }
      boolean numeric = who.chars().allMatch(Character::isDigit);
      if (user == null) {
        continue;
      }
      if (t.charAt(0) == 'u') {
        allowed |= numeric ? user.uid == Long.parseLong(who) : who.equals(user.name);
      } else {
        allowed |= numeric ? user.hasGid(Long.parseLong(who)) : user.groups.contains(who);
      }
    }
    return allowed;
  }
}
