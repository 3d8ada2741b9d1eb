/*
 * Each load request runs on the IntentService worker thread. It reads the named file from the
 * app's private files with Java serialization and hands the map to AudioCacheService.putCacheMap
 * under that file name. It then reports the outcome as a local broadcast. AudioCacheUpdater also
 * uses readMap when AudioCacheService holds no map for a file.
 */
package com.privibex.populer.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads an audio cache file of the app's files directory and registers its map with
 * AudioCacheService under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.privibex.populer.nolemot.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException before the try, so it reaches callers
        // unwrapped and they can tell a missing file from a broken one.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            // A missing class or an object that is not an AudioCacheMap both become IOException,
            // so callers handle one type.
            throw new IOException(e);
        } catch (ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, readMap(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a successful read sends the action "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including the file name, so receivers can match the
        // reply to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
