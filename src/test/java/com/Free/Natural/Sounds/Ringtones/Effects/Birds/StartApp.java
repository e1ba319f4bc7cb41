package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: AudioCacheService and the playlist manager are
 * started with intents, the services they ask for are started in turn, and the local broadcasts
 * they send are printed. Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Host host = new Host();
    host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    host.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_SAVE_CACHE)
      .putExtra(AudioCacheService.EXTRA_FILENAME, "audio.cache"));
    host.await(AudioCacheService.ACTION_SAVED);
    host.start(PlaylistManager.class,
      PlaylistManager.createLoadIntent(host.app, "birds.playlist"));
    host.await(Host.PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED");
    for (Intent intent : host.broadcasts) {
      System.out.println(intent.getAction());
      for (String key : intent.getExtras().keySet()) {
        System.out.println("  " + key + " = " + intent.getExtras().get(key));
      }
    }
    host.destroy();
  }
}
