/*
 * Keeps one in-memory AudioCacheMap of audio items for the current cache file and coordinates the
 * worker services that load, save and update cache files and download items. Requests come in as
 * onStartCommand actions or as calls from bound clients. The service starts AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater or FileDownloader, hears their results through four
 * local-broadcast receivers registered in onCreate, and then sends its own AudioCache broadcasts.
 * State shared across these paths includes cacheMap, currentFilename, the loading, saving and
 * queued file names, and the pendingDownloads set with the activeDownloads counter that keeps the
 * foreground notification up. A static cacheMaps registry holds maps by cache file name, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.privibex.populer.nolemot;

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

/**
 * Works as a started service (onStartCommand actions) and as a bound one (onBind wraps this
 * instance in a ServiceBinder); the public final methods are the bound-client API and all act on
 * whatever cacheMap currently holds.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Handles AudioCacheLoader results for two kinds of load: a normal load started by startLoader
     * and tracked in loadingFileName, and a preload started by preloadCacheFile with
     * MERGE_AND_DELETE set, which is not tracked in loadingFileName.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.privibex.populer.nolemot.extra.MERGE_AND_DELETE", false);

                    // Preload path: the map registered under the preloaded name is adopted as the
                    // live map, and the preloaded file itself is then deleted.
                    if (mergeAndDelete) {
                        boolean updated = false;

                        // Preloading the file that is already current changes nothing; likewise,
                        // if no map is registered under filename, updated stays false and nothing
                        // is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

                            if (map != null) {
                                // The adopted map must report deletions and status changes through
                                // this service, just like a map created here.
                                map.deleteCallback = mapCallback;
                                map.statusListener = cacheStatusListener;

                                // Entries of the current map are merged into the loaded one
                                // through mergeFrom; this is skipped when both references are the
                                // same object or no current map exists.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }

                                cacheMap = map;
                                // The merged map is registered under currentFilename, not under
                                // the preloaded name, so from now on it is what the current file
                                // saves; putCacheMap ignores the call while currentFilename is
                                // empty.
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the removal runs asynchronously through
                                // FileRemover, and its result is ignored.
                                File file = getFileStreamPath(filename);
                                String mapPath = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileRemover remover = new FileRemover(new FileRemover.RemoveCallback() {
                                        @Override
                                        public void onCheckResult(boolean success) {
                                            // the result of removing the merged cache file is not used
                                        }
                                    });

                                    remover.execute(new String[] {
                                        mapPath
                                    });
                                }

                                // Recording the name as not found makes isNotFound true for it, so
                                // later preloadCacheFile calls for this name start no loader.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // Drops the registry entry for the merged file so a later
                                // getCacheMap for that name returns null.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                updated = true;
                            }
                        }

                        if (updated) {
                            // Moving lastChangeTime past lastSaveTime makes hasChangedSinceSave
                            // true, so the next saveIfChanged writes the merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A normal load result is used only when it is for the current file; a
                        // result for a file the service has switched away from is ignored.
                        if (filename.equals(currentFilename)) {
                            // With load true, switchCacheFile adopts the map registered under
                            // filename and merges the current map into it before making it live.
                            switchCacheFile(filename, true);

                            // The file just loaded no longer needs a queued load.
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFileName lets startLoader accept this same file
                            // again later.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A cancel is only reported when it is for the load currently in flight.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.privibex.populer.nolemot.extra.MERGE_AND_DELETE",
                    false);

                // A missing preload file is marked so it is not preloaded again; a missing file on
                // a normal load reaches listeners only as a generic error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.privibex.populer.nolemot.extra.MERGE_AND_DELETE",
                    false);

                // Preload errors are dropped without marking the file, so a later preloadCache may
                // try that file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each terminal result (saved, cancelled or error) for the
     * save in flight clears savingFileName and then starts any load left waiting in
     * queuedFilename.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privibex.populer.nolemot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Results for a file other than savingFileName are ignored; startSaver overwrites
                // savingFileName when a save of another file begins, so only the latest save is
                // tracked.
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime moves only on success, so after a cancel or an error
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater is started from FileDownloaderReceiver for
     * downloads that belong to a cache file other than the current one; this receiver fires
     * autoplay and settles the pending-download bookkeeping.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privibex.populer.nolemot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.privibex.populer.nolemot.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.privibex.populer.nolemot.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.privibex.populer.nolemot.extra.AUTOPLAY", false);

                    // The autoplay PendingIntent travels in the extras copied from the downloader
                    // intent; a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.privibex.populer.nolemot.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only a download this service counted as pending gives back an
                    // activeDownloads slot; any other key is just rebroadcast as downloaded.
                    boolean pending = isPending(key);

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped to null when it becomes empty; isPending
                                // treats null as empty and addPendingDownload creates a new set.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads = activeDownloads - 1;

                        // When the last counted download ends, any unsaved change is saved and the
                        // foreground notification is removed. For example, two downloads give a
                        // count of 2; the first result takes it to 1 with no effect, and the
                        // second takes it to 0, saves and calls stopForeground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.privibex.populer.nolemot.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads = activeDownloads - 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.privibex.populer.nolemot.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads = activeDownloads - 1;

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
     * Handles FileDownloader broadcasts. cacheMatch is true when the cache file name sent with the
     * download request equals the current file; events for other cache files are only applied here
     * when the current map also contains the URI.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.privibex.populer.nolemot.extra.AUDIO_CACHE_FILENAME");
            boolean cacheMatch = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.privibex.populer.nolemot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // Marks the item as downloading and adds it to the pending set; ArraySet ignores
                // the URI if downloadItem already added it.
                if (fromUri != null && fromUri.length() > 0 && (cacheMatch || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    AudioCacheService.this.cacheMap.setStatus(fromUri,
                        CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.privibex.populer.nolemot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    // For the current cache file the download is always treated as counted, while
                    // for another file it counts only if this service has it in pendingDownloads.
                    boolean pending = true;

                    if (cacheMatch || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The entry is flagged as downloaded before its status changes, so
                        // listeners told about DOWNLOADED see a downloaded item.
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri,
                            CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.privibex.populer.nolemot.extra.AUTOPLAY", 
                            false);

                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.privibex.populer.nolemot.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        if (!cacheMatch) {
                            pending = isPending(fromUri);
                        }

                        // The URI leaves the pending set even when it was not counted, so
                        // isPending is false for it afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            activeDownloads = activeDownloads - 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so that file is updated separately
                    if (!cacheMatch) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The updater is started only when the cache file name, the URI and the
                        // target path are all present and non-empty.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && 
                            !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.privibex.populer.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
                                getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every downloader extra, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, onto the updater intent; the three putExtra
                                // calls below then set the file name, key and path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.privibex.populer.nolemot.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.privibex.populer.nolemot.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.privibex.populer.nolemot.extra.PATH", toPath);
                            // A service started with startForegroundService must call
                            // startForeground soon after on API 26 and later, under the platform
                            // rule for that call.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // The progress label is the file name part of TO_PATH.
                if (fromUri != null && fromUri.length() > 0 && (cacheMatch || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.privibex.populer.nolemot.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.privibex.populer.nolemot.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String label;

                    if (toPath != null) {
                        label = toPath;

                        // Takes the text after the last '/' (or, if none, after the last '\\').
                        // For example, "/data/cache/a.mp3" has its last '/' at 11, so k becomes 12
                        // and the label is "a.mp3"; a path ending in a separator gives "", and a
                        // path with no separator is used whole.
                        int k = label.lastIndexOf('/');

                        if (k < 0) {
                            k = label.lastIndexOf('\\');
                        }

                        if (k >= 0) {
                            k++;
                            int end = label.length();

                            if (k < end) {
                                label = label.substring(k, end);
                            }
                            else {
                                label = "";
                            }
                        }
                    }
                    else {
                        label = "";
                    }

                    // The shared builder is reused and posted under the same id as
                    // startForeground, so each update replaces the foreground notification instead
                    // of adding a new one.
                    Notification notif = getNotificationBuilder().setContentText(label).
                    setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            }
            else if ("com.privibex.populer.nolemot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (cacheMatch || cacheMap.contains(fromUri))) {

                    AudioCacheService.this.cacheMap.setStatus(fromUri,
                        CacheItem.CacheItemStatus.CANCELLED);

                    // As with DOWNLOADED, a cancel for the current file always gives back a slot,
                    // while a cancel for another file does so only when the URI was pending here.
                    boolean pending = true;

                    if (!cacheMatch) {
                        pending = isPending(fromUri);
                    }

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads = activeDownloads - 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.privibex.populer.nolemot.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (cacheMatch || cacheMap.contains(fromUri))) {

                    AudioCacheService.this.cacheMap.setStatus(fromUri,
                        CacheItem.CacheItemStatus.ERROR);

                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A downloader message is sent in the FILE extra of BROADCAST_ERROR; with no
                    // message, broadcastError sends an empty FILE extra.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_ERROR);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.privibex.populer.nolemot.extra.FILE", errorMsg);
                        localBroadcastManager.sendBroadcast(msg);
                    }
                    else {
                        broadcastError();
                    }

                    boolean pending = true;

                    if (!cacheMatch) {
                        pending = isPending(fromUri);
                    }

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads = activeDownloads - 1;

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
     * Built once by getNotificationBuilder and shared by the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file whose save is in flight, or "" when none; startSaver refuses to start a second
     * save of this name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file whose normal load is in flight, or "" when none; loader results for other names
     * are ignored.
     */
    private String loadingFileName;
    /**
     * Name of a load waiting for the running save to finish; the saver receiver starts it and
     * resets this to "".
     */
    private String queuedFilename = "";
    /**
     * URIs whose downloads this service is tracking; null whenever there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last status change or merge; compared with lastSaveTime by hasChangedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads started by downloadItem that have not finished. It never goes below
     * zero.
     */
    private int activeDownloads;

    /**
     * Carries both the worker results heard by the four receivers and every event this service
     * sends; local broadcasts stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file backing cacheMap, "" until the first switch; download and cancel
     * requests carry it so results can be matched back through cacheMatch.
     */
    private String currentFilename = "";
    /**
     * Process-wide registry of maps by cache file name, created lazily by putCacheMap as a
     * ConcurrentHashMap; it stays null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When set, it is told about each status change after the broadcast has gone out.
     */
    private CacheStatusListener externalListener;

    /**
     * Attached to every map the service creates or adopts, so deletions reported by the map become
     * BROADCAST_DELETED or an error message broadcast.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleteResult(String fromUri, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                }
                else {
                    AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                        path));
                }
            }
        };

    /**
     * Created in a field initializer before onCreate runs; the status listener is attached later
     * in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

    /**
     * Any status change counts as an unsaved change, is broadcast, and is then forwarded to
     * externalListener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);

                if (externalListener != null) {
                    externalListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Size given to each new AudioCacheMap created in this service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each foreground start counts one active download; the count is given back by the receivers
     * when a download ends, or at the end of downloadItem when no download was started.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads = activeDownloads + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reads the flag stored under "notfound_" plus the name in this service's private preferences;
     * a null or empty name gives false.
     */
    private static boolean isNotFound(Context context, String path) {
        boolean ret = false;

        if (path != null && path.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);

            if (pref != null) {
                String key = PREF_NOTFOUND_PREFIX + path;
                ret = pref.getBoolean(key, ret);
            }
        }

        return ret;
    }

    /**
     * apply() writes the flag asynchronously, but later reads through SharedPreferences in this
     * process see it at once.
     */
    private static void markNotFound(Context context, String path) {
        if (path != null && path.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    String key = PREF_NOTFOUND_PREFIX + path;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored.
     */
    public static void putCacheMap(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheFilename, map);
                }
                else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String cacheFilename) {
        AudioCacheMap ret = null;

        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps != null) {
                ret = cacheMaps.get(cacheFilename);
            }
        }

        return ret;
    }

    /**
     * Skips a save of the file already being saved. A save of a different file replaces
     * savingFileName, so the saver receiver then accepts results for only the newer file.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                        !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver is started.
            putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the live map under the given name; a null or empty name starts nothing.
     */
    private void saveCacheFile(String cacheFilename) {
        startSaver(cacheFilename, cacheMap);
    }

    /**
     * With no map registered under the name, a fresh empty map is created, registered and loaded
     * from the file; with a registered map, that map is adopted, and when load is true the current
     * map is merged into it first.
     */
    private void switchCacheFile(String cacheFilename, boolean load) {
        boolean start = false;
        AudioCacheMap altMap = getCacheMap(cacheFilename);

        if (altMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(cacheFilename, cacheMap);
            start = true;
        }
        else {
            altMap.deleteCallback = mapCallback;
            altMap.statusListener = cacheStatusListener;

            if (load && cacheMap != null && altMap != cacheMap) {
                altMap.mergeFrom(cacheMap);
            }

            cacheMap = altMap;
        }

        // currentFilename is set before startLoader, because the LOADED handler accepts a normal
        // load only when its name equals currentFilename.
        currentFilename = cacheFilename;

        if (start) {
            startLoader(cacheFilename);
        }
    }

    /**
     * Starts a loader with MERGE_AND_DELETE through startService; it is not tracked in
     * loadingFileName, and files already marked not found and the current file are skipped.
     */
    private void preloadCacheFile(String cacheFilename) {
        boolean notFound = false;

        if (cacheFilename.length() > 0) {
            notFound = isNotFound(AudioCacheService.this, cacheFilename);
        }

        if (!notFound && !cacheFilename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, cacheFilename);
            intent.putExtra("com.privibex.populer.nolemot.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * A file whose load is already in flight is not started again; starting a load also clears a
     * matching queued load.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Saves under currentFilename; while that is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_LOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastError() {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.privibex.populer.nolemot.extra.FILE", "");
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_ERROR_MESSAGE, message);
        msg.putExtra("com.privibex.populer.nolemot.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ALREADY_IN_CACHE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromUri);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_DOWNLOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromUri);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_DOWNLOADING);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromUri);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * The status travels as its enum name, which receivers can turn back with
     * CacheItemStatus.valueOf.
     */
    void broadcastStatusChange(String filename, CacheItem.CacheItemStatus status) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_STATUS_CHANGE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        msg.putExtra("com.privibex.populer.nolemot.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_DELETED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromUri);
        msg.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * The builder is created once; because setContentText changes this shared builder,
     * downloadItem resets the text to "" before each foreground start.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use, since the receivers null it when it empties; ArraySet keeps a
     * single copy of a repeated key.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Both times start at 0, so this stays false until the first change. For example, a change at
     * 1000 and a save at 1500 give false, and a further change at 2000 gives true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onUnbind returns true, so the system calls onRebind when clients bind again to this
        // instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the channel uses low importance, is hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);

            notificationManager.createNotificationChannel(nc);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY_MAP placeholder with a fresh
        // map of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
        }

        // The field initializer does not attach the listener, so it is attached here.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.privibex.populer.nolemot.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privibex.populer.nolemot.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privibex.populer.nolemot.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.privibex.populer.nolemot.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privibex.populer.nolemot.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.privibex.populer.nolemot.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privibex.populer.nolemot.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privibex.populer.nolemot.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight names start as "" here, so that a broadcast carrying an empty name
                // cannot match them.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privibex.populer.nolemot.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.privibex.populer.nolemot.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.privibex.populer.nolemot.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.privibex.populer.nolemot.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late worker result can change state while
        // the service is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved change is handed to a saver under currentFilename; the saver receiver is
        // already gone, so this service does not hear the result.
        saveIfChanged();

        // Detaching the callbacks stops the map from calling back into this destroyed service;
        // with cacheMap null, getItem, getItemPath and the other bound methods return their empty
        // defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        boolean onlyIfChanged;
        // Dispatches on the action; START_NOT_STICKY means the system does not recreate the
        // service just to redeliver a command after killing it.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // do nothing
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing file name falls back to the current file; when both are empty, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true.
            if (onlyIfChanged) {
                if (hasChangedSinceSave()) {
                    saveCacheFile(filename);
                }
            }
            else {
                saveCacheFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Same fallback as for saving; startLoader ignores a null or empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra("com.privibex.populer.nolemot.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.privibex.populer.nolemot.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared cacheMap.
     */
    public final CacheItem getItem(String key) {
        CacheItem ret;

        if (cacheMap != null) {
            ret = cacheMap.getItem(key);
        }
        else {
            ret = CacheItem.empty();
        }

        return ret;
    }

    public final boolean hasItem(String key) {
        boolean exists;

        if (cacheMap != null) {
            exists = cacheMap.contains(key);
        }
        else {
            exists = false;
        }

        return exists;
    }

    public final boolean isItemCached(String key) {
        boolean ret;

        if (cacheMap != null) {
            ret = cacheMap.isCached(key);
        }
        else {
            ret = false;
        }

        return ret;
    }

    public final String getItemPath(String key) {
        String ret;

        if (cacheMap != null) {
            ret = cacheMap.getPath(key);
        }
        else {
            ret = "";
        }

        return ret;
    }

    public final String getItemTempPath(String key) {
        String path;

        if (cacheMap != null) {
            path = cacheMap.getTempPath(key);
        }
        else {
            path = "";
        }

        return path;
    }

    public final String getCurrentCacheDir() {
        String dir;

        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        else {
            dir = "";
        }

        return dir;
    }

    /**
     * Switching to the current file is a no-op. With a current file set, its map is registered
     * under its name and a save starts, then the new file is adopted without merging. On the first
     * switch, with no current file, load is true, so entries gathered so far are merged into the
     * new file's map. For example, going from "a" to "b" saves "a", then adopts b's registered map
     * or loads "b" into a fresh map.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                    saveCacheFile(currentFilename);
                }
                else {
                    switchCacheFile(filename, true);
                    return;
                }
            }

            // Also reached when cacheMap is null after onDestroy, in which case no save of the old
            // file happens.
            switchCacheFile(filename, false);
        }
    }

    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            preloadCacheFile(filename);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progress, 
            CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * False when the set is null or the key is null.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && 
            pendingDownloads.contains(fromUri));
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Only queued or downloading items are cancelled. The request goes to FileDownloader with the
     * current file name, and its CANCELLED broadcast is what updates the status and gives back the
     * download slot.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);

            if (status == CacheItem.CacheItemStatus.QUEUED || 
                    status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.privibex.populer.nolemot.FileDownloader.action.CANCEL", null, 
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.privibex.populer.nolemot.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.privibex.populer.nolemot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, NetworkChecker reports no network or
     * the item is not cached. Otherwise it returns true at once, and the outcome of the
     * asynchronous removal arrives later as a deleted or error broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean ret = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                boolean cached = cacheMap.isCached(fromUri);

                if (cached) {
                    final String path = cacheMap.getPath(fromUri);

                    if (path != null && path.length() > 0) {
                        final File file = new File(path);

                        // When the file is already gone from disk, the entry is reset at once to
                        // not downloaded and READY, and no deleted broadcast is sent.
                        if (file.exists()) {
                            // The callback may run after onDestroy has cleared cacheMap.
                            final AudioCacheMap map = cacheMap;
                            FileRemover remover = new FileRemover(new FileRemover.RemoveCallback() {
                                @Override
                                public void onCheckResult(boolean success) {
                                    if (success) {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri,
                                            CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            remover.execute(new String[] {
                                path
                            });
                        }
                        else {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        }
                    }

                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Returns true when the item is already pending, already cached on disk, or a download was
     * started. Every call that passes the pending check goes foreground and counts one active
     * download; a call that starts no download gives both back before it returns.
     */
    public final boolean downloadItem(final String fromUri, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        // An item already pending returns true before going foreground, so the counter is not
        // touched.
        boolean ret = isPending(fromUri);

        if (ret) {
            return ret;
        }

        // Clears any progress label left on the shared builder by an earlier download.
        Notification notif = getNotificationBuilder().setContentText("")
            .build();
        startForegroundNotification(notif);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String filename;
            boolean cached = false;

            // The item counts as cached only when the map says so and the file at its path exists;
            // overwrite skips both checks. For example, an entry marked cached whose file was
            // removed from disk is downloaded again.
            if (!overwrite) {
                cached = cacheMap.isCached(fromUri);
            }

            if (cached && !overwrite) {
                filename = cacheMap.getPath(fromUri);
                File file = new File(filename);
                cached = file.exists();
            }

            if (cached && !overwrite) {
                // A cached hit needs no download: the entry becomes READY and listeners get
                // BROADCAST_ALREADY_IN_CACHE with its path.
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

                String path = cacheMap.getPath(fromUri);
                broadcastAlreadyInCache(fromUri, path);
                ret = true;
            }
            else {
                // With no network, ret is false, no request goes out and the slot is given back
                // below.
                ret = NetworkChecker.isAvailable();

                if (ret) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                    String fileCacheDir = cacheMap.getDirectory();
                    // mkdirs returns false when the directory already exists, so the "|| true"
                    // keeps ret true in every case.
                    ret = new File(fileCacheDir).mkdirs() || true;
                    // The temp path from createTempPath is stored on the entry before the request
                    // goes out, while the downloader receives the entry's final path as TO_PATH.
                    filename = cacheMap.createTempPath(fromUri);
                    cacheMap.setTempPath(fromUri, filename);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    String toPath = cacheMap.getPath(fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    intent.putExtra("com.privibex.populer.nolemot.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.privibex.populer.nolemot.extra.AUTOPLAY", autoplay);
                    // The current cache file name travels with the request so that
                    // FileDownloaderReceiver can compute cacheMatch for the results.
                    intent.putExtra("com.privibex.populer.nolemot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.privibex.populer.nolemot.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.privibex.populer.nolemot.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The caller's overwrite flag only bypasses the cached check above; the
                    // downloader always receives false.
                    intent.putExtra(EXTRA_OVERWRITE, false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.privibex.populer.nolemot.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    AudioCacheService.this.startService(intent);
                    // The URI is added as pending after the service is started, which makes the
                    // check below keep the slot taken at the foreground start.
                    addPendingDownload(fromUri);
                    ret = true;
                }
            }
        }

        // A call that started no download gives its slot back. For example, an offline request
        // takes the count from 0 to 1 and back to 0, and stopForeground removes the notification;
        // a cached hit does the same.
        if (!isPending(fromUri)) {
            activeDownloads = activeDownloads - 1;

            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }

        return ret;
    } // downloadItem

    public static final String EXTRA_FILENAME 
        = "com.privibex.populer.nolemot.extra.FILENAME";

    public static final String EXTRA_STATUS 
        = "com.privibex.populer.nolemot.extra.STATUS";

    /**
     * Broadcast actions this service sends through localBroadcastManager, each with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_LOADED 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_STATUS_CHANGE 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_DELETED 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ALREADY_IN_CACHE 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_DOWNLOADED 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DOWNLOADING 
        = "com.privibex.populer.nolemot.AudioCache.broadcast.DOWNLOADING";

    public static final String EXTRA_FROM_URI 
        = "com.privibex.populer.nolemot.extra.FROM_URI";

    public static final String EXTRA_TO_PATH 
        = "com.privibex.populer.nolemot.extra.TO_PATH";

    public static final String EXTRA_ERROR_MESSAGE 
        = "com.privibex.populer.nolemot.extra.ERROR_MESSAGE";

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START 
        = "com.privibex.populer.nolemot.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE 
        = "com.privibex.populer.nolemot.AudioCache.action.SAVE_CACHE";

    /**
     * Boolean extra for ACTION_SAVE_CACHE; when true, the save runs only if hasChangedSinceSave is
     * true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED 
        = "com.privibex.populer.nolemot.extra.ONLY_IF_CHANGED";

    public static final String ACTION_LOAD_CACHE 
        = "com.privibex.populer.nolemot.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM 
        = "com.privibex.populer.nolemot.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD 
        = "com.privibex.populer.nolemot.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE 
        = "com.privibex.populer.nolemot.AudioCache.action.DELETE";

    public static final String EXTRA_OVERWRITE 
        = "com.privibex.populer.nolemot.extra.OVERWRITE";

    /**
     * Preferences file holding the not-found flags, each stored under PREF_NOTFOUND_PREFIX plus
     * the cache file name.
     */
    private static final String SPREF_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Used both when the channel is created in onCreate and when the notification builder is made,
     * so the two must match.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

}
