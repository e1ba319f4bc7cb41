package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
  /**
   * Default cache size
   */
  static final int DEFAULT_CACHE_SIZE = 1024;

  /**
   * Broadcast when a cache item is already in the cache
   */
  static final String ACTION_ALREADY_IN_CACHE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.ALREADY_IN_CACHE";
  /**
   * Broadcast when a cache item has finished downloading
   */
  static final String ACTION_DOWNLOADED="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.DOWNLOADED";
  /**
   * Broadcast when a cache item has been deleted on disk
   */
  static final String ACTION_DELETED="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.DELETED";
  /**
   * Broadcast when a cache item has started downloading
   */
  static final String ACTION_DOWNLOADING="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.DOWNLOADING";
  /**
   * Broadcast when a cache item's state has changed
   */
  static final String ACTION_STATUS_CHANGE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.STATUS_CHANGE";
  /**
   * Broadcast when the cache has finished saving
   */
  static final String ACTION_SAVED="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.SAVED";
  /**
   * Broadcast when the cache has finished loading
   */
  static final String ACTION_LOADED="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.LOADED";
  /**
   * Broadcast when cancelled
   */
  static final String ACTION_CANCELLED="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.CANCELLED";
  /**
   * Broadcast when an error happens
   */
  static final String ACTION_ERROR="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.broadcast.ERROR";
  /**
   * Broadcast extra containing the state
   */
  static final String EXTRA_STATUS="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.STATUS";
  /**
   * Broadcast extra containing the item key or error file
   */
  static final String EXTRA_FILE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.FILE";
  /**
   * Broadcast/Intent extra containing the filename
   */
  static final String EXTRA_FILENAME="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.FILENAME";
  /**
   * Broadcast/Intent extra containing key/url
   */
  static final String EXTRA_FROM_URI="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.FROM_URI";
  /**
   * Broadcast/Intent extra containing a path
   */
  static final String EXTRA_TO_PATH="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.TO_PATH";
  /**
   * Broadcast/Intent extra containing the error message
   */
  static final String EXTRA_ERROR_MESSAGE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.ERROR_MESSAGE";
  /**
   * Broadcast/Intent extra containing the number of bytes downloaded
   */
  static final String EXTRA_PROGRESS_BYTES="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.PROGRESS_BYTES";
  /**
   * Broadcast/Intent extra containing the total bytes to download
   */
  static final String EXTRA_TOTAL_BYTES="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.TOTAL_BYTES";
  /**
   * Intent extra containing the Accept header for a download
   */
  static final String EXTRA_ACCEPT_HEADER="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.ACCEPT_HEADER";
  /**
   * Intent extra telling whether to autoplay a download
   */
  static final String EXTRA_AUTOPLAY="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.AUTOPLAY";
  /**
   * Intent extra containing the pending intent to send for autoplay
   */
  static final String EXTRA_AUTOPLAY_INTENT="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.AUTOPLAY_INTENT";
  /**
   * Intent extra containing the filename of the audio cache a download belongs to
   */
  static final String EXTRA_AUDIO_CACHE_FILENAME="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.AUDIO_CACHE_FILENAME";
  /**
   * Intent extra containing the time a download was requested
   */
  static final String EXTRA_TIMESTAMP="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.TIMESTAMP";
  /**
   * Intent extra telling whether to overwrite an existing file
   */
  static final String EXTRA_OVERWRITE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.OVERWRITE";
  /**
   * Intent extra containing mime types a download may not have
   */
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.UNACCEPTABLE_MIME_TYPES";
  /**
   * Intent extra containing an item key
   */
  static final String EXTRA_KEY="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.KEY";
  /**
   * Intent extra containing an item path
   */
  static final String EXTRA_PATH="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.PATH";
  /**
   * Intent extra telling whether a loaded cache is to be merged and its file deleted
   */
  static final String EXTRA_MERGE_AND_DELETE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.MERGE_AND_DELETE";
  /**
   * Intent action to download an item
   */
  static final String ACTION_DOWNLOAD="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.action.DOWNLOAD";
  /**
   * Intent action to start the service without doing anything else
   */
  static final String ACTION_START="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.action.START";
  /**
   * Intent action to set an item (ignored)
   */
  static final String ACTION_SET_ITEM="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.action.SET_ITEM";
  /**
   * Intent action to delete an item
   */
  static final String ACTION_DELETE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.action.DELETE";
  /**
   * Intent action to save the cache to disk
   */
  static final String ACTION_SAVE_CACHE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.action.SAVE_CACHE";
  /**
   * Intent boolean extra to see if cache should only be saved if there is actually something
   * to save. Default is false.
   */
  static final String EXTRA_ONLY_IF_CHANGED="com.Free.Natural.Sounds.Ringtones.Effects.Birds.extra.ONLY_IF_CHANGED";

  /**
   * Intent action to load the cache from disk
   */
  static final String ACTION_LOAD_CACHE="com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCache.action.LOAD_CACHE";

  /**
   * Keep track of the time, in milliseconds, that the cache was last changed
   */
  private long lastUpdateTime;

  /**
   * Track the time, in milliseconds, that the cache was last saved so that we can avoid saving if
   * there is nothing new to save
   */
  private long lastSaveTime;

  /**
   * The time, in milliseconds, that the running save started
   */
  private long savingTime;

  /**
   * Number of downloads keeping the service in the foreground
   */
  private int activeDownloads;

  /**
   * Keep track of the URLs we are waiting to download
   */
  private Set<String> pendingUrls;

  /**
   * Cache maps kept in memory, by filename
   */
  private static Map<String,AudioCacheMap> cacheMaps;

  /**
   * Registers a cache map by filename, or removes it if the map is null
   * @param filename
   * @param map
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if ((filename == null) || (filename.length() <= 0)) {
      return;
    }
    if (cacheMaps == null) {
      // Static and shared by all service instances. ConcurrentHashMap rejects null keys and
      // values, which the checks here avoid.
      cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
    }
    if (cacheMaps == null) {
      return;
    }
    if (map != null) {
      // Replaces any map already registered under the same filename.
      cacheMaps.put(filename, map);
    }
    else {
      cacheMaps.remove(filename);
    }
  }

  /**
   * Get an audio cache map that is already in memory
   * @param filename
   * @return the audio cache map that matches the file
   */
  public static AudioCacheMap getCache(String filename) {
    // Gives null both for an empty filename and when nothing is registered.
    if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null)) {
      return null;
    }
    return cacheMaps.get(filename);
  }

  /**
   * Get the default cache size
   * @return the default cache size
   */
  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * Set a file as not found
   * @param filename
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename == null) || (filename.length() <= 0)) {
      return;
    }
    // Stored in the private preferences file "AudioCacheService" under "notfound_" plus the
    // filename, e.g. "notfound_a.cache". apply writes asynchronously.
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
      }
    }
  }

  /**
   * Track the file for the current audio cache map
   */
  String currentFilename = "";

  /**
   * Track the file that is being saved (if one)
   */
  private String savingFilename;

  /**
   * Track the file that should be loaded once the current save finishes (if one)
   */
  private String pendingFilename = "";

  /**
   * Track the file that is being loaded (if one)
   */
  private String loadingFilename;

  /**
   * Overall cache map
   */
  AudioCacheMap cache;

  /**
   * Callback to handle deleted files from the cache map
   */
  private AudioCacheMap.DeleteCallback deleteCallback = this::deleteCallback;

  /**
   * Listener told about state changes
   */
  private StatusListener statusListener;

  /**
   * Download status listener
   */
  private StatusListener statusCallback = this::statusCallback;

  /**
   * Notification manager for download progress
   */
  private NotificationManager notificationManager;

  /**
   * Cached notification builder for active downloads
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Put the service in the foreground for a download
   * @param notification
   */
  private void startForegroundNotification(Notification notification) {
    // Each call counts one download, and the receivers count them down. The same notification id
    // is used each time, so repeated calls only update one notification.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Handle service binding
   * @param intent
   * @return a binder
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Create the notification channel, the cache and the receivers
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before the receivers are registered and before any callback broadcasts.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(
      this);
    // ConnectivityChecker asks Android through the application context
    ConnectivityChecker.context = getApplicationContext();

    notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
    // Channels exist only from Android O. The id "audio_cache" must match the one used in
    // getNotificationBuilder. Low importance means the notification makes no sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel serviceChannel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      serviceChannel.setShowBadge(false);
      serviceChannel.enableLights(false);
      serviceChannel.enableVibration(false);
      notificationManager.createNotificationChannel(serviceChannel);
    }

    // Replace a missing or empty cache with a new one
    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    }
    // The status callback is attached here and not in the constructor because it broadcasts
    // through localBroadcastManager, which only exists once onCreate has run.
    cache.statusCallback = statusCallback;

    if (downloaderReceiver == null) {
      IntentFilter downloaderIntentFilter = new IntentFilter(
        "com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.DOWNLOADED"
      );
      downloaderIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.ERROR");
      // Senders that add CATEGORY_DEFAULT still match this filter; intents with no category match
      // anyway.
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter saverIntentFilter = new IntentFilter(
        "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheSaver.broadcast.SAVED"
      );
      saverIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheSaver.broadcast.CANCELLED");
      saverIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheSaver.broadcast.ERROR");
      saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
        // Empty means no save is running; startSaver and the saver receiver compare filenames
        // against this field.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter loaderIntentFilter = new IntentFilter(
        "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.LOADED"
      );
      loaderIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
        // Empty means no load is running.
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter updaterIntentFilter = new IntentFilter(
        "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.broadcast.SAVED"
      );
      updaterIntentFilter.addAction(
        "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.broadcast.CANCELLED"
      );
      updaterIntentFilter.addAction(
        "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.broadcast.ERROR"
      );
      updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
      }
    }
  }

  /**
   * Unregister the receivers and save the cache if it changed
   */
  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so results arriving after this, including the final save
    // below, are not handled by this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run while cache is still set. startSaver registers the map in the static cacheMaps, so
    // the saver can still find it after cache is cleared.
    saveIfChanged();
    if (cache != null) {
      // The map may outlive the service in the static cacheMaps, so its callbacks are detached
      // from the destroyed service.
      cache.statusCallback = null;
      cache.deleteCallback = null;
    }
    cache = null;
    super.onDestroy();
  }

  /**
   * Handle the save, load, download and delete actions
   * @param intent
   * @param flags
   * @param startId
   * @return START_NOT_STICKY
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent must carry an action. Unknown actions do nothing.
    String action = intent.getAction();
    String fromUri;
    String filename;
    if (action.equals(ACTION_START)) {
      // Nothing to do
    }
    else if (action.equals(ACTION_SAVE_CACHE)) {
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename falls back to the current file; if both are empty, startSaver ignores
      // the request.
      if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
        filename = currentFilename;
      }
      // Without ONLY_IF_CHANGED the cache is saved even when nothing changed.
      if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangesSinceSave()) {
        saveCache(filename);
      }
    }
    else if (action.equals(ACTION_LOAD_CACHE)) {
      filename = intent.getStringExtra(EXTRA_FILENAME);
      if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
        filename = currentFilename;
      }
      startLoader(filename);
    }
    else if (action.equals(ACTION_SET_ITEM)) {
      // Ignored
    }
    else if (action.equals(ACTION_DOWNLOAD)) {
      fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(
        EXTRA_OVERWRITE,
        false
      );
      boolean autoplay = intent.getBooleanExtra(
        EXTRA_AUTOPLAY,
        false
      );
      PendingIntent autoplayIntent = intent.getParcelableExtra(
        EXTRA_AUTOPLAY_INTENT
      );
      download(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals(ACTION_DELETE)) {
      fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteItem(fromUri);
    }

    // The system does not restart the service after killing it, so it never receives a null
    // intent.
    return Service.START_NOT_STICKY;
  }

  /**
   * Handle service unbinding
   * @param intent
   * @return always true
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes later binds call onRebind.
    return true;
  }

  /**
   * Handle low memory
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Handle the user removing the task
   * @param intent
   */
  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * Get the notification builder for downloads
   * @return notification builder
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // Built once and reused, so progress updates change the same notification. setOnlyAlertOnce
      // keeps the updates from alerting again.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Remember a download as pending
   * @param fromUri
   */
  private void addActiveDownload(String fromUri) {
    if (pendingUrls == null) {
      // A set, so a URL is recorded once however often it is added.
      pendingUrls = new ArraySet<String>();
    }
    pendingUrls.add(fromUri);
  }

  /**
   * Check whether a download is pending
   * @param fromUri
   * @return true if the download is pending
   */
  final boolean isDownloadPending(String fromUri) {
    return (pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri);
  }

  /**
   * Download an item
   * @param fromUri
   * @param overwrite
   * @param autoplay
   * @param autoplayIntent if passed, will be sent once downloaded
   * @return true if the item was put in the download queue or is already in the cache
   */
  public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Ignore it if it is already being downloaded
    if (isDownloadPending(fromUri)) {
      // Returns true without adding a second foreground count for the same URL.
      return true;
    }

    if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
      return false;
    }
    // Being cached is not enough; the file must still exist on disk, otherwise the item is
    // downloaded again.
    if (!overwrite && cache.isItemCached(fromUri)) {
      // The item is already in the cache and we don't want to overwrite it, so announce that and
      // we're done
      String path = cache.getItemPath(fromUri);
      File file = new File(path);
      if (file.exists()) {
        cache.setItemState(fromUri, CacheItem.State.READY);
        broadcastAlreadyInCache(fromUri, path);
        return true;
      }
    }
    // Returns with the item state unchanged, and no download is recorded as pending.
    if (!ConnectivityChecker.isConnected()) {
      // There is no connection, don't worry about it right now ...
      return false;
    }
    // The foreground starts only for a download that is queued, so each one adds one to
    // activeDownloads and its receiver takes it off.
    startForegroundNotification(getNotificationBuilder().setContentText("").build());

    // QUEUED is set before the downloader starts; the status callback broadcasts the change.
    cache.setItemState(fromUri, CacheItem.State.QUEUED);

    // Make sure the cache directory exists before downloading
    File cacheDirectory = new File(cache.getCacheDirectory());
    // mkdirs returns false when the directory already exists; the result is ignored.
    cacheDirectory.mkdirs();

    // Set the path in the cache before starting the download
    String tempPath = cache.getTempPath(fromUri);
    // While the download runs, the item points at the temp path, and the downloader is told to
    // write there.
    cache.setItemPath(fromUri, tempPath);

    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    // The cache filename tags the download. The receiver uses it to tell results for the current
    // map from results that the updater must record in another cache file.
    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }

    // Never overwrite
    intent.putExtra(EXTRA_OVERWRITE, false);

    // Refuse HTML pages
    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
    startService(intent);

    // Recorded after startService. The DOWNLOADING broadcast adds the key again, which the set
    // ignores.
    addActiveDownload(fromUri);

    return true;
  }

  /**
   * Download an item
   * @param fromUri
   * @return true if the item was put in the download queue or is already in the cache
   */
  public boolean downloadDefault(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Delete a file and reset its state to ready
   * @param fromUri the cache key
   */
  public boolean deleteItem(String fromUri) {
    if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
      return false;
    }
    if (!ConnectivityChecker.isConnected()) {
      return false;
    }
    // Returns true for a cached item even when the path is empty or the delete is still running.
    // The outcome is reported by broadcast.
    if (cache.isItemCached(fromUri)) {
      final String path = cache.getItemPath(fromUri);

      // Make sure it exists before doing anything with it
      if ((path != null) && (path.length() > 0)) {
        File file = new File(path);
        if (file.exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            /**
             * Handle result
             * @param result
             */
            @Override
            public void onResult(boolean result) {
              if (result) {
                // After deletion the item is no longer dirty and is READY again.
                cache.setItemDirty(fromUri, false);
                cache.setItemState(fromUri, CacheItem.State.READY);
                broadcastDeleted(fromUri, path);
              }
              else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        }
        else {
          // If the file is already gone, the same state reset happens but no DELETED broadcast is
          // sent.
          cache.setItemDirty(fromUri, false);
          cache.setItemState(fromUri, CacheItem.State.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Get the cache directory
   * @return the cache directory
   */
  public String getCacheDirectory() {
    if (cache != null) {
      return cache.getCacheDirectory();
    }
    return "";
  }

  /**
   * Set an item's dirty flag
   * @param key
   * @param dirty
   */
  public void setItemDirty(String key, boolean dirty) {
    if (cache != null) {
      cache.setItemDirty(key, dirty);
    }
  }

  /**
   * Set an item's size
   * @param key
   * @param size
   */
  public void setItemSize(String key, int size) {
    if (cache != null) {
      cache.setItemSize(key, size);
    }
  }

  /**
   * Set an item's state
   * @param key
   * @param state
   */
  public void setItemState(String key, CacheItem.State state) {
    if (cache != null) {
      cache.setItemState(key, state);
    }
  }

  /**
   * Set an item's size and state
   * @param key
   * @param size
   * @param state
   */
  public void setItemStateAndSize(String key, int size, CacheItem.State state) {
    if (cache != null) {
      cache.setItemStateAndSize(key, size, state);
    }
  }

  /**
   * Get an item
   * @param key
   * @return an item
   */
  public CacheItem getItem(String key) {
    if (cache != null) {
      return cache.getItem(key);
    }
    // Returns an empty item, never null, when there is no cache.
    return CacheItem.empty();
  }

  /**
   * Check whether the cache has an item
   * @param key
   * @return true if the item is in the cache
   */
  public boolean hasItem(String key) {
    if (cache != null) {
      return cache.hasItem(key);
    }
    return false;
  }

  /**
   * Verify that an item is cached properly
   * @return true if cached properly
   */
  public boolean isItemCached(String key) {
    if (cache != null) {
      return cache.isItemCached(key);
    }
    return false;
  }

  /**
   * Get the path to a cached item
   * @param key
   * @return the path to a cached item
   */
  public String getItemPath(String key) {
    if (cache != null) {
      return cache.getItemPath(key);
    }
    return "";
  }

  /**
   * Get an item's name
   * @param key
   * @return an item's name
   */
  public String getItemName(String key) {
    if (cache != null) {
      return cache.getItemName(key);
    }
    return "";
  }

  /**
   * Receiver registered for file downloader messages
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    /**
     * Handle the broadcast
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Did this affect the current map?
      boolean forCurrent = false;
      String filename = null;
      String fromUri = "";
      String toPath = "";

      filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // True only for downloads tagged with the current cache file. Other downloads are handled
      // here only if the current map happens to hold the key.
      forCurrent = ((filename != null) && filename.equals(currentFilename));

      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // Downloading
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (forCurrent || cache.hasItem(fromUri)) {
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setItemState(fromUri, CacheItem.State.DOWNLOADING);
            // Also records downloads not started through download(); the set ignores a key that is
            // already present.
            addActiveDownload(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (forCurrent || cache.hasItem(fromUri)) {
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setItemDirty(fromUri, true);
            cache.setItemState(fromUri, CacheItem.State.DOWNLOADED);

            // Do any autoplay
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  // A cancelled PendingIntent can no longer be sent. Autoplay is then skipped
                  // silently.
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException ex) {
                }
              }
            }

            // Taken before the key is removed from pendingUrls below; checking afterwards would
            // always give false and the foreground count would never drop.
            boolean isPending = forCurrent || isDownloadPending(fromUri);
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);

            if (isPending) {
              // One download less in the foreground
              --activeDownloads;
              // Clamped at zero so that extra completions cannot push the count negative. The last
              // one ends the foreground; stopForeground(true) also removes the notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Runs for every download tagged with another cache file, even when the current map also
          // has the key and was updated above.
          if (!forCurrent) {
            // Let the updater record the download in the cache file it belongs to
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            if ((filename != null) && !filename.isEmpty() &&
                (fromUri != null) && !fromUri.isEmpty() &&
                (toPath != null) && !toPath.isEmpty()) {
              Intent updaterIntent = new Intent(
                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
              );

              if (intent != null) {
                // The original extras, such as the autoplay ones, are copied first, so the
                // explicit puts below override any extras with the same names.
                updaterIntent.putExtras(intent.getExtras());
              }

              // Now set the required extras explicitly
              updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
              updaterIntent.putExtra(EXTRA_KEY, fromUri);
              updaterIntent.putExtra(EXTRA_PATH, toPath);

              // On Android O and later a service started this way must call startForeground
              // promptly, so AudioCacheUpdater has to enter the foreground.
              ContextCompat.startForegroundService(
                AudioCacheService.this,
                updaterIntent
              );
            }
          }
        }
      }
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.PROGRESS".equals(action)) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (forCurrent || cache.hasItem(fromUri)) {
            // Both counts default to 0 when the extra is missing.
            long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
            long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
            toPath = intent.getStringExtra(EXTRA_TO_PATH);

            String label = "";
            if (toPath != null) {
              label = toPath;

              // Get the filename for the download notification
              int pos = label.lastIndexOf('/');
              if (pos < 0) {
                pos = label.lastIndexOf('\\');
              }
              if (pos >= 0) {
                label = label.substring(pos + 1);
              }
            }

            // Update notification
            Notification notification = getNotificationBuilder()
              .setContentText(label)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();
            // Uses the same id as startForeground, so this updates the foreground notification.
            // Byte counts are cast to int; a total of 0 shows no progress bar.
            notificationManager.notify(
              R.id.audio_download_notification,
              notification
            );
          }
        }
      }
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (forCurrent || cache.hasItem(fromUri)) {
            // Only the state changes here; no ACTION_CANCELLED broadcast is sent for downloads.
            cache.setItemState(fromUri, CacheItem.State.CANCELLED);
            if (forCurrent || isDownloadPending(fromUri)) {
              if (pendingUrls != null) {
                pendingUrls.remove(fromUri);
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                }
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (forCurrent || cache.hasItem(fromUri)) {
            cache.setItemState(fromUri, CacheItem.State.ERROR);
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              Intent errorIntent = new Intent();
              errorIntent.setAction(ACTION_ERROR);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The message goes in EXTRA_FILE and the item key is not sent; without a message
              // EXTRA_FILE is empty.
              errorIntent.putExtra(EXTRA_FILE, errorMessage);
              localBroadcastManager.sendBroadcast(errorIntent);
            }
            else {
              broadcastError();
            }
            // Same foreground accounting as for a finished download.
            if (forCurrent || isDownloadPending(fromUri)) {
              if (pendingUrls != null) {
                pendingUrls.remove(fromUri);
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                }
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Listener to keep track of file downloader messages
   */
  private FileDownloaderReceiver downloaderReceiver;


  /**
   * Receiver registered for cache saver messages
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    /**
     * Handle the broadcast
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only the save this service started is handled; results for other files are ignored.
        if ((filename != null) && filename.equals(savingFilename)) {
          // lastSaveTime moves only on a successful save, to the time the save started, so a
          // change made while it ran is saved again. After a cancel or an error the cache still
          // counts as changed and will be saved again.
          lastSaveTime = savingTime;
          broadcastSaved(filename);
          savingFilename = "";
          // A load waiting behind the save starts once the save ends, whatever its outcome.
          if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if ((filename != null) && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if ((filename != null) && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Listener to keep track of cache saver messages
   */
  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Receiver registered for cache loader messages
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    /**
     * Handle the broadcast
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if ((filename != null) && (filename.length() > 0)) {
          // Merge and delete: the map loaded for another file becomes the current map. The old
          // current map is merged into it, and it is registered under currentFilename. A file
          // equal to currentFilename is never merged this way.
          if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
            // Merge a cache other than the current one into the current one
            AudioCacheMap cacheMap = null;
            if (!filename.equals(currentFilename)) {
              cacheMap = getCache(filename);
            }
            if (cacheMap != null) {
              if (cacheMap != null) {
                cacheMap.deleteCallback = deleteCallback;
                cacheMap.statusCallback = statusCallback;
                if ((cacheMap != cache) && (cache != null)) {
                  cacheMap.mergeFrom(cache);
                }
                cache = cacheMap;
                registerCache(currentFilename, cache);
              }

              // Delete the file since it was loaded and merged
              File file = getFileStreamPath(filename);
              final String path = file.getAbsolutePath();
              if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                  /**
                   * Handle result
                   * @param result
                   */
                  @Override
                  public void onResult(boolean result) {
                    // Nothing
                  }
                }).execute(path);
              }

              // Remember that the file is gone and forget the merged map
              markNotFound(AudioCacheService.this, filename);
              // After the merge the map is reachable only under currentFilename, so nothing stays
              // registered under the deleted file.
              if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                cacheMaps.remove(filename);
              }

              // Counts the merge as a change, so the next saveIfChanged writes the merged entries
              // to the current file.
              lastUpdateTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename)) {
            // loadingFilename is cleared only after this call, so if no map is registered and
            // selectCache calls startLoader, the file still counts as loading and no second load
            // of the same file starts.
            selectCache(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            // Counts the load as a change, so the next save rewrites the file with any entries
            // merged in from the previous map.
            lastUpdateTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only the load this service started is handled.
        if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file during a merge is only recorded as not found: no error is broadcast and
        // loadingFilename is left as it is.
        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          if ((filename != null) && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Errors during a merge are not reported.
        if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          if ((filename != null) && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Listener to keep track of cache loader messages
   */
  private AudioCacheLoaderReceiver loaderReceiver;


  /**
   * Receiver registered for cache updater messages
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    /**
     * Handle the broadcast
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if ((key != null) && (key.length() > 0)) {
          String path = intent.getStringExtra(EXTRA_PATH);

          // Handle autoplay ...
          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          // Every recorded download is announced, but only downloads this service counts reduce
          // the foreground count.
          boolean isPending = isDownloadPending(key);
          if (isPending) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(key, path);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            // This is not one of our downloads, just announce it
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if ((key != null) && (key.length() > 0)) {
          // Updater cancels and errors are not broadcast; they only release the foreground count.
          if (isDownloadPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Birds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if ((key != null) && (key.length() > 0)) {
          if (isDownloadPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Listener to keep track of cache updater messages
   */
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Construct the service with a default cache
   */
  public AudioCacheService() {
    // The deleteCallback field is already set here, since field initializers run before the
    // constructor body. The status callback is attached in onCreate.
    this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
  }

  /**
   * Callback to handle deleted files from the cache map
   * @param key the cache key
   * @param path is the full path on disk
   * @param isDeleted whether the file was deleted
   */
  private void deleteCallback(final String key, final String path, boolean isDeleted) {
    // Reports the map's file deletions as DELETED, or as an error carrying the path.
    if (isDeleted) {
      broadcastDeleted(key, path);
    }
    else {
      broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  }

  /**
   * Callback to set status/state
   * @param key the key
   * @param state the state
   */
  private void statusCallback(String key, CacheItem.State state) {
    // Announce that this item's state changed
    lastUpdateTime = System.currentTimeMillis();

    Intent intent = new Intent();
    intent.setAction(ACTION_STATUS_CHANGE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent as its enum name, e.g. "READY".
    intent.putExtra(EXTRA_STATUS, state.name());
    intent.putExtra(EXTRA_FILE, key);
    localBroadcastManager.sendBroadcast(intent);

    if (statusListener != null) {
      statusListener.setItemState(key, state);
    }
  }

  /**
   * Make the cache map for the given file the current one, loading it if it isn't in memory
   * @param filename
   * @param merge whether to merge the current cache into the selected one
   */
  final void selectCache(String filename, boolean merge) {
    // With no map in memory, an empty map becomes current, is registered under the filename, and a
    // load starts. In that case the merge flag has no effect and the old entries are not merged.
    AudioCacheMap map = getCache(filename);
    if (map == null) {
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
      cache.statusCallback = statusCallback;
      registerCache(filename, cache);
      startLoader(filename);
    }
    else {
      map.deleteCallback = deleteCallback;
      map.statusCallback = statusCallback;
      if (merge && (cache != null) && (map != cache)) {
        map.mergeFrom(cache);
      }
      cache = map;
    }
    // currentFilename changes only after the map swap, and downloads started from then on are
    // tagged with it.
    currentFilename = filename;
  }

  /**
   * Start a loader for the given file unless it is already being loaded
   * @param filename
   */
  final void startLoader(String filename) {
    // Repeats for the file already loading are ignored. A different file replaces loadingFilename,
    // so cancel and error results of the earlier load are ignored from then on.
    if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFilename)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Set before the service starts, so a result that arrives quickly still matches
    // loadingFilename.
    loadingFilename = filename;
    startService(intent);
    if (filename.equals(pendingFilename)) {
      pendingFilename = "";
    }
  }

  /**
   * Save cache map for the given filename
   * @param filename
   */
  void saveCache(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Start a saver for the given cache map unless the file is already being saved
   * @param filename
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if ((filename == null) || (filename.length() <= 0) || (map == null)) {
      return;
    }

    // A second save of the same file while one is running is dropped, not queued. Changes made
    // since then stay unsaved until another save is requested.
    if (filename.equals(savingFilename)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheSaver.class);

    // Register the cache map so that the saver can find it
    registerCache(filename, map);

    intent.putExtra(EXTRA_FILENAME, filename);

    // Set this as the filename that is being saved BEFORE starting the saver
    savingFilename = filename;
    savingTime = System.currentTimeMillis();
    // Started as a foreground service. On Android O and later AudioCacheSaver must call
    // startForeground promptly.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Broadcast a save
   * @param filename
   */
  void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that it is already in the cache
   * @param fromUri
   * @param toPath
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast an error without a message
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // An empty EXTRA_FILE marks an error with no item or message.
    intent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast an error for an item
   * @param key
   * @param errorMessage
   */
  void broadcastErrorMessage(String key, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(EXTRA_FILE, key);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String fromUri) {
    Intent intent = new Intent();
    intent.setAction(ACTION_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers pass cache filenames here, sent under EXTRA_FILENAME.
    intent.putExtra(EXTRA_FILENAME, fromUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Save the current cache if it changed since the last save
   */
  void saveIfChanged() {
    if (hasChangesSinceSave()) {
      // Does nothing when currentFilename is empty, since startSaver ignores it.
      startSaver(currentFilename, cache);
    }
  }

  /**
   * Returns true if the cache changed since it was last saved
   * @return true if there are unsaved changes
   */
  private boolean hasChangesSinceSave() {
    // Both start at 0, so a new service has no changes until a state change, load or merge stamps
    // lastUpdateTime.
    return (lastUpdateTime > lastSaveTime);
  }

  /**
   * Local broadcast manager for all broadcasts of this service
   */
  LocalBroadcastManager localBroadcastManager;
}
