/*
 * Runs playlist loading, expanding and saving as queued background work, one request at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a file through the loader, with an optional age limit. EXPAND builds a larger playlist
 * from string-array resources on top of the current one and can then save it. SAVE writes the
 * current playlist to a file. Each step records a status in a field and in private shared
 * preferences, so the static query methods can report progress to other components. The current
 * playlist sits in a static field shared by all requests, and a CANCEL intent is caught in
 * onStartCommand, ahead of the queue.
 */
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

public class Audioplayer_1606226918_6f50de9d9d_PlaylistManager extends IntentService {

    /**
     * Shared by every request and by outside readers through getCurrentPlaylist. It is replaced on
     * a successful LOAD or EXPAND, or through setCurrentPlaylist, and it is the input for EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent. It is checked after a load and before an expand starts, so a
     * cancel arriving mid-request turns the outcome into a CANCELLED status.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last persisted status. broadcastError reads it, so it must be set before an
     * error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1606226918_6f50de9d9d_PlaylistManager() {
        // The name given to the superclass becomes the name of the worker thread.
        super("Audioplayer_1606226918_6f50de9d9d_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // Builds an explicit intent that targets this service with the LOAD action, which
        // onHandleIntent matches through getActionPrefix.
        final Intent intent =
                new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audioplayer_1606226918_6f50de9d9d_PlaylistManager.class);
        intent.putExtra(
                "com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME",
                filename);
        // 0 disables the age check when loading
        intent.putExtra(
                "com.privibex.populer.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. In each case the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading starts, so the age is measured from the start
                // of this call.
                final long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When the loader ends cancelled, nothing is read and the status is left
                // unchanged; a failed load is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = timestamp - playlistLoader.timestamp;
                    // With maxAge 86400000 and a file modified 90000000 ms before timestamp, the
                    // age exceeds the limit and the result is STALE. A negative age means
                    // the file's timestamp is in the future, which also counts as stale. A maxAge of 0 or
                    // less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read before FRESH is recorded and AudioService is told.
                        // A read that throws skips both and ends up as ERROR_LOADING or NOT_FOUND.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the same preferences file that saveStatusPref writes. It returns UNKNOWN when
        // nothing has been stored yet, and Enum.valueOf throws IllegalArgumentException if the
        // stored text is not a status name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(
                "com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager",
                Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        // Combined with "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL" to form
        // the request actions. The broadcast actions spell out the same prefix in full.
        return "com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING, then SAVED, and a PLAYLIST_SAVED broadcast
     * follows; an IOException gives ERROR_SAVING instead.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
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
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The status is kept in the field for this instance and in preferences for the static
        // queries, which other components call without a service instance.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String key,
                                final PlaylistStatus value) {
        SharedPreferences playlistPrefs =
                getSharedPreferences("com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor editor =
                    playlistPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }

    }

    /**
     * The STATUS extra comes from the current status field, so each caller sets the failure status
     * first. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Each helper compares the persisted status, not the field, so it works from any component
        // holding a ContextWrapper.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. onCreate runs before any intent is handled, so
        // it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Teardown cancels a loading or saving loader unless a save is under way. It cancels the
        // expander if it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionPrefix()
                    .concat("action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to one day (86400000 ms = 24 h). Intents
                // built by createLoadIntent carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.privibex.populer.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result. A cancelled loader returns null with the
                    // status still LOADING, and this branch turns it into CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) || (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                    "com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a loaded, uncancelled playlist becomes current; its id travels
                            // with the PLAYLIST_LOADED broadcast.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                                "com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (getActionPrefix()
                    .concat("action.EXPAND").equals(action)) {
                // EXPAND works on the playlist left current by an earlier LOAD, EXPAND or
                // setCurrentPlaylist. Without one, the outer else gives ERROR_EXPANDING with
                // neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                Playlist playlist = null;
                boolean save = false;
                if (current != null) {
                    final String playlistId = current.id;
                    final Resources res = getResources();
                    final int filesResId = intent.getIntExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.privibex.populer.nolemot.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.privibex.populer.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.privibex.populer.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME");
                    // The expanded playlist is saved only when SAVE_AFTER_EXPANDING is true and
                    // the filename is not the empty string.
                    save = !"".equals(filename)
                        && intent.getBooleanExtra("com.privibex.populer.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion starts returns at once, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null && res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.filesPath = current.filesPath;
                            playlistExpander.descriptionsPath = current.descriptionsPath;
                            playlistExpander.titlesPath = current.titlesPath;
                            playlistExpander.trackTypesPath = current.trackTypesPath;
                            playlist = playlistExpander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                    // As with loading, a cancelled expander takes precedence over any playlist it
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is told, the current playlist is replaced and the broadcast
                        // is sent before any save. A following save then moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                   "com.privibex.populer.nolemot.Audioplayer_1606226918_6f50de9d9d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.privibex.populer.nolemot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (getActionPrefix()
                    .concat("action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (getActionPrefix()
                    .concat("action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionPrefix()
                    .concat("action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
