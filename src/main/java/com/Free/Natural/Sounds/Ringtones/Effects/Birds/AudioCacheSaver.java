package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename to the app's file of that name, in the
 * foreground, then broadcasts SAVED or ERROR with the filename
 */
public class AudioCacheSaver extends IntentService
{
  private static final int NOTIFICATION_ID = 2;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Get the notification that the cache file services show while in the foreground
   * @param context
   * @return the notification
   */
  static Notification getForegroundNotification(Context context) {
    // On the channel that AudioCacheService creates
    return new NotificationCompat.Builder(context, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so it must enter the foreground for each start
    startForeground(NOTIFICATION_ID, getForegroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCache(filename);
    String result = "ERROR";
    if (map != null) {
      try {
        map.save(getFileStreamPath(filename));
        result = "SAVED";
      }
      catch (IOException ex) {
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
      "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheSaver.broadcast." + result
    ).putExtras(intent));
  }
}
