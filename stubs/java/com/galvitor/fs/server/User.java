/*
 * Stand-in for the stream server (see the README): the user a client acts for, as the server's
 * permission checks see it. Ids are -1 when unknown.
 */
package com.galvitor.fs.server;

import com.sun.security.auth.module.UnixSystem;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import org.apache.hadoop.security.UserGroupInformation;

public final class User implements Serializable {
  private static final long serialVersionUID = 1L;

  public final String name;
  public final long uid;
  public final long[] gids;
  public final List<String> groups;

  public User(String name, long uid, long[] gids, List<String> groups) {
    this.name = name;
    this.uid = uid;
    this.gids = gids;
    this.groups = groups;
  }

  /**
   * The Hadoop current user. When that is the process user, its uid and gids come from the OS;
   * another user (a proxy or remote user) is known by name and groups only.
   */
  public static User current() {
    try {
      UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
      String name = ugi.getShortUserName();
      UnixSystem os = new UnixSystem();
      List<String> groups = Arrays.asList(ugi.getGroupNames());
      if (name.equals(os.getUsername())) {
        long[] gids = Arrays.copyOf(os.getGroups(), os.getGroups().length + 1);
        gids[gids.length - 1] = os.getGid();
        return new User(name, os.getUid(), gids, groups);
      }
      return new User(name, -1, new long[0], groups);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  boolean hasGid(long gid) {
    return Arrays.stream(gids).anyMatch(g -> g == gid);
  }

  @Override
  public String toString() {
    return name + "(" + uid + ")";
  }
}
