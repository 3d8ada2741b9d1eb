/*
 * Plays one audio section through AudioplayerActivity, routing playlist state to this section's
 * PlaylistManager and supplying per-item callbacks. Its track info callbacks fill the info fields,
 * set mInfoDialogVisible and call showDialog(2), so that onCreateDialog(2) formats those fields
 * into the track info dialog.
 */
package com.privibex.populer.nolemot;

import android.app.Dialog;
import android.content.Intent;

/**
 * An audio player section with its own PlaylistManager. Its track info shows the artist, album
 * and year.
 */
public class Audioplayer_1606226918_6f50de9d9d extends AudioplayerActivity {

    /**
     * Set only by this section's callbacks: title and description come from the AudioItem, artist,
     * album and year from TrackInfo or empty strings, and the comment is always empty.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /** Set once the info fields hold a track's info, so that dialog 2 can show them. */
    boolean mInfoDialogVisible;

    public Audioplayer_1606226918_6f50de9d9d() {
        super(new int[] {R.array.Audioplayer_1606226918_6f50de9d9d_files,
                        R.array.Audioplayer_1606226918_6f50de9d9d_titles,
                        R.array.Audioplayer_1606226918_6f50de9d9d_descriptions,
                        R.array.Audioplayer_1606226918_6f50de9d9d_track_types},
                Audioplayer_1606226918_6f50de9d9d_PlaylistManager.class,
                Audioplayer_1606226918_6f50de9d9d_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Loading and playlist get and set go to static PlaylistManager methods, so the playlist
        // is kept by that class, not by this activity.
        return Audioplayer_1606226918_6f50de9d9d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1606226918_6f50de9d9d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606226918_6f50de9d9d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.ResultListener createResultListener(AudioItem item) {
        return new Audioplayer_1606226918_6f50de9d9d_ResultListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1606226918_6f50de9d9d_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1606226918_6f50de9d9d_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        // The failure callback leaves the info fields and the flag as they were.
        return new Audioplayer_1606226918_6f50de9d9d_TrackInfoFailure(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Without the flag, id 2 falls to the base class like any other id; with a null TrackInfo,
        // the artist line is info_artist formatted with an empty string.
        if (id == 2 && mInfoDialogVisible) {
            return createTrackInfoDialog(infoTitle,
                    getString(R.string.info_artist, infoArtist),
                    getString(R.string.info_album, infoAlbum),
                    getString(R.string.info_year, infoYear),
                    getString(R.string.info_comment, infoComment),
                    getString(R.string.info_description, infoDescription));
        }
        return super.onCreateDialog(id);
    }
}
