/*
 * Exposes stream, topic, cursor and assignment administration as a thin facade. Each instance
 * method forwards its arguments unchanged to one MarlinAdminImpl built from the Configuration in
 * the constructor, and returns that object's result, or lets its exceptions pass as is.
 * createStreamForCopy is static and calls the implementation class directly, so it needs no
 * instance. Callers end with close, which forwards to the same implementation object.
 */
package com.galvitor.streams.impl.admin;

import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarlinAdmin
{
  /**
   * Runs ShimLoader.load once, when the class is initialized, so it always happens before the
   * constructor or the static createStreamForCopy can run.
   */
  static
  {
    ShimLoader.load();
  }

  private static final Logger LOG = LoggerFactory.getLogger(MarlinAdmin.class);

  /**
   * Set once in the constructor and shared by every instance method; no other per-instance state
   * is kept.
   */
  private final MarlinAdminImpl _admin;

  /**
   * If building the implementation throws IOException, the exception propagates and no MarlinAdmin
   * is created.
   */
  public MarlinAdmin(Configuration conf) throws IOException
  {
    _admin = new MarlinAdminImpl(conf);
  }

  public void createStream(String streamName, MStreamDescriptor sdesc)
    throws IOException, IllegalArgumentException
  {
    _admin.createStream(streamName, sdesc);
  }

  public void editStream(String streamName, MStreamDescriptor sdesc)
    throws IOException, IllegalArgumentException
  {
    _admin.editStream(streamName, sdesc);
  }

  public MStreamDescriptor getStreamDescriptor(String streamName)
    throws IOException, IllegalArgumentException
  {
    return _admin.getStreamDescriptor(streamName);
  }

  /**
   * Static, so it goes to MarlinAdminImpl's static method and uses no instance's Configuration.
   */
  public static void createStreamForCopy(String replicaStreamName, String srcStreamName)
    throws IOException, IllegalArgumentException
  {
    MarlinAdminImpl.createStreamForCopy(replicaStreamName, srcStreamName);
  }

  public void deleteStream(String streamName)
    throws IOException, IllegalArgumentException
  {
    _admin.deleteStream(streamName);
  }

  public int countTopics(String streamName) throws IOException, IllegalArgumentException{
    return _admin.countTopics(streamName);
  }

  public void createTopic(String topicFullName) throws IOException
  {
    _admin.createTopic(topicFullName);
  }

  /**
   * Like the one-argument form, but passes the feed count nfeeds through; the one-argument form
   * leaves the feed count to the implementation.
   */
  public void createTopic(String topicFullName, int nfeeds) throws IOException
  {
    _admin.createTopic(topicFullName, nfeeds);
  }

  public void editTopic(String topicFullName, int nfeeds) throws IOException
  {
    _admin.editTopic(topicFullName, nfeeds);
  }

  public void deleteTopic(String topicFullName) throws IOException
  {
    _admin.deleteTopic(topicFullName);
  }

  public Marlinserver.MarlinTopicMetaEntry getTopicMetaEntry(String topicFullName)
    throws IOException
  {
    return _admin.getTopicMetaEntry(topicFullName);
  }

  /**
   * @param headOnly      return the topic head for seek to head/tail, don't fetch cursors data
   * @return list of topic feed info
   */
  public List<TopicFeedInfo> infoTopicCommon(String topicFullName, boolean headOnly)
    throws IOException
  {
    return _admin.infoTopicCommon(topicFullName, headOnly);
  }

  public List<TopicFeedInfo> infoTopic(String topicFullName) throws IOException
  {
    // Fixes headOnly to false, so cursor data is fetched along with the topic head.
    return infoTopicCommon(topicFullName, false);
  }

  public Map<String, List<TopicFeedInfo>> listTopics(String streamName)
    throws IOException, IllegalArgumentException
  {
    return _admin.listTopics(streamName);
  }

  public List<CursorInfo> listCursors(String streamName, String listenerGID, String topicName, int feedId)
    throws IOException
  {
    return _admin.listCursors(streamName, listenerGID, topicName, feedId);
  }

  public List<CursorInfo> listAllCursors(String streamName)
    throws IOException
  {
    return _admin.listAllCursors(streamName);
  }

  public List<CursorInfo> listCursorsForTopic(String topicFullName)
    throws IOException
  {
    return _admin.listCursorsForTopic(topicFullName);
  }

  public void deleteCursors(String streamName, String listenerGID, String topicName, int feedId)
    throws IOException
  {
    _admin.deleteCursors(streamName, listenerGID, topicName, feedId);
  }

  /**
   * @param topicMetaMap - a cache of topicMetaMap, Key:topicFullName Value:marlinTopicMetaEntry
   */
  public boolean FilterResult(Document rec, String streamName, String listenerGID, String topic,
                           AssignInfo ai, Map<String, Marlinserver.MarlinTopicMetaEntry> topicMetaMap)
    throws IOException
  {
    // The caller's topicMetaMap object is passed itself, not a copy, so the same cache can be
    // reused across many records.
    return _admin.FilterResult(rec, streamName,  listenerGID,  topic, ai, topicMetaMap);
  }

  public List<AssignInfo> listAssigns(String streamName, String listenerGID, String topicName)
    throws IOException
  {
    return _admin.listAssigns(streamName, listenerGID, topicName);
  }

  public void close()
  {
    // Closes the implementation built in the constructor; the static createStreamForCopy does not
    // depend on it.
    _admin.close();
  }

}
