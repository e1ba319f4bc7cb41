package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

/**
 * One cached audio item: its key, which is the URL it is downloaded from, and where and how it
 * lies in the cache
 */
public class CacheItem
{
  /**
   * The states an item goes through
   */
  public enum State {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  /**
   * The key, which is the URL
   */
  public String key = "";

  /**
   * Full path of the file on disk
   */
  public String path = "";

  /**
   * Name shown for the item
   */
  public String name = "";

  /**
   * Size in bytes
   */
  public int size;

  /**
   * Current state
   */
  public State state = State.READY;

  /**
   * Whether the file on disk holds a download
   */
  public boolean dirty;

  /**
   * Get an item that stands for no item
   * @return an empty item
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
