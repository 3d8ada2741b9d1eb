package com.privibex.populer.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, expanding and saving playlists. Clients can use the
 * {@link #createLoadIntent(android.content.Context, String)} static method
 * to construct an intent that loads a playlist. When an operation is complete, a local
 * broadcast is sent through a LocalBroadcastManager. A broadcast is also sent if the
 * operation fails or is cancelled.
 * <p/>
 * The most recently loaded or expanded playlist is kept in a static field and can be
 * retrieved with {@link #getCurrentPlaylist()} after receiving a
 * {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_EXPANDED} broadcast.
 * The current status is also stored in the shared preferences, so that it can still be
 * read after the service has been destroyed.
 */
public class Audioplayer_1606251459_dfcbf03541_PlaylistManager extends IntentService {
    /**
     * The default maximum age of a playlist before it is deemed stale (24 hrs)
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;


    /**
     * Broadcasted after the service has loaded a playlist
     */
    private static final String ACTION_PLAYLIST_LOADED
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcasted after the service has failed to load a playlist
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcasted after the service has saved a playlist
     */
    private static final String ACTION_PLAYLIST_SAVED
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcasted after the service has expanded the tracks in a playlist
     */
    private static final String ACTION_PLAYLIST_EXPANDED
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcasted if an error occurred or an operation was cancelled
     */
    private static final String ACTION_ERROR
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.broadcast.ERROR";


    /**
     * An Intent extra holding the playlist status
     */
    private static final String EXTRA_STATUS
            = "com.privibex.populer.nolemot.PlaylistManager.extra.STATUS";

    /**
     * An Intent extra holding the playlist ID
     */
    private static final String EXTRA_PLAYLIST_ID
            = "com.privibex.populer.nolemot.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An Intent extra holding the filename of a playlist to load or save
     */
    private static final String EXTRA_FILENAME
            = "com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME";

    /**
     * An Intent extra indicating the maximum age in milliseconds at which a loaded playlist will
     * still not be considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.privibex.populer.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * An Intent extra indicating whether a playlist should be saved after expanding its tracks
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.privibex.populer.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * An Intent extra for the resource ID of an array of filenames of track files
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.privibex.populer.nolemot.PlaylistManager.extra.FILES_RES_ID";


    /**
     * An Intent extra for the resource ID of an array of strings to be stored as track titles
     */
    private static final String EXTRA_TITLES_RES_ID
            = "com.privibex.populer.nolemot.PlaylistManager.extra.TITLES_RES_ID";


    /**
     * An Intent extra for the resource ID of an array of strings to be stored as track descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.privibex.populer.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An Intent extra for the resource ID of an array of internal track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.privibex.populer.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    // Playlist actions recognised by the PlaylistManager
    private static final String ACTION_PLAYLIST_LOAD
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.action.LOAD";

    private static final String ACTION_PLAYLIST_SAVE
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.action.SAVE";

    private static final String ACTION_PLAYLIST_EXPAND
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.action.EXPAND";

    /**
     * Unlike the other actions, this one takes effect in onStartCommand, before it would be queued
     * behind the intent currently being handled.
     */
    private static final String ACTION_CANCEL
            = "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.action.CANCEL";


    /**
     * The most recently loaded playlist. You should only access this field after
     * receiving a {@link #ACTION_PLAYLIST_LOADED} broadcast.
     */
    private static Playlist currentPlaylist = null;


    // Flag to indicate current loading cancellation status
    private volatile boolean cancelled = false;

    // The current status of the current playlist being loaded or saved
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // The loader for loading or saving playlists
    private volatile Playlist.PlaylistLoader playlistLoader;

    // The expander if we're expanding a playlist
    private volatile Playlist.PlaylistExpander expander;


    // Helper for local broadcast intents from the service
    private LocalBroadcastManager broadcastManager;


    /**
     * Creates the PlaylistManager service.
     */
    public Audioplayer_1606251459_dfcbf03541_PlaylistManager() {
        // The name is given to the worker thread on which onHandleIntent runs, one intent at a
        // time.
        super("Audioplayer_1606251459_dfcbf03541_PlaylistManager");
    }


    /**
     * Creates an Intent to load a playlist using the PlaylistManager service
     *
     * @param context  The context for which this intent is created. The caller should handle
     *                 any broadcast intents that will in return be sent by the service.
     * @param filename The playlist file to be loaded.
     * @return A new Intent instance
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_PLAYLIST_LOAD,
                null,
                context,
                Audioplayer_1606251459_dfcbf03541_PlaylistManager.class
        );
        intent.putExtra(
                EXTRA_FILENAME,
                filename
        );
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to MAX_AGE_MILLISECS.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );
        return intent;
    }

    /**
     * This is a helper method that is called when a playlist should
     * be loaded from a playlist file.
     *
     * @param filename        The name of the playlist file to be loaded.
     * @param maxAgeMillisecs The maximum age that the loaded playlist should have. If its age
     *                        exceeds this value, the playlist file will be deemed stale. 0 can be
     *                        passed to indicate that age checks are not necessary.
     * @return The newly loaded Playlist object, or <code>null</code> if the playlist could
     * not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        try {
            // Age is measured from the moment retrieval starts, so time spent loading does not
            // count against the playlist.
            long retrievalTimestamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns null without changing the status; onHandleIntent's cancel
            // check sets it. A failed load is ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Reject the loaded playlist if it is too old
            long age = retrievalTimestamp - playlistLoader.timestamp;
            // A timestamp in the future (age < 0) also counts as stale. Example: with max
            // 86,400,000 and a file 90,000,000 ms old, the result is STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Load succeeded
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before currentPlaylist is replaced and before the LOADED
            // broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // If the playlist file was not found return null
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;

        } catch (IOException e) {
            // If loading failed return null
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * Reads the current playlist status.
     *
     * @param contextWrapper A {@link android.content.ContextWrapper} instance
     * @return The current PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // In case the service was already destroyed at this point we must retrieve
        // the most recent playlist status that was stored in the shared preferences
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences file name must match the one in saveStatus, or the persisted status is
        // never found.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager",
                Context.MODE_PRIVATE
        );

        // A status that was never stored reads as UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {

            String savedStatus = prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
            );

            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // current enum constant.
            result = PlaylistStatus.valueOf(savedStatus);
        }

        return result;
    }

    /**
     * Returns the prefix of the action names used by this service.
     *
     * @return The action name prefix
     */
    public static String getActionPrefix() {
        // Every action string in this class, both incoming and broadcast, begins with this prefix.
        return "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager.";
    }

    /**
     * Sets the current playlist and stores it in a static field. There are no
     * synchronisation mechanisms built in to this method.
     *
     * @param playlist The playlist to be stored
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * This is a helper method that is used to save the given playlist data to a file.
     *
     * @param playlist The playlist
     * @param filename The name of the playlist file to be saved or created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null and empty filenames are rejected with ERROR_SAVING. The error broadcast then
        // carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the loader is created: onDestroy does not cancel the loader
        // while the status is SAVING, so a save runs to completion.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the current playlist status both internally and persistently.
     *
     * @param status The status to be set
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves onDestroy in this instance. The persisted copy serves getStatus callers
        // after the service is gone.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts an intent to inform that a playlist has been saved. The filename
     * is attached as an extra.
     *
     * @param filename The name of the playlist file after successful saving
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                filename
        );

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the given PlaylistStatus persistently in the shared preferences.
     *
     * @param key    The key identifying the status
     * @param status The status to be set
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.privibex.populer.nolemot.Audioplayer_1606251459_dfcbf03541.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent to inform that an error occurred while handling
     * a playlist. The current playlist status, the filename and the playlist ID
     * are attached as extras.
     *
     * @param filename The name of the playlist file that was handled
     * @param playlistId The ID of the playlist that was handled
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes with every error broadcast, so receivers can tell cancellation, load,
        // expand and save failures apart.
        intent.putExtra(
                EXTRA_STATUS,
                status.name()
        );
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }
        if (playlistId != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns the most recently loaded playlist. You should only access this static field
     * after receiving an {@link #ACTION_PLAYLIST_LOADED} broadcast. You are <b>not</b>
     * allowed to modify the data of the returned object.
     *
     * @return The most recently loaded or expanded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the current playlist status
     *
     * @param contextWrapper A {@link android.content.ContextWrapper} instance
     * @return <code>true</code> if the PlaylistManager is expanding a playlist,
     * <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist status
     *
     * @param contextWrapper A {@link android.content.ContextWrapper} instance
     * @return <code>true</code> if the PlaylistManager is busy loading a
     * playlist or expanding tracks, <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current playlist status
     *
     * @param contextWrapper A {@link android.content.ContextWrapper} instance
     * @return <code>true</code> if the PlaylistManager is busy saving the
     * current playlist or expanding tracks, <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the background tasks if necessary
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, with no status change and no broadcast.
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_PLAYLIST_LOAD.equals(action)) {
            // Load a playlist
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                    EXTRA_FILENAME
            );
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    MAX_AGE_MILLISECS
            );

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Broadcast a response unless the loading process was cancelled
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(
                        EXTRA_STATUS,
                        status.name()
                );
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

            } else {
                if (playlist != null) {
                    // Send a broadcast indicating that the loading process is complete
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist must be assigned before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id
                    );
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

        } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
            // Expand the data of the current playlist
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the most recently loaded playlist, so a load must succeed first.
            Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;

            // The id is captured up front so that every failure broadcast below can name the
            // playlist.
            String expandedPlaylistId = playlist.id;

            // All four resource ids must be supplied. 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID,
                    0
            );
            int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID,
                    0
            );
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0
            );
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID,
                    0
            );

            String filename = intent.getStringExtra(
                    EXTRA_FILENAME
            );
            // Saving is skipped only for an empty filename. A null filename still reaches
            // savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpanding = (
                    "" .equals(filename) ? false
                            : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                    )
            );

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.name
                    );
                    if (expander != null) {
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        // These fields are copied so the expanded playlist keeps the source
                        // playlist's metadata.
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.location = playlist.location;

                        expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // Determine if we completed the expansion without interruption
            if (expander != null && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);

            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the expanded playlist before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Send a broadcast indicating that the expansion process is complete
                Intent broadcast = new Intent();
                if (expandedPlaylist != null) {
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers read the expanded version.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(
                            EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id
                    );
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving happens after the EXPANDED broadcast, so the status goes on to SAVING and
                // then SAVED or ERROR_SAVING, with a separate broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Expansion failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }

        } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
            // Save the current playlist
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(
                    EXTRA_FILENAME
            );
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
            // broadcast.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancel request right away instead of queueing it behind the
        // intent currently being handled.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread.
            // The flags are volatile so the worker sees them.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, so onDestroy runs and intents still queued are not
            // handled.
            stopSelf();
        }
        // The cancel intent is still queued as usual and does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
