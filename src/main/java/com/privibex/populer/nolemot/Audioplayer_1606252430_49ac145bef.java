/*
 * Plays one audio section through AudioplayerActivity, sending loading and playlist state to this
 * section's PlaylistManager through its loadIntent, getLoadedPlaylist and setLoadedPlaylist
 * methods. Track info callbacks fill the track fields, set trackInfoShown and call showDialog(2)
 * for onCreateDialog to format. The failure callback only removes dialog 3 and shows a toast.
 */
package com.privibex.populer.nolemot;

import android.app.Dialog;
import android.content.Intent;

/**
 * An audio player section with its own PlaylistManager. Its track info shows the artist, album
 * and genre.
 */
public class Audioplayer_1606252430_49ac145bef extends AudioplayerActivity {

    /**
     * trackTitle and trackUrl come from the AudioItem. Artist, album and genre come from
     * TrackInfo, or are empty strings when it is null. trackComment is always empty.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /** Set once the info fields hold a track's info, so that dialog 2 can show them. */
    boolean trackInfoShown;

    /**
     * The arrays are passed in the same order as in the other two sections.
     */
    public Audioplayer_1606252430_49ac145bef() {
        super(new int[] {R.array.Audioplayer_1606252430_49ac145bef_files,
                        R.array.Audioplayer_1606252430_49ac145bef_titles,
                        R.array.Audioplayer_1606252430_49ac145bef_descriptions,
                        R.array.Audioplayer_1606252430_49ac145bef_track_types},
                Audioplayer_1606252430_49ac145bef_PlaylistManager.class,
                Audioplayer_1606252430_49ac145bef_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1606252430_49ac145bef_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1606252430_49ac145bef_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606252430_49ac145bef_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ResultLoader.ResultListener createResultListener(AudioItem item) {
        return new Audioplayer_1606252430_49ac145bef_ResultListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1606252430_49ac145bef_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1606252430_49ac145bef_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1606252430_49ac145bef_TrackInfoFailure(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Genre takes the place of the year shown by the 1606226918 section, and the URL takes the
        // place of its description. Before trackInfoShown is set, id 2 goes to the base class.
        if (id == 2 && trackInfoShown) {
            return createTrackInfoDialog(trackTitle,
                    getString(R.string.info_artist, trackArtist),
                    getString(R.string.info_album, trackAlbum),
                    getString(R.string.info_genre, trackGenre),
                    getString(R.string.info_comment, trackComment),
                    getString(R.string.info_url, trackUrl));
        }
        // Every other id, 3 included, goes to the base class.
        return super.onCreateDialog(id);
    }
}
