package com.privibex.populer.nolemot;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * What the audio player sections do alike. A section's playlist is loaded through its
 * PlaylistManager; the first time, it is expanded from the section's string arrays and saved.
 * Its tracks are listed with their download status. A tap plays a track through AudioService; a
 * long tap offers the track's info and its download through AudioCacheService, which keeps the
 * section's own cache file. Dialog 3 shows while a track's info is read, dialog 2 shows the
 * info in the section's own fields.
 */
public abstract class AudioplayerActivity extends AppCompatActivity {

    static final String PLAYLIST_EXTRA_PREFIX = "com.privibex.populer.nolemot.PlaylistManager.extra.";
    /** How long reading a track's info may take before it is given up. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;

    /** The message of the last track that could not be played. */
    String errorMessage;
    AudioCacheService cacheService;
    /** The section's playlist, once loaded or expanded. */
    Playlist playlist;
    final Handler handler = new Handler();
    /** The timeout of the track info being read, or null when none is. */
    Runnable trackInfoTimeout;

    final int[] trackArrays;
    final Class<?> playlistManager;
    final String actionPrefix;
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * @param trackArrays     the section's arrays of files, titles, descriptions and track types
     * @param playlistManager the PlaylistManager service that keeps the section's playlist
     * @param actionPrefix    the prefix of that service's actions
     */
    AudioplayerActivity(int[] trackArrays, Class<?> playlistManager, String actionPrefix) {
        this.trackArrays = trackArrays;
        this.playlistManager = playlistManager;
        this.actionPrefix = actionPrefix;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract ResultLoader.ResultListener createResultListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /** Shows dialog 2 with the item's own fields only. */
    abstract Runnable createNoTrackInfo(AudioItem item);

    /** Removes dialog 3 and says that the track info could not be read. */
    abstract Runnable createTrackInfoFailure();

    /** The section's id: its playlist's id and the base name of its files. */
    String getSectionId() {
        return getClass().getSimpleName();
    }

    // The steps that the section's listeners take.

    /** Drops dialog 2, so that it is built again from the new fields. */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /** Cancels the pending timeout of the track info. */
    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /** Ends the track info request: a late answer to it is ignored. */
    void endTrackInfoRequest() {
        trackInfoTimeout = null;
    }

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist(getSectionId(), getTitle().toString()));
                Intent expand = new Intent(actionPrefix + "action.EXPAND", null,
                        AudioplayerActivity.this, playlistManager);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", getSectionId() + ".playlist");
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = getCurrentPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(getSectionId() + ".cache");
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = playlist.tracks.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(getStatusText(item));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ResultLoader(AudioplayerActivity.this, cacheService)
                                .load(item, createResultListener(item));
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showTrackMenu(item);
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return playlist != null ? playlist.tracks.size() : 0;
            }
        };
        list.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
        cacheFilter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        startService(createLoadIntent(getSectionId() + ".playlist"));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    String getStatusText(AudioItem item) {
        CacheItem.CacheItemStatus status = cacheService != null
                ? cacheService.getItem(item.url).status : CacheItem.CacheItemStatus.READY;
        switch (status) {
            case QUEUED:
                return getString(R.string.status_queued);
            case DOWNLOADING:
                return getString(R.string.status_downloading);
            case DOWNLOADED:
                return getString(R.string.status_downloaded);
            case CANCELLED:
                return getString(R.string.status_cancelled);
            case ERROR:
                return getString(R.string.status_error);
            default:
                return item.description;
        }
    }

    void play(AudioItem item, LoadResult result) {
        if (result != null) {
            startService(AudioService.createPlayIntent(this, item, result.location, playlist.id));
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    void showTrackMenu(final AudioItem item) {
        CharSequence[] actions = {getString(R.string.track_info), getString(R.string.download),
                getString(R.string.cancel_download), getString(R.string.delete_download)};
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showTrackInfo(item);
                        } else if (which == 2) {
                            if (cacheService != null) {
                                cacheService.cancelDownload(item.url);
                            }
                        } else {
                            Intent intent = new Intent(AudioplayerActivity.this, AudioCacheService.class);
                            intent.setAction(which == 1 ? AudioCacheService.ACTION_DOWNLOAD
                                    : AudioCacheService.ACTION_DELETE);
                            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.url);
                            startService(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * Shows dialog 3 while the track's tags are read off the main thread, from its cached file
     * or its URL; then dialog 2, or a toast when they can't be read in time.
     */
    void showTrackInfo(final AudioItem item) {
        handler.removeCallbacks(trackInfoTimeout);
        showDialog(3);
        final Runnable failure = createTrackInfoFailure();
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (trackInfoTimeout == this) {
                    trackInfoTimeout = null;
                    failure.run();
                }
            }
        };
        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);

        String cachedPath = ResultLoader.getCachedPath(cacheService, item.url);
        final String location = cachedPath != null ? cachedPath : item.url;
        new Thread("TrackInfo") {
            @Override
            public void run() {
                Runnable report;
                try {
                    final TrackInfo info = TrackInfo.read(location);
                    report = info == null ? createNoTrackInfo(item) : new Runnable() {
                        @Override
                        public void run() {
                            createTrackInfoListener(item).onTrackInfo(info);
                        }
                    };
                } catch (RuntimeException e) {
                    report = new Runnable() {
                        @Override
                        public void run() {
                            cancelTrackInfoTimeout();
                            endTrackInfoRequest();
                            failure.run();
                        }
                    };
                }
                final Runnable answer = report;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored when the request timed out or another one replaced it.
                        if (trackInfoTimeout == timeout) {
                            answer.run();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Builds dialog 2 from a section's fields: a title and one line a field.
     */
    Dialog createTrackInfoDialog(String title, String... lines) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(TextUtils.join("\n", lines))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
