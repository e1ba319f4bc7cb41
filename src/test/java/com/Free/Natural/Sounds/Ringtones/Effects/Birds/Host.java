package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the tests and StartApp: starts each service that is asked for, one
 * instance a class, and records the local broadcasts the services send.
 */
class Host {
  static final String PLAYLIST = PlaylistManager.getActionPrefix();

  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<Intent>();
  private final Map<Class<?>,ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  Host() {
    // As Android does for an app's process
    System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_DOWNLOADED,
        AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_STATUS_CHANGE,
        AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_CANCELLED,
        AudioCacheService.ACTION_ERROR, PLAYLIST + "broadcast.PLAYLIST_LOADED", PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED",
        PLAYLIST + "broadcast.PLAYLIST_EXPANDED", PLAYLIST + "broadcast.PLAYLIST_SAVED", PLAYLIST + "broadcast.ERROR"}) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /**
   * Start a service with an intent, creating it the first time
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T start(Class<T> serviceClass, Intent intent) {
    ServiceController<? extends Service> controller = services.get(serviceClass);
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass, intent).create();
      services.put(serviceClass, controller);
    }
    controller.withIntent(intent).startCommand(0, ++startId);
    return (T)controller.get();
  }

  <T extends Service> T start(Class<T> serviceClass, String action) {
    return start(serviceClass, new Intent(action, null, app, serviceClass));
  }

  /**
   * Start the services that were asked for, and deliver what is posted to the main thread
   */
  void run() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
      start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Run until a broadcast of the action arrives, for at most ten seconds
   * @return the first such broadcast
   */
  Intent await(String action) throws Exception {
    return await(action, 1);
  }

  /**
   * Run until the given number of broadcasts of the action have arrived, for at most ten seconds
   * @return the last of them
   */
  Intent await(String action, int count) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      run();
      int found = 0;
      for (Intent intent : broadcasts) {
        if (action.equals(intent.getAction()) && (++found == count)) {
          return intent;
        }
      }
    }
    throw new AssertionError("No broadcast " + action + " among " + broadcasts);
  }

  /**
   * Stop the services and the recording
   */
  void destroy() {
    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }
    services.clear();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }
}
