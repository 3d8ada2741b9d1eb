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
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Audioplayer_1606225165_23f3a3317a_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.privibex.populer.nolemot.Audioplayer_1606225165_23f3a3317a.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.privibex.populer.nolemot.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST +
            "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST +
            "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "STATUS";
    /**
     * ACTION_PREFIX without its trailing dot, so the status file is named
     * "com.privibex.populer.nolemot.Audioplayer_1606225165_23f3a3317a.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Static, so the playlist stays available after this service stops. Only the worker thread and
     * setCurrentPlaylist assign it.
     */
    private static Playlist currentPlaylist;
    /**
     * Also written to SharedPreferences by updateStatus, so other components can read it through
     * readStatus without holding this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcast;

    public Audioplayer_1606225165_23f3a3317a_PlaylistManager() {
        super("Audioplayer_1606225165_23f3a3317a_PlaylistManager");
    }

    /**
     * Creates the (explicit) Intent to load a playlist with the specified name.
     *
     * @param context  the application context
     * @param filename the filename of the playlist
     * @return the Intent for loading the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1606225165_23f3a3317a_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra would get the one-day default instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * commit() writes synchronously, so a receiver that calls readStatus after the next broadcast
     * sees this status. If the preferences or editor are null, the status is kept in memory only.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == settings) {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (null == editor) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(i);
    }

    private void broadcastError(final String filename, final String id) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name, e.g. ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if and only if the current action is a playlist expansion
     * action in progress.
     *
     * @param contextWrapper the involved context, should not be null
     * @return true if the current action is a playlist expansion action in
     * progress
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * Reads the current action from SharedPreferences.
     *
     * @param contextWrapper the involved context, should not be null
     * @return the current action's status
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != settings) && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true if and only if the current action is a playlist loading or
     * playlist expansion action in progress.
     *
     * @param contextWrapper the involved context, should not be null
     * @return true if the current action is a playlist loading or playlist
     * expansion action in progress
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Returns true if and only if the current action is a playlist saving or
     * playlist expansion action in progress.
     *
     * @param contextWrapper the involved context, should not be null
     * @return true if the current action is a playlist saving or playlist
     * expansion action in progress
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to set (can be null)
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void updateStatus(final PlaylistStatus updatedStatus) {
        status = updatedStatus;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Obtains the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles cancel requests immediately: marks the current action as
     * cancelled and aborts loading and expanding.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel has to be handled here because onHandleIntent runs queued intents one after
        // another. A cancel waiting in the queue would only be seen after the running load or
        // expansion had finished.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels running playlist file access (unless saving) and a running
     * expansion.
     */
    @Override
    public void onDestroy() {
        // A write in progress is left alone so a save is not cut off. Reads and a pending or
        // running expansion are cancelled.
        if ((PlaylistStatus.SAVING != status) && (null != playlistLoader) &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Parses the given intent and performs the playlist action specified by
     * the intent. If no action is specified, nothing happens.
     *
     * @param intent An intent containing the action to perform, if any.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms (24 hours) applies only when the extra is absent.
            // createLoadIntent always sets it to 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            Playlist newPlaylist = null;
            // A null or empty filename reports ERROR_LOADING without touching storage.
            if ((null != filename) && !"".equals(filename)) {
                newPlaylist = loadPlaylist(filename, maxAge);
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Checked after loading returns: a cancel from any source drops the playlist, even if
            // reading completed.
            if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) ||
                    ((null != playlistExpander) && playlistExpander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (null != newPlaylist) {
                if (null != newPlaylist) {
                    // Send broadcast to UI thread
                    final Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcast.sendBroadcast(i);
                }
            } else {
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, e.g. STALE or NOT_FOUND.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcast.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Reads the static reference once, so every later step uses the same playlist even if
            // it is replaced meanwhile.
            final Playlist initialPlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            if (null == initialPlaylist) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = initialPlaylist.id;
            // Callers must supply all four array resource ids. The default 0 is not a valid
            // resource id.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves only when asked to and the filename is not empty. A null filename passes this
            // check, and savePlaylist then reports ERROR_SAVING.
            final boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylist.id);
                return;
            } else if (null != initialPlaylist) {
                // Load the expanded playlist files
                final Resources r = getResources();
                if (null != r) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it while
                    // expand is running.
                    playlistExpander =
                            new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                    if (null != playlistExpander) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);
                        // Copies the playlist metadata over, so the expanded playlist keeps it.
                        playlistExpander.author = initialPlaylist.author;
                        playlistExpander.category = initialPlaylist.category;
                        playlistExpander.description = initialPlaylist.description;
                        playlistExpander.language = initialPlaylist.language;
                        newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand discards any playlist that was built.
            if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (null != newPlaylist) {
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (null != newPlaylist) {
                    // Send broadcast to UI thread
                    final Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcast.sendBroadcast(i);
                }
                // The save comes after the EXPANDED broadcast, so status moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at this moment. A null playlist yields
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Ignored here, cf. onStartCommand
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxLoadTimestampDifference) {
        Playlist newPlaylist = null;
        // Kept in the field so a cancel can mark it CANCELLED while reading.
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // Taken before reading, so time spent reading does not count toward the age. With
                // a maximum age of 86400000, a file timestamp 90000000 ms old is STALE. A
                // timestamp in the future (negative delta) is also STALE.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long delta = now - playlistLoader.timestamp;
                    if ((0 < maxLoadTimestampDifference) && ((0 > delta) || (delta > maxLoadTimestampDifference))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistLoader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces any reader. Because status is now SAVING, onDestroy will not cancel this write.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (null != playlistLoader) {
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Send broadcast to UI thread
                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
