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

public class Audioplayer_1606252430_49ac145bef_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below is built from this prefix, so changing it changes
     * the actions that senders and receivers must match. The extra keys are separate literals and
     * do not use it.
     */
    public static String getActionPrefix() {
        return "com.privibex.populer.nolemot.Audioplayer_1606252430_49ac145bef.PlaylistManager.";
    }

    /**
     * Broadcast actions are the prefix plus "broadcast." plus a name, e.g. the prefix followed by
     * "broadcast.ERROR" for background errors.
     */
    static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST_MGR = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BACKGROUND_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "com.privibex.populer.nolemot.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.privibex.populer.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.privibex.populer.nolemot.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.privibex.populer.nolemot.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privibex.populer.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.privibex.populer.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privibex.populer.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.privibex.populer.nolemot.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.privibex.populer.nolemot.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is kept in these preferences as well as in the field, so other components can read it
     * through readStatus without binding to the service.
     */
    static final String SHARED_PREFERENCES_NAME = "com.privibex.populer.nolemot.Audioplayer_1606252430_49ac145bef.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    private static Playlist loadedPlaylist = null; // static because it may be assigned by outside classes

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1606252430_49ac145bef_PlaylistManager() {
        super("Audioplayer_1606252430_49ac145bef_PlaylistManager");
    }

    /**
     * Request playlist loading via Intent. It will be loaded in the background. A "playlist
     * loaded" broadcast Intent will be fired on success.
     *
     * @param context  used to create the Intent
     * @param playlistFilename  name of playlist file to load
     *
     * @return  Intent that will directly trigger loading of a playlist
     */
    static Intent loadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1606252430_49ac145bef_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Specify that any existing playlist should be reloaded, even if cached value is fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file in the background.
     *
     * @param playlistFileName  the name of the playlist file to load
     * @param maxAgeMillis  the maximum acceptable age for a cached playlist, in milliseconds.
     *                     Non-positive values disable the age check.
     *
     * @return loaded playlist, or <code>null</code> if none loaded
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        // The result is null when the file is missing, cannot be read, is stale, or loading was
        // cancelled or failed; callers treat null as "not loaded".
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the file's timestamp is compared against
                // the moment loading started.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, playlistFileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long playlistAge = currentTime - this.loader.timestamp;
                    // A non-positive maximum reads the file whatever its age. Otherwise the age
                    // must lie in [0, max]: with a one-day max (86400000 ms), a file written 2
                    // hours ago (7200000 ms) is read. A timestamp in the future gives a negative
                    // age and counts as stale.
                    if ((maxAgeMillis <= 0L) || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
                        playlist = this.loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // Propagate reloaded playlist to any dependent services
                        AudioService.onPlaylistLoaded(playlist);
                    } else if (maxAgeMillis > 0L) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Accesses cross-Activity state variable for playlist expansion.
     *
     * @return true if another Activity initiated playlist expansion and it hasn't finished or otherwise changed status
     */
    static boolean isExpanding(ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Default status is unknown, i.e. the given ContextWrapper did not provide any preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)) {
            // The stored string must be a PlaylistStatus name as written by writeStatusPref;
            // Enum.valueOf throws IllegalArgumentException for any other value.
            String statusStr = prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Accesses cross-Activity state variable for playlist loading.
     *
     * @return true if another Activity initiated playlist loading or PlaylistManager is expanding an existing playlist,
     *         and it hasn't finished or otherwise changed status
     */
    static boolean isLoading(ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        // EXPANDING counts as loading and saving, because an expand may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Accesses cross-Activity state variable for playlist saving.
     *
     * @return true if another Activity initiated playlist saving or PlaylistManager is expanding an existing playlist,
     *         and it hasn't finished or otherwise changed status
     */
    static boolean isSaving(ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the status and stores it as cross-Activity state.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows it.
        writeStatusPref(SHARED_PREF_STATUS_KEY, newStatus);
    }

    /**
     * Saves a preference that can be retrieved from bound Activity classes, using the same Activity Context.
     * Used for cross-Activity communication.
     * @param statusKey choose a suitable preference keyword, e.g. {@value #SHARED_PREF_STATUS_KEY}
     * @param newStatus the new PlaylistManager status
     */
    private void writeStatusPref(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Fires a broadcast message when the PlaylistManager finishes saving a playlist.
     *
     * @param playlistFilename name of playlist file
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastMsg = new Intent();
        broadcastMsg.setAction(ACTION_PLAYLIST_SAVED);
        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMsg.putExtra(EXTRA_FILENAME, playlistFilename);
        this.localBroadcastManager.sendBroadcast(broadcastMsg);
    }

    /**
     * Fires a broadcast message for an error condition.
     *
     * @param filename triggering this error condition, if known
     * @param playlistId of the playlist triggering this error condition, if known
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS carries the current status field, so callers set the failure status with
        // updateStatus before calling this. Null filename or id extras are omitted rather than
        // sent as null.
        Intent broadcastMsg = new Intent();
        broadcastMsg.setAction(ACTION_BACKGROUND_ERROR);
        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMsg.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastMsg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastMsg);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Static setter allows other classes to override default/restored playlist
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        // Static getter allows other classes to access the loaded playlist
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String targetFilename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && targetFilename != null && !"".equals(targetFilename)) {
            updateStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, targetFilename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(targetFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(targetFilename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loading is cancelled only by setting the loader state; the worker thread sees it when it
        // checks isCancelled.
        if (status != PlaylistStatus.SAVING &&
                ( (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving()))) {
            // It is safe to cancel loading from disk unless we are currently saving a playlist
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) &&
                (this.expander.isPending() || this.expander.isRunning())) {
            // Cancel expanding the playlist if it is still in progress
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets the file/playlist identifiers from the Intent's extended data
        if (workIntent != null) {

            final String action = workIntent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long playlistMaxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist savedPlaylist = loadPlaylist(playlistFilename, playlistMaxAgeMillis);
                    // Cancellation is checked after the load returns, because onStartCommand or
                    // onDestroy may cancel from the main thread while loadPlaylist runs.
                    if (!this.cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (savedPlaylist != null) {
                            Intent broadcastMsg = new Intent();
                            broadcastMsg.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a successful, uncancelled
                            // load.
                            loadedPlaylist = savedPlaylist;
                            broadcastMsg.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastMsg);
                        } else {
                            Intent broadcastMsg = new Intent();
                            broadcastMsg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastMsg.putExtra(EXTRA_STATUS, status.name());
                            broadcastMsg.putExtra(EXTRA_FILENAME, playlistFilename);
                            this.localBroadcastManager.sendBroadcast(broadcastMsg);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    // No name associated with the error
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expands the loaded playlist with the resource arrays given as extras; the filename is only used for saving.
                final Playlist sourcePlaylist = loadedPlaylist;

                if (sourcePlaylist != null) {

                    final String loadedPlaylistId = sourcePlaylist.id;
                    // The extras default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for id 0, so all four resource ids must be
                    // supplied.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String targetFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving is requested it then reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveFile = !"".equals(targetFilename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // The cancelled flag is never reset on this instance, so after a cancel every
                    // later expand on it fails immediately.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] playlistUrls = resources.getStringArray(filesResId);
                                String[] playlistLabels = resources.getStringArray(titlesResId);
                                String[] playlistDescrs = resources.getStringArray(descrsResId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                                // Sort settings and modification time are copied so the expanded
                                // playlist keeps the source playlist's ordering metadata.
                                this.expander.sortKey = sourcePlaylist.sortKey;
                                this.expander.sortVersion = sourcePlaylist.sortVersion;
                                this.expander.sortOrder = sourcePlaylist.sortOrder;
                                this.expander.lastModified = sourcePlaylist.lastModified;
                                expandedPlaylist = this.expander.expand(playlistUrls, playlistLabels, playlistDescrs, playlistTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, since expander.cancel may be
                    // called from the main thread during expand.
                    if (this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);

                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Propagate expanded playlist to any dependent services
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Playlist expansion fires a playlist expanded message to make sure all interested parties are notified.
                            Intent broadcastMsg = new Intent();
                            broadcastMsg.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastMsg);
                        }
                        // Save playlist to target file if requested
                        if (saveFile) {
                            savePlaylist(expandedPlaylist, targetFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // If nothing is loaded, loadedPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_MGR.equals(action)) {
                // Handled directly in onStartCommand, which is not enqueued
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a queued action is still running on the worker thread.
        if (intent != null && ACTION_CANCEL_PLAYLIST_MGR.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }

            // Cancel this IntentService instance, rather than just the actions we facilitate
            stopSelf();
        }

        // The cancel intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
