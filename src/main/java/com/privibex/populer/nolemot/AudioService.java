/*
 * Plays one track at a time. An ACTION_PLAY intent from createPlayIntent releases any current
 * MediaPlayer, prepares a new one asynchronously on the location, and starts it in onPrepared.
 * While a track is preparing or playing, the service sits in the foreground with a notification
 * whose Stop action sends ACTION_STOP back to the service. Completion, a player error, a bad data
 * source and ACTION_STOP all go through stop, which releases the player, removes the notification
 * and stops the service. Playlist names come from a static map filled by onPlaylistLoaded and
 * onPlaylistExpanded and are read when the notification is built.
 */
package com.privibex.populer.nolemot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays one track at a time, in the foreground while it plays. Its notification names the track
 * and the playlist that holds it; the PlaylistManagers tell it of each playlist they load or
 * expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.privibex.populer.nolemot.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.privibex.populer.nolemot.AudioService.action.STOP";
    static final String EXTRA_LOCATION = "com.privibex.populer.nolemot.AudioService.extra.LOCATION";
    static final String EXTRA_TITLE = "com.privibex.populer.nolemot.AudioService.extra.TITLE";
    static final String EXTRA_PLAYLIST_ID = "com.privibex.populer.nolemot.AudioService.extra.PLAYLIST_ID";
    static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The names of the playlists the PlaylistManagers have told of, by playlist id. */
    private static final Map<String, String> playlistNames = new ConcurrentHashMap<String, String>();

    /**
     * This is the one player in use, or null between tracks. play replaces it and releasePlayer
     * clears it.
     */
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        // A later playlist with the same id replaces the stored name. ConcurrentHashMap rejects a
        // null id or name.
        playlistNames.put(playlist.id, playlist.name);
    }

    /**
     * Gets the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * Creates an Intent that plays a track from the given location, a file path or URL.
     */
    static Intent createPlayIntent(Context context, AudioItem item, String location, String playlistId) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_TITLE, item.title);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with any other action, and null intents, are ignored, which leaves current
        // playback as it is.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_PLAYLIST_ID));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop();
        }
        // If the process is killed, the system does not recreate the service, so playback is not
        // resumed.
        return START_NOT_STICKY;
    }

    private void play(String location, String title, String playlistId) {
        // The old player is released first, so its callbacks stop and only one player holds audio
        // resources.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A String data source accepts either a file path or a URL, so both cached and
            // streamed tracks work.
            player.setDataSource(location);
        } catch (IOException e) {
            e.printStackTrace();
            // On a bad source, the service stops entirely rather than staying idle in the
            // foreground.
            stop();
            return;
        }
        // This returns at once: onPrepared starts playback and onError handles a failure to
        // prepare.
        player.prepareAsync();
        String playlistName = playlistId != null ? playlistNames.get(playlistId) : null;
        // Every play posts under the same id, so the notification is replaced with the new title
        // rather than added.
        startForeground(R.id.audio_playback_notification, createNotification(title, playlistName));
    }

    private Notification createNotification(String title, String playlistName) {
        // Channels exist only from Android O. Creating one that already exists changes nothing, so
        // this can run on every play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(playlistName)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.stop),
                        PendingIntent.getService(this, 0,
                                new Intent(ACTION_STOP, null, this, AudioService.class), 0))
                .build();
    }

    /**
     * This is the single shutdown path, reached from ACTION_STOP, a bad source, completion and
     * errors.
     */
    private void stop() {
        releasePlayer();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        // The player is released in case the service is destroyed while a track is still playing.
        releasePlayer();
        super.onDestroy();
    }
}
