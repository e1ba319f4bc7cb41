/*
 * Tests AudioCacheService downloads end to end against a local HTTP server that is started before
 * each test and stopped after it. Each test drives the service through Host and reads the
 * broadcasts that Host records. Downloads are requested either by ACTION_DOWNLOAD intents or by
 * downloadDefault. The tests check the order of broadcasts, the file written into the cache
 * directory, the item state, and which cache file records the result. Other cases cover an HTML
 * reply, an HTTP 404, and having no network at all.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
  /**
   * JUnit builds a new test instance for each test, so every test gets its own Host, which
   * tearDown destroys.
   */
  private final Host host = new Host();
  private HttpServer server;
  private String base;

  /**
   * Serves a path's own name as its body: as audio/mpeg, or as text/html under /page; nothing
   * under /missing
   */
  @Before
  public void startServer() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 asks the system for any free port, so runs do not clash. The real port is read back
    // from server.getAddress() once the server has started. A backlog of 0 takes the system
    // default.
    server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    server.createContext("/", exchange -> {
      if (exchange.getRequestURI().getPath().startsWith("/missing")) {
        // A length of -1 sends the 404 with no body at all.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      // The body is the request path itself. For example, "/robin.mp3" yields those 10 bytes, so a
      // test can compare the downloaded file with the name it asked for.
      byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
      // "/page.mp3" starts with "/page", so it is served as text/html, which the error test
      // expects the service to reject.
      exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    // The service side goes first. stop(0) then closes the server without waiting for open
    // exchanges.
    host.destroy();
    server.stop(0);
  }

  private Intent download(String url) {
    return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
  }

  /**
   * Collects, in broadcast order, the actions sent for url. ACTION_STATUS_CHANGE broadcasts are
   * skipped, so only the download's own steps remain to compare.
   */
  private List<String> actions(String url) {
    List<String> actions = new ArrayList<String>();
    for (Intent intent : host.broadcasts) {
      if (!AudioCacheService.ACTION_STATUS_CHANGE.equals(intent.getAction()) && url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
        actions.add(intent.getAction());
      }
    }
    return actions;
  }

  @Test
  public void downloadsIntoTheCacheDirectory() throws Exception {
    // FLAG_IMMUTABLE is set because recent Android versions refuse a PendingIntent with no
    // mutability flag. Only the first download carries this autoplay intent.
    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    AudioCacheService service = host.start(AudioCacheService.class, download(base + "/robin.mp3")
      .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
    host.start(AudioCacheService.class, download(base + "/wren.mp3"));
    // While a download is pending, the service runs in the foreground under the
    // audio_download_notification id.
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

    // A count of 2, one for each download started above.
    host.await(AudioCacheService.ACTION_DOWNLOADED, 2);
    for (String name : new String[] {"/robin.mp3", "/wren.mp3"}) {
      List<String> expected = new ArrayList<String>();
      expected.add(AudioCacheService.ACTION_DOWNLOADING);
      expected.add(AudioCacheService.ACTION_DOWNLOADED);
      // Each URL must see exactly DOWNLOADING and then DOWNLOADED, with nothing in between or
      // after.
      assertEquals(expected, actions(base + name));
      File file = new File(service.getItemPath(base + name));
      assertEquals(service.getCacheDirectory(), file.getParent());
      assertArrayEquals(name.getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
      assertEquals(CacheItem.State.DOWNLOADED, service.getItem(base + name).state);
      assertTrue(service.isItemCached(base + name));
    }
    // The app context saw exactly one broadcast, the autoplay intent. So wren, which asked for no
    // autoplay, fired none.
    assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());

    // The log is cleared so the await below can only match the new request.
    host.broadcasts.clear();
    // A URL that is already downloaded still returns true. Its existing path comes back in
    // ACTION_ALREADY_IN_CACHE, and foreground ends.
    assertTrue(service.downloadDefault(base + "/robin.mp3"));
    assertEquals(service.getItemPath(base + "/robin.mp3"),
      host.await(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aPageOrAnHttpErrorIsAnError() throws Exception {
    AudioCacheService service = host.start(AudioCacheService.class, download(base + "/page.mp3"));
    host.start(AudioCacheService.class, download(base + "/missing.mp3"));

    // The first ACTION_ERROR is expected from the page request and the second from the 404, so
    // errors must arrive in the order the requests were made.
    assertTrue(host.await(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
    assertTrue(host.await(AudioCacheService.ACTION_ERROR, 2).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
    for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
      assertEquals(CacheItem.State.ERROR, service.getItem(base + name).state);
      // A failed download leaves no file behind and is not counted as cached.
      assertFalse(new File(service.getItemPath(base + name)).exists());
      assertFalse(service.isItemCached(base + name));
    }
  }

  @Test
  public void nothingIsQueuedWithoutANetwork() {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    ConnectivityManager manager = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The network is removed only after the service has started, so startup itself runs normally.
    shadowOf(manager).setActiveNetworkInfo(null);

    // With no network, downloadDefault returns false, records no item and shows no foreground
    // notification.
    assertFalse(service.downloadDefault(base + "/robin.mp3"));
    assertFalse(service.hasItem(base + "/robin.mp3"));
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
    AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);
    service.selectCache("birds.cache", false);
    assertTrue(service.downloadDefault(base + "/lark.mp3"));
    // The current cache file changes while the download waits
    service.selectCache("other.cache", false);

    // The download finishes after the switch to other.cache, yet it must be recorded in
    // birds.cache, the file that was current when it was requested.
    Intent downloaded = host.await(AudioCacheService.ACTION_DOWNLOADED);
    assertEquals(base + "/lark.mp3", downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    // A separate map reads birds.cache straight from disk, independent of the service's state.
    AudioCacheMap saved = new AudioCacheMap(10, null);
    saved.load(host.app.getFileStreamPath("birds.cache"));
    assertTrue(saved.isItemCached(base + "/lark.mp3"));
    assertEquals(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH), saved.getItemPath(base + "/lark.mp3"));
    assertEquals(CacheItem.State.DOWNLOADED, saved.getItem(base + "/lark.mp3").state);
    // The service now holds other.cache, which never received the item.
    assertFalse(service.hasItem(base + "/lark.mp3"));
  }
}
