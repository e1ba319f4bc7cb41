/*
 * Background worker that loads, expands and saves playlists in response to LOAD, EXPAND, SAVE and
 * CANCEL intents, handled one at a time on the IntentService worker thread. Each state change goes
 * through setStatus, which updates the volatile status field and also commits it to private
 * SharedPreferences, so readStatus and the static is… helpers can report progress to other
 * components. Results leave as LocalBroadcastManager broadcasts whose action names begin with
 * getActionPrefix(). The loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE then use. CANCEL is intercepted in onStartCommand so it does not queue behind the running
 * job.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    
    
    /**
     * Loader of the current LOAD or SAVE job; volatile because onStartCommand and onDestroy mark
     * it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.Loader loader;
    
    /**
     * Expander of the current EXPAND job, shared with the main thread in the same way.
     */
    private volatile Playlist.Expander expander;
    
    /**
     * Set by a CANCEL intent; nothing here resets it, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so the playlist outlives each service instance; it is set after a successful load or
     * expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Obtained in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a
     * playlist of any age; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD",
                null, context, PlaylistManager.class);
        i.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                0L);
        return i;
    }
    
    /**
     * Returns the playlist only when the load succeeds, is not cancelled and passes the age check;
     * every other outcome returns null. A cancelled load that did not fail sets no status here,
     * leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        loader = new Playlist.Loader();
        if (loader != null) try {
            // The start time, not the finish time, is the reference point for the age check.
            long whenBegan = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.Loader.LoadState.FAILED) {
                
                // A positive maximum age marks older (or future-dated) playlists as stale
                long playlistAgeMillisecs = whenBegan - loader.timestampMillis;
                // Example: with the one-day default of 86,400,000 ms, a playlist stamped two hours
                // before the load began has an age of 7,200,000 and is FRESH; one stamped 25 hours
                // earlier is STALE.
                if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 
                        && playlistAgeMillisecs <= maxAgeMillisecs)) {
                    playlist = new Playlist(loader, this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told about the playlist on the worker thread, before
                    // onHandleIntent checks for cancellation or sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.state == Playlist.Loader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by writeStatus, so any component with a context can call it, even
     * while the service is not running; it returns UNKNOWN when nothing is stored. A stored name
     * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.Audioplayer_1599075435_8c95d45070.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf( prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name() ));
            }
        }
        return status;
    }
    
    /**
     * Shared prefix of every action and broadcast name; senders and receivers must build names
     * with it to match.
     */
    public static String getActionPrefix() {
        return "com.Free.Natural.Sounds.Ringtones.Effects.Birds.Audioplayer_1599075435_8c95d45070.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and a broadcast.ERROR, which
     * carries the file name when it is not null. Otherwise the status moves to SAVING, then to
     * SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist == null || filename == null || "".equals(filename) ) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
        
            // Saving goes through a Loader built from the playlist, which also makes it the loader
            // that onStartCommand and onDestroy see.
            loader = new Playlist.Loader(playlist);
            if (loader != null) try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field is updated first, so a broadcast sent right after carries the new value; then the
     * value is persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }
    
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.Audioplayer_1599075435_8c95d45070.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                
                // commit writes synchronously, unlike apply, so readStatus in another component
                // sees the new status as soon as setStatus returns.
                prefEditor.commit();
            }
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader belongs to the save and is left untouched;
        // otherwise a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.Loader.LoadState.PENDING 
                    || loader.state == Playlist.Loader.LoadState.RUNNING)) 
            {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.Expander.ExpandState.PENDING 
                || expander.state == Playlist.Expander.ExpandState.RUNNING)) 
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            Playlist playlist;
            // LOADING is persisted before any checks, so isLoadingOrExpanding reports true for the
            // whole job.
            setStatus(PlaylistStatus.LOADING);
            final String filename = 
                    intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME");
            // When the extra is missing, playlists older than one day count as stale;
            // createLoadIntent passes 0 to turn the check off.
            final long MAX_AGE_MILLISECS = intent.getLongExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist( filename, MAX_AGE_MILLISECS );
            }
            
            // Cancellation is checked after loading and overrides any result, so a playlist that
            // did load is neither made current nor announced with PLAYLIST_LOADED. The expander
            // field may remain from an earlier EXPAND job on the same service instance.
            if ( cancelled || (loader != null && loader.isCancelled()) 
                    || (expander != null && expander.isCancelled()) )
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                
                broadcastError(filename, null);
            }
            
            else if (playlist == null) {
                // Sent for stale, missing or unreadable playlists; the STATUS extra lets receivers
                // tell these apart.
                Intent localIntent = new Intent();
                localIntent.setAction( 
                        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra( "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.STATUS", 
                        status.name() );
                localIntent.putExtra( "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME", 
                        filename );
                broadcastManager.sendBroadcast(localIntent);
            } else {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist get it.
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME", filename); 
                    localIntent.putExtra( 
                            "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
        }
        
        else if ( (getActionPrefix() + "action.EXPAND").equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            final Playlist currentPlaylist = getCurrentPlaylist();
            
            Playlist expandedPlaylist = null;
            // Error broadcasts use this id to name the playlist that was being expanded.
            final String errorPlaylistId = currentPlaylist != null ? 
                    currentPlaylist.id : null;
                    if (currentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        int trackTypesResId;
                        String saveExpandedPlaylistAs;
                        boolean saveExpandedPlaylist;
                        filesResId = intent.getIntExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILES_RES_ID", 0);
                        titlesResId = intent.getIntExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.TITLES_RES_ID", 0);
                        descriptionsResId = intent.getIntExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        trackTypesResId = intent.getIntExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        saveExpandedPlaylistAs = intent.getStringExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME" );
                        // Saving needs the SAVE_AFTER_EXPANDING flag and a file name other than
                        // the empty string. A missing name still passes this test, and
                        // savePlaylist then reports ERROR_SAVING.
                        saveExpandedPlaylist = !"".equals( saveExpandedPlaylistAs ) && intent.getBooleanExtra( 
                                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                        
                        // A CANCEL received before this point skips the expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                        } else {
                        	Resources res = getResources();
                        	if (res != null) {
                                if (currentPlaylist != null) {
                            
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its description, shuffle mode, repeat mode and
                            // start index, so the expanded playlist keeps those settings.
                            expander = new Playlist.Expander( currentPlaylist.id, currentPlaylist.title); 
                            if (expander != null) {
                                // Each resource id defaults to 0 when its extra is absent, and
                                // getStringArray throws Resources.NotFoundException for an id it
                                // cannot find, so callers must supply all four array ids.
                                String[] media = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                expander.description = currentPlaylist.description;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.startIndex = currentPlaylist.startIndex;
                                
                                expandedPlaylist = expander
                                        .expand(media, titles, descriptions, trackTypes)
                                        .build();
                            }
                        	}
                        	}
                        }
                        
                        if (cancelled) {
                            // Already reported as CANCELLED_EXPANDING above
                        }
                        else if( expander != null && expander.isCancelled() ) {
                            
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, errorPlaylistId);
                        }
                        
                        else if ( expandedPlaylist == null ) {
                            
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, errorPlaylistId);
                        } else {
                            
                            setStatus(PlaylistStatus.EXPANDED);
                        
                            // AudioService receives the expanded playlist, before the current
                            // playlist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(
                                        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers that read getCurrentPlaylist see the expanded
                                // playlist.
                                setCurrentPlaylist(expandedPlaylist);
                                localIntent.putExtra(
                                        "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id );
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            
                            // Saving runs after PLAYLIST_EXPANDED is sent, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING. A failed
                            // save sends broadcast.ERROR even though the expansion succeeded.
                            if (saveExpandedPlaylist) {
                                savePlaylist(expandedPlaylist, saveExpandedPlaylistAs);
                            }
                        }
                    }
        }
        
        else if ( (getActionPrefix() + "action.SAVE").equals(action) ) {
            // savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
            // playlist.
            setStatus(PlaylistStatus.SAVING);
            String saveAs = intent.getStringExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME" );
            savePlaylist(getCurrentPlaylist(), saveAs);
        }
        
        else if ( (getActionPrefix() + "action.CANCEL").equals(action) ) {
            // Cancellation is handled in onStartCommand
        }
    }
    

    /**
     * These three helpers read the persisted status, so they reflect the last status written by
     * any instance and keep reporting it after the service stops, until another status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.LOADING) 
                || (status == PlaylistStatus.EXPANDING) );
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.SAVING) 
                || (status == PlaylistStatus.EXPANDING) );
    }
    
    public PlaylistManager() {
        
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }
    
    /**
     * Sends broadcast.ERROR with the current status name, so callers must set the status first;
     * the file name and playlist id extras are added only when not null.
     */
    private void broadcastError(String failedFilename, String expansionSourcePlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(PlaylistManager.getActionPrefix() 
                + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
                "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.STATUS", status.name());
        
        if (failedFilename != null) {
            localIntent.putExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.FILENAME", failedFilename);
        }
        if (expansionSourcePlaylistId != null) {
            localIntent.putExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Birds.PlaylistManager.extra.PLAYLIST_ID",
                    expansionSourcePlaylistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && 
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) 
        {
            cancelled = true;
            
            if (loader != null) {
                // The loader is cancelled by setting its state directly; the expander is cancelled
                // through its cancel method.
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        // The CANCEL intent is still passed to super, so it is also queued and reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
