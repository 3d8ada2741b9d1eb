package com.privibex.populer.nolemot;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. A PlaylistLoader saves it to and loads it from the
 * app's files directory, with Java serialization as the file format; a PlaylistExpander builds
 * its tracks from string arrays.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    public final String name;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public String author;
    public String category;
    public String description;
    public String language;

    public String filesPath;
    public String descriptionsPath;
    public String titlesPath;
    public String trackTypesPath;

    public String creator;
    public String info;
    public String annotation;
    public String location;

    public String sortKey;
    public int sortVersion;
    public String sortOrder;
    public long lastModified;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A copy of the given playlist, its tracks and its metadata.
     */
    Playlist(Playlist source) {
        this(source.id, source.name);
        tracks.addAll(source.tracks);
        author = source.author;
        category = source.category;
        description = source.description;
        language = source.language;
        filesPath = source.filesPath;
        descriptionsPath = source.descriptionsPath;
        titlesPath = source.titlesPath;
        trackTypesPath = source.trackTypesPath;
        creator = source.creator;
        info = source.info;
        annotation = source.annotation;
        location = source.location;
        sortKey = source.sortKey;
        sortVersion = source.sortVersion;
        sortOrder = source.sortOrder;
        lastModified = source.lastModified;
    }

    /**
     * Loads a playlist from a file, or saves one to it. The state may be set to CANCELLED from
     * another thread; a load that ends cancelled keeps nothing.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * When the loaded file was last written, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file of the app's files directory. A missing file throws
         * FileNotFoundException; a file that holds no playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                ObjectInputStream in = new ObjectInputStream(
                        new BufferedInputStream(context.openFileInput(filename)));
                Playlist loaded;
                try {
                    loaded = (Playlist) in.readObject();
                } finally {
                    in.close();
                }
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    timestamp = context.getFileStreamPath(filename).lastModified();
                    state = LoaderState.LOADED;
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (ClassNotFoundException e) {
                state = LoaderState.FAILED;
            } catch (ClassCastException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns the playlist that was loaded, or the one given to be saved.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the named file of the app's files directory.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                        context.openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    out.writeObject(playlist);
                } finally {
                    out.close();
                }
                state = LoaderState.SAVED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and track
     * types. The metadata set on the expander is kept by the playlist it builds.
     */
    public static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        private enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        private transient volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds one track per file, until the arrays end or the expander is cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * Returns the expanded playlist, or null unless the expansion finished.
         */
        public Playlist build() {
            return state == ExpanderState.FINISHED ? new Playlist(this) : null;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }
}
