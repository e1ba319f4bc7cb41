/*
 * Tests AudioCacheService's own item bookkeeping through Host: binding, ACTION_DELETE, item
 * getters and setters with their status broadcasts, and what happens to a file whose item is
 * dropped once more items than the default cache size are added. cachedFile places a real file in
 * the cache directory and registers its path, so a test can see deletion, or its failure, on disk.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private final Host host = new Host();

  @After
  public void tearDown() {
    host.destroy();
  }

  /**
   * A file in the cache directory that the service holds as a cached item
   */
  private File cachedFile(AudioCacheService service, String key) throws Exception {
    File file = new File(service.getCacheDirectory(), key.substring(key.lastIndexOf('/') + 1));
    // The cache directory may not exist yet. createNewFile must succeed, so the file is known to
    // be new.
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    service.cache.setItemPath(key, file.getPath());
    service.setItemDirty(key, true);
    return file;
  }

  @Test
  public void startsAndBindsToItself() {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    // The binder returned is the ServiceBinder that wraps this very service.
    ServiceBinder<?> binder = (ServiceBinder<?>)service.onBind(new Intent(host.app, AudioCacheService.class));
    assertSame(service, binder.getService());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    File file = cachedFile(service, "http://sounds/robin.mp3");
    service.setItemState("http://sounds/robin.mp3", CacheItem.State.DOWNLOADED);

    host.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_DELETE)
      .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://sounds/robin.mp3"));
    Intent deleted = host.await(AudioCacheService.ACTION_DELETED);

    assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(file.exists());
    // Deleting does not remove the item. It resets the item to READY, clears its dirty flag and
    // stops counting it as cached.
    assertEquals(CacheItem.State.READY, service.getItem("http://sounds/robin.mp3").state);
    assertFalse(service.getItem("http://sounds/robin.mp3").dirty);
    assertFalse(service.isItemCached("http://sounds/robin.mp3"));
  }

  @Test
  public void itemsComeBackAsSetAndStateChangesAreBroadcast() throws Exception {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    service.setItemStateAndSize("http://sounds/wren.mp3", 1234, CacheItem.State.QUEUED);
    service.setItemState("http://sounds/wren.mp3", CacheItem.State.DOWNLOADING);

    assertTrue(service.hasItem("http://sounds/wren.mp3"));
    assertFalse(service.hasItem("http://sounds/lark.mp3"));
    assertEquals(1234, service.getItem("http://sounds/wren.mp3").size);
    assertEquals("wren.mp3", service.getItemName("http://sounds/wren.mp3"));
    assertFalse(service.isItemCached("http://sounds/wren.mp3"));
    // Pending work runs first, so both status broadcasts are in the log before they are counted.
    // There is one broadcast per state change, with the state name in EXTRA_STATUS and the key in
    // EXTRA_FILE.
    host.run();
    assertEquals(2, host.broadcasts.size());
    assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
    assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
    assertEquals("http://sounds/wren.mp3", host.broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
  }

  @Test
  public void anItemDroppedPastTheSizeHasItsFileDeleted() throws Exception {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    File file = cachedFile(service, "http://sounds/first.mp3");
    // Adding getDefaultCacheSize further items pushes out the first one, whose file was registered
    // by cachedFile. The sizes i are arbitrary.
    for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); ++i) {
      service.setItemSize("http://sounds/" + i + ".mp3", i);
    }

    Intent deleted = host.await(AudioCacheService.ACTION_DELETED);
    assertEquals("http://sounds/first.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    assertFalse(file.exists());
    assertFalse(service.hasItem("http://sounds/first.mp3"));
    // The dropped item is gone, while the first of the newer items is kept.
    assertTrue(service.hasItem("http://sounds/0.mp3"));
  }

  @Test
  public void anItemDroppedWhoseFileStaysIsAnError() throws Exception {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    // A directory that is not empty cannot be deleted
    File directory = cachedFile(service, "http://sounds/stuck");
    // The empty file is replaced by a directory holding a subdirectory. The registered path stays
    // the same, but File.delete now fails on it.
    directory.delete();
    new File(directory, "inside").mkdirs();
    for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); ++i) {
      service.setItemSize("http://sounds/" + i + ".mp3", i);
    }

    // The failed delete is reported with the item key and the formatted unable_to_delete_file
    // message.
    Intent error = host.await(AudioCacheService.ACTION_ERROR);
    assertEquals("http://sounds/stuck", error.getStringExtra(AudioCacheService.EXTRA_FILE));
    assertEquals(service.getString(R.string.unable_to_delete_file, directory.getPath()),
      error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
  }
}
