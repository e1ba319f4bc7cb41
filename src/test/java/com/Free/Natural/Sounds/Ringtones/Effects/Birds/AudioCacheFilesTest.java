/*
 * Tests how AudioCacheService saves, loads and merges cache files in the app's private file area.
 * It drives the service through Host with ACTION_SAVE_CACHE intents, selectCache, and the
 * AudioCacheLoader service. The cases cover EXTRA_ONLY_IF_CHANGED skipping a save when nothing has
 * changed, restoring a saved cache under a new Host, and merging another cache file in and then
 * deleting it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
  private final Host host = new Host();

  @After
  public void tearDown() {
    host.destroy();
  }

  /**
   * Builds a save request. Below, an empty name is sent after selectCache("selected.cache"), and
   * the result is then found under the selected name.
   */
  private Intent save(String filename) {
    return new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
  }

  @Test
  public void savesTheCacheOnlyIfChangedWhenAsked() throws Exception {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    // A change is made first, so the first save has something to write.
    service.setItemState("http://sounds/robin.mp3", CacheItem.State.DOWNLOADED);
    host.start(AudioCacheService.class, save("saved.cache"));

    assertEquals("saved.cache", host.await(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    // The file is deleted so the next step can tell from the disk whether a save happened.
    assertTrue(host.app.getFileStreamPath("saved.cache").delete());
    host.start(AudioCacheService.class, save("saved.cache").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
    // Queued work is allowed to run. Nothing has changed since the last save, so the
    // only-if-changed request must not recreate the file.
    host.run();
    assertFalse(host.app.getFileStreamPath("saved.cache").exists());

    // A change made while a save runs is still a change once it is saved
    host.start(AudioCacheService.class, save("saved.cache"));
    // Gives the save time to begin before the next change lands.
    Thread.sleep(5);
    service.setItemState("http://sounds/wren.mp3", CacheItem.State.DOWNLOADED);
    // A count of 2 waits for the save that was running during the change.
    host.await(AudioCacheService.ACTION_SAVED, 2);
    assertTrue(host.app.getFileStreamPath("saved.cache").delete());
    // The wren change arrived while that save was running, so it still counts. This
    // only-if-changed save therefore writes, giving a third ACTION_SAVED.
    host.start(AudioCacheService.class, save("saved.cache").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
    host.await(AudioCacheService.ACTION_SAVED, 3);
  }

  @Test
  public void selectingASavedCacheLoadsIt() throws Exception {
    AudioCacheService first = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    first.selectCache("selected.cache", false);
    // Size, state, path and dirty flag are all set, so each field can be checked after reloading.
    first.setItemStateAndSize("http://sounds/robin.mp3", 10, CacheItem.State.DOWNLOADED);
    first.cache.setItemPath("http://sounds/robin.mp3", "/robin.mp3");
    first.setItemDirty("http://sounds/robin.mp3", true);
    host.start(AudioCacheService.class, save(""));
    host.await(AudioCacheService.ACTION_SAVED);
    host.destroy();
    // As in a new process
    AudioCacheService.registerCache("selected.cache", null);

    Host next = new Host();
    AudioCacheService service = next.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    service.selectCache("selected.cache", false);
    assertEquals("selected.cache", next.await(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    assertTrue(service.isItemCached("http://sounds/robin.mp3"));
    assertEquals("/robin.mp3", service.getItemPath("http://sounds/robin.mp3"));
    assertEquals(10, service.getItem("http://sounds/robin.mp3").size);
    assertEquals(CacheItem.State.DOWNLOADED, service.getItem("http://sounds/robin.mp3").state);

    // Selecting a file that does not exist is reported as ACTION_ERROR.
    service.selectCache("missing.cache", false);
    next.await(AudioCacheService.ACTION_ERROR);
    next.destroy();
  }

  @Test
  public void aCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
    // other.cache is written to disk before the service starts, holding only wren.
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setItemState("http://sounds/wren.mp3", CacheItem.State.DOWNLOADED);
    other.save(host.app.getFileStreamPath("other.cache"));
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    service.setItemState("http://sounds/robin.mp3", CacheItem.State.READY);

    // AudioCacheLoader is started directly with EXTRA_MERGE_AND_DELETE set.
    host.start(AudioCacheLoader.class, new Intent(host.app, AudioCacheLoader.class)
      .putExtra(AudioCacheService.EXTRA_FILENAME, "other.cache").putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
    assertEquals("other.cache", host.await(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

    // Merging keeps the service's own robin item and adds wren's DOWNLOADED state.
    assertTrue(service.hasItem("http://sounds/robin.mp3"));
    assertEquals(CacheItem.State.DOWNLOADED, service.getItem("http://sounds/wren.mp3").state);
    // No cache stays registered under the merged file's name.
    assertNull(AudioCacheService.getCache("other.cache"));
    // The file may be deleted later than ACTION_LOADED. So this polls every 5 ms for up to 10
    // seconds, running Host work on each round.
    for (long end = System.currentTimeMillis() + 10000; host.app.getFileStreamPath("other.cache").exists() && System.currentTimeMillis() < end; Thread.sleep(5)) {
      host.run();
    }
    assertFalse(host.app.getFileStreamPath("other.cache").exists());
  }
}
