package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Cache items by key, holding at most a given number of items: the least recently used one is
 * dropped first and its file deleted. It is also what a cache file holds, written by save and read
 * by load.
 */
public class AudioCacheMap
{
  /**
   * Told about a file dropped from the map
   */
  public interface DeleteCallback
  {
    /**
     * Handle a dropped file
     * @param key the cache key
     * @param path is the full path on disk
     * @param isDeleted whether the file was deleted
     */
    void onDelete(String key, String path, boolean isDeleted);
  }

  /**
   * A map that holds nothing
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Told about state changes
   */
  StatusListener statusCallback;

  /**
   * Told about files dropped from the map
   */
  DeleteCallback deleteCallback;

  /**
   * Most items held
   */
  private final int size;

  /**
   * The items by key, least recently used first
   */
  private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true);

  public AudioCacheMap(int size, DeleteCallback deleteCallback) {
    this.size = size;
    this.deleteCallback = deleteCallback;
  }

  /**
   * Get an item, adding it if it is not there yet
   * @param key
   * @return the item
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      item.key = key;
      String name = Uri.parse(key).getLastPathSegment();
      item.name = (name != null) ? name : key;
      put(item);
    }
    return item;
  }

  /**
   * Add an item, dropping the least recently used ones past the size
   * @param item
   */
  private void put(CacheItem item) {
    items.put(item.key, item);
    Iterator<CacheItem> eldest = items.values().iterator();
    while (items.size() > size) {
      CacheItem dropped = eldest.next();
      eldest.remove();
      File file = new File(dropped.path);
      if ((dropped.path.length() > 0) && file.exists()) {
        boolean isDeleted = file.delete();
        if (deleteCallback != null) {
          deleteCallback.onDelete(dropped.key, dropped.path, isDeleted);
        }
      }
    }
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  /**
   * Check that an item holds a download in a file of its own
   * @param key
   * @return true if cached
   */
  public synchronized boolean isItemCached(String key) {
    CacheItem item = items.get(key);
    return (item != null) && item.dirty && (item.path.length() > 0);
  }

  /**
   * Get an item
   * @param key
   * @return the item, or an empty one if there is none
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized String getItemPath(String key) {
    return getItem(key).path;
  }

  public synchronized void setItemPath(String key, String path) {
    item(key).path = path;
  }

  public synchronized String getItemName(String key) {
    return getItem(key).name;
  }

  public synchronized void setItemDirty(String key, boolean dirty) {
    item(key).dirty = dirty;
  }

  public synchronized void setItemSize(String key, int size) {
    item(key).size = size;
  }

  /**
   * Set an item's state and tell the status callback
   * @param key
   * @param state
   */
  public void setItemState(String key, CacheItem.State state) {
    synchronized (this) {
      item(key).state = state;
    }
    StatusListener listener = statusCallback;
    if (listener != null) {
      listener.setItemState(key, state);
    }
  }

  public void setItemStateAndSize(String key, int size, CacheItem.State state) {
    setItemSize(key, size);
    setItemState(key, state);
  }

  /**
   * Get the directory that the downloads go to, in the app's temporary directory
   * @return the directory's path
   */
  public String getCacheDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
  }

  /**
   * Get a new path in the cache directory for a download of an item
   * @param key
   * @return a path where no file is yet
   */
  public synchronized String getTempPath(String key) {
    String name = item(key).name;
    return new File(getCacheDirectory(), UUID.randomUUID() + "_" + name).getAbsolutePath();
  }

  /**
   * Add the items of another map that this one does not have
   * @param other
   */
  public synchronized void mergeFrom(AudioCacheMap other) {
    synchronized (other) {
      for (CacheItem item : other.items.values()) {
        if (!items.containsKey(item.key)) {
          put(item);
        }
      }
    }
  }

  /**
   * Write the items to a file
   * @param file
   * @throws IOException
   */
  public synchronized void save(File file) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try {
      out.writeInt(items.size());
      for (CacheItem item : items.values()) {
        out.writeUTF(item.key);
        out.writeUTF(item.path);
        out.writeUTF(item.name);
        out.writeInt(item.size);
        out.writeUTF(item.state.name());
        out.writeBoolean(item.dirty);
      }
    }
    finally {
      out.close();
    }
  }

  /**
   * Read the items of a file written by save into this map
   * @param file
   * @throws IOException
   */
  public synchronized void load(File file) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      for (int count = in.readInt(); count > 0; --count) {
        CacheItem item = new CacheItem();
        item.key = in.readUTF();
        item.path = in.readUTF();
        item.name = in.readUTF();
        item.size = in.readInt();
        item.state = CacheItem.State.valueOf(in.readUTF());
        item.dirty = in.readBoolean();
        put(item);
      }
    }
    finally {
      in.close();
    }
  }
}
