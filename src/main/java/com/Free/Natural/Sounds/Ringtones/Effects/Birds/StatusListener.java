package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

/**
 * Told when a cache item's state changes
 */
public interface StatusListener
{
  /**
   * Handle a state change
   * @param key the item key
   * @param state the new state
   */
  void setItemState(String key, CacheItem.State state);
}
