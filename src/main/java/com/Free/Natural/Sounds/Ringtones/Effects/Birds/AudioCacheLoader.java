package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file of a given name into a cache map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and the merge flag it was given
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    File file = getFileStreamPath(filename);
    String result = "FILE_NOT_FOUND";
    if (file.exists()) {
      try {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.load(file);
        AudioCacheService.registerCache(filename, map);
        result = "LOADED";
      }
      catch (IOException ex) {
        result = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
      "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast." + result
    ).putExtras(intent));
  }
}
