/*
 * Stand-in for the cluster file system's Hadoop FileSystem (see the README). The only cluster is
 * the server stand-in's, and it is mounted under any one-level mount path: listing "/<mount>"
 * gives "/<mount>/my.cluster.com". The server takes stream paths under it for the bare paths.
 * Files are not kept here: the other operations fail.
 */
package com.galvitor.fs;

import com.galvitor.fs.server.StreamServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

public class MapRFileSystem extends FileSystem {
  private URI uri;
  private Path workingDir = new Path("/");

  @Override
  public void initialize(URI name, org.apache.hadoop.conf.Configuration conf) throws IOException {
    super.initialize(name, conf);
    this.uri = name;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  /** The cluster, under a mount path of one level. */
  @Override
  public FileStatus[] listStatus(Path f) throws IOException {
    Path p = makeQualified(f);
    if (p.depth() != 1) {
      throw new FileNotFoundException("No such directory " + f);
    }
    return new FileStatus[] {directory(new Path(p, StreamServer.CLUSTER))};
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    Path p = makeQualified(f);
    if (p.depth() > 2 || (p.depth() == 2 && !p.getName().equals(StreamServer.CLUSTER))) {
      throw new FileNotFoundException("No such file " + f);
    }
    return directory(p);
  }

  private static FileStatus directory(Path p) {
    return new FileStatus(0, true, 1, 0, 0, p);
  }

  @Override
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    throw new FileNotFoundException("No such file " + f);
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
      short replication, long blockSize, Progressable progress) throws IOException {
    throw new IOException("Files are not kept by this file system: " + f);
  }

  @Override
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
    throw new FileNotFoundException("No such file " + f);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    return false;
  }

  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    return false;
  }

  @Override
  public void setWorkingDirectory(Path dir) {
    workingDir = dir;
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    throw new IOException("Directories are not kept by this file system: " + f);
  }
}
