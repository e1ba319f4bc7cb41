package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to, in the foreground, then broadcasts
 * SAVED or ERROR with the intent's extras
 */
public class AudioCacheUpdater extends IntentService
{
  private static final int NOTIFICATION_ID = 3;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so it must enter the foreground for each start
    startForeground(NOTIFICATION_ID, AudioCacheSaver.getForegroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
    String result = "SAVED";
    try {
      // The map in memory if there is one, else the one in the file
      File file = getFileStreamPath(filename);
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) {
        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        if (file.exists()) {
          map.load(file);
        }
      }
      map.setItemPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
      map.setItemDirty(key, true);
      map.setItemState(key, CacheItem.State.DOWNLOADED);
      map.save(file);
    }
    catch (IOException ex) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
      "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.broadcast." + result
    ).putExtras(intent));
  }
}
