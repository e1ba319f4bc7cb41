/*
 * Tests the playlist service by starting it with action intents through Host and waiting for the
 * local broadcast it answers with, read back by action name and extra keys. Each request first
 * clears the recorded broadcasts, so await finds only replies to that request. setUp saves a
 * one-track playlist file and clears the current playlist. Tests then check the static current
 * playlist, which must be the same object that AudioService.playlist holds. Later requests act on
 * the playlist left by earlier ones, so load must run before expand or save.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extra keys are this prefix plus a name, such as EXTRA + "STATUS".
   */
  private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.";
  /**
   * JUnit builds a new instance for each test, so each test gets its own Host, whose constructor
   * registers the receiver.
   */
  private final Host host = new Host();

  @Before
  public void setUp() throws Exception {
    // Repeat mode 2 and id "birds" are checked later to survive expanding and saving.
    Playlist.Loader birds = new Playlist.Loader();
    birds.id = "birds";
    birds.title = "Birds";
    birds.repeatMode = 2;
    birds.tracks.add(new Playlist.Track("robin.mp3", "Robin", "A robin", "audio"));
    birds.save(host.app, "birds.playlist");
    // Without this, a playlist from an earlier test could stay current, and
    // expandingNothingIsAnError needs none.
    PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void tearDown() {
    // Stops every service Host started and unregisters its receiver.
    host.destroy();
  }

  /**
   * send("SAVE") gives PLAYLIST + "action.SAVE"; callers add the extras.
   */
  private Intent send(String action) {
    return new Intent(Host.PLAYLIST + "action." + action);
  }

  /**
   * If no such broadcast arrives within ten seconds, await throws an AssertionError listing what
   * did arrive.
   */
  private Intent handle(Intent intent, String broadcast) throws Exception {
    host.broadcasts.clear();
    host.start(PlaylistManager.class, intent);
    return host.await(Host.PLAYLIST + "broadcast." + broadcast);
  }

  private Intent load(String filename) throws Exception {
    return handle(PlaylistManager.createLoadIntent(host.app, filename), "PLAYLIST_LOADED");
  }

  /**
   * Gives the four resource arrays of the app's tracks; callers add a filename or the save flag
   * when needed.
   */
  private Intent expand() {
    return send("EXPAND")
      .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
      .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  @Test
  public void loadsASavedPlaylist() throws Exception {
    Intent loaded = load("birds.playlist");
    assertEquals("birds", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist playlist = PlaylistManager.getCurrentPlaylist();
    assertSame(playlist, AudioService.playlist);
    assertEquals("Birds", playlist.title);
    assertEquals("robin.mp3", playlist.tracks.get(0).media);
  }

  @Test
  public void aPlaylistThatIsNotLoadedSaysWhy() throws Exception {
    Intent missing = handle(PlaylistManager.createLoadIntent(host.app, "missing.playlist"), "PLAYLIST_NOT_LOADED");
    assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

    // Waits so the file saved in setUp is older than the 1 ms maximum age below, which makes the
    // answer STALE rather than a load.
    Thread.sleep(5);
    Intent stale = handle(send("LOAD").putExtra(EXTRA + "FILENAME", "birds.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
    assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

    // An empty filename is answered on broadcast.ERROR, not PLAYLIST_NOT_LOADED.
    assertEquals("ERROR_LOADING", handle(send("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandsTheCurrentPlaylistWithTheAppsTracksAndSavesIt() throws Exception {
    load("birds.playlist");
    Intent expanded = handle(expand().putExtra(EXTRA + "FILENAME", "expanded.playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED");
    assertEquals("birds", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist playlist = PlaylistManager.getCurrentPlaylist();
    // Three tracks, with birds_morning.mp3 first, while the id and repeat mode stay those of the
    // loaded playlist.
    assertEquals(3, playlist.tracks.size());
    assertSame(playlist, AudioService.playlist);
    assertEquals("birds_morning.mp3", playlist.tracks.get(0).media);
    assertEquals("Sea waves", playlist.tracks.get(2).title);
    assertEquals(2, playlist.repeatMode);
    // Not cleared after the expand reply, so the save broadcast may already be recorded; await
    // returns the first one.
    assertEquals("expanded.playlist", host.await(Host.PLAYLIST + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void expandingNothingIsAnError() throws Exception {
    // No playlist is current after setUp, so expanding fails with ERROR_EXPANDING.
    assertEquals("ERROR_EXPANDING", handle(expand(), "ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void aSavedPlaylistLoadsTheSame() throws Exception {
    load("birds.playlist");
    handle(expand(), "PLAYLIST_EXPANDED");
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    assertEquals("copy.playlist", handle(send("SAVE").putExtra(EXTRA + "FILENAME", "copy.playlist"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

    load("copy.playlist");
    Playlist copy = PlaylistManager.getCurrentPlaylist();
    assertEquals(expanded.id, copy.id);
    assertEquals(expanded.repeatMode, copy.repeatMode);
    assertEquals(expanded.tracks.size(), copy.tracks.size());
    // Track 1 comes from the expansion, so its description and type must survive a save and a
    // load.
    assertEquals(expanded.tracks.get(1).description, copy.tracks.get(1).description);
    assertEquals(expanded.tracks.get(1).type, copy.tracks.get(1).type);

    // SAVE without a FILENAME extra fails with ERROR_SAVING.
    assertEquals("ERROR_SAVING", handle(send("SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void workAfterCancelIsCancelled() throws Exception {
    load("birds.playlist");
    // Clearing here means the ERROR count below starts at zero.
    host.broadcasts.clear();
    host.start(PlaylistManager.class, send("CANCEL"));
    host.start(PlaylistManager.class, expand());
    host.start(PlaylistManager.class, send("LOAD").putExtra(EXTRA + "FILENAME", "birds.playlist"));

    // The second ERROR is the load's, so the expand's is the first, in the order they were
    // started.
    assertEquals("CANCELLED_LOADING", host.await(Host.PLAYLIST + "broadcast.ERROR", 2).getStringExtra(EXTRA + "STATUS"));
    assertEquals("CANCELLED_EXPANDING", host.await(Host.PLAYLIST + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void theStoredStatusAnswers() throws Exception {
    load("birds.playlist");
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));

    // As a manager that is still at work stores it
    host.app.getSharedPreferences("com.Free.Natural.Sounds.Ringtones.Effects.Birds.Audioplayer_1599075435_8c95d45070.PlaylistManager",
      Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
    // The queries answer from the stored string alone: LOADING counts as loading or expanding, but
    // not as expanding and not as saving or expanding.
    assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
    assertFalse(PlaylistManager.isExpanding(host.app));
    assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
  }
}
