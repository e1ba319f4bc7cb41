/*
 * Holds a playlist's fields and tracks, with two subclasses that fill them. Loader reads and
 * writes them as a private app file, and Expander builds the track list from parallel arrays. Both
 * carry a volatile state that another thread can set to CANCELLED, which their loops check between
 * tracks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, description, modes, the track to start with and its tracks.
 */
public class Playlist {

    /**
     * One track: its media file, title, description and type
     */
    public static class Track {
        public final String media;
        public final String title;
        public final String description;
        public final String type;

        public Track(String media, String title, String description, String type) {
            this.media = media;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id = "";
    public String title = "";
    public String description = "";
    public int shuffleMode;
    public int repeatMode;
    public int startIndex;
    public final List<Track> tracks = new ArrayList<Track>();

    Playlist() {
    }

    /**
     * Gives the new playlist its own track list holding the same Track objects, whose fields are
     * final; a Loader or Expander passed here yields a plain Playlist without its state.
     */
    Playlist(Playlist from) {
        id = from.id;
        title = from.title;
        description = from.description;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        startIndex = from.startIndex;
        tracks.addAll(from.tracks);
    }

    /**
     * Copies the loader's playlist fields through the copy constructor; timestampMillis and state
     * stay behind with the loader.
     */
    public Playlist(Loader loader, Context context) {
        this(loader);
    }

    /**
     * Reads a playlist from the app's file of a given name, and writes one there
     */
    public static class Loader extends Playlist {

        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load
         */
        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the playlist was saved
         */
        public long timestampMillis;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            super(playlist);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a damaged one ends FAILED and throws
         * IOException
         */
        public void load(Context context, String filename) throws IOException {
            // Set before the file opens, so a missing file, which throws from openFileInput
            // outside the try, leaves the state RUNNING rather than FAILED.
            state = LoadState.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // Fields are read in exactly the order save writes them; a change to one method
                // must be made to the other, or every later field is misread.
                timestampMillis = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                shuffleMode = in.readInt();
                repeatMode = in.readInt();
                startIndex = in.readInt();
                // A cancel between tracks stops the loop with the tracks read so far kept, and the
                // state stays CANCELLED instead of becoming LOADED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); --count) {
                    // Java evaluates arguments left to right, so the four strings are read as
                    // media, title, description and type, matching save.
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the time now, in the form load reads
         */
        public void save(Context context, String filename) throws IOException {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // Stamps the time of saving, which load later returns as timestampMillis for age
                // checks.
                out.writeLong(System.currentTimeMillis());
                out.writeUTF(id);
                out.writeUTF(title);
                out.writeUTF(description);
                out.writeInt(shuffleMode);
                out.writeInt(repeatMode);
                out.writeInt(startIndex);
                // The count precedes the tracks so load knows how many four-string records follow.
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(track.media);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist with one track for each entry of the given arrays
     */
    public static class Expander extends Playlist {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each other array needs at least media.length entries, or this throws
         * ArrayIndexOutOfBoundsException; extra entries are ignored, so 3 media and 5 titles give
         * 3 tracks.
         */
        public Expander expand(String[] media, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            for (int i = 0; i < media.length && !isCancelled(); ++i) {
                tracks.add(new Track(media[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        public Playlist build() {
            // Copies into a plain Playlist with its own track list, so tracks added to the
            // expander afterward do not reach the result.
            return new Playlist(this);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
