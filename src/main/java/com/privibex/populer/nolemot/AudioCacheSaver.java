/*
 * Each save request runs on the IntentService worker thread. It looks up the map that
 * AudioCacheService.getCacheMap returns for the requested file name and serializes it with
 * writeMap into the app's private files. It then sends a local broadcast. The service stays in the
 * foreground with createNotification, which AudioCacheUpdater reuses under the same notification
 * id.
 */
package com.privibex.populer.nolemot;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map AudioCacheService registered under a cache file's name to that file of the
 * app's files directory, then broadcasts SAVED or ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.privibex.populer.nolemot.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // This goes through AudioCacheMap's synchronized writeObject, so the map is locked
            // while written. Its callbacks are transient and not stored.
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    /**
     * The notification of the cache's file services, which are started in the foreground.
     */
    static Notification createNotification(Context context) {
        // The notification is built on AudioCacheService's channel id. setOnlyAlertOnce keeps
        // later posts under the same id from alerting again.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is put in the foreground before any intent is handled. Saver and Updater
        // share R.id.audio_cache_notification and so share one notification.
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR, so a file name with no registered map reports ERROR without
        // writing anything.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is copied back, unlike the loader, which copies every extra of the
        // request.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
