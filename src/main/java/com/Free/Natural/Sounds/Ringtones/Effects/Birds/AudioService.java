package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

/**
 * The player side of the playlist manager. Nothing in the app plays audio yet, so it only keeps
 * the playlist it is handed as the one to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
