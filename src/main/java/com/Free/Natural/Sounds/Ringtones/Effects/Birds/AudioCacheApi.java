/*
 * Declares what a bound caller can do with the audio cache: start or delete downloads by source
 * URI, and read or set each item's path, name, size, state and dirty flag by key.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.app.PendingIntent;

/**
 * The audio cache calls that a bound caller can make
 */
public interface AudioCacheApi
{
  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadDefault(String fromUri);

  boolean deleteItem(String fromUri);

  String getCacheDirectory();

  void setItemDirty(String key, boolean dirty);

  void setItemSize(String key, int size);

  void setItemState(String key, CacheItem.State state);

  void setItemStateAndSize(String key, int size, CacheItem.State state);

  CacheItem getItem(String key);

  boolean hasItem(String key);

  boolean isItemCached(String key);

  String getItemPath(String key);

  String getItemName(String key);
}
