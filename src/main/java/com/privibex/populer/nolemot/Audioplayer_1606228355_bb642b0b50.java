/*
 * Plays one audio section through AudioplayerActivity, while its loading and playlist state go to
 * the 1606251459 PlaylistManager. Its track info callbacks fill the tag fields, set infoLoaded and
 * call showDialog(2), after which onCreateDialog(2) formats them. The failure callback only
 * removes dialog 3 and shows a toast.
 */
package com.privibex.populer.nolemot;

import android.app.Dialog;
import android.content.Intent;

/**
 * An audio player section whose playlist is kept by the 1606251459 PlaylistManager. Its track
 * info shows the title, artist and album of the file's tags.
 */
public class Audioplayer_1606228355_bb642b0b50 extends AudioplayerActivity {

    /**
     * itemName is the AudioItem's title and trackUrl its URL. Title, artist and album are the
     * TrackInfo's tags, or empty when it is null. The comment is always empty.
     */
    String trackUrl;
    String title;
    String artist;
    String album;
    String comment;
    String itemName;
    /** Set once the info fields hold a track's info, so that dialog 2 can show them. */
    boolean infoLoaded;

    /**
     * The resource arrays are this section's own, in the order files, titles, descriptions, track
     * types, while the PlaylistManager class and prefix are those of the 1606251459 manager.
     */
    public Audioplayer_1606228355_bb642b0b50() {
        super(new int[] {R.array.Audioplayer_1606228355_bb642b0b50_files,
                        R.array.Audioplayer_1606228355_bb642b0b50_titles,
                        R.array.Audioplayer_1606228355_bb642b0b50_descriptions,
                        R.array.Audioplayer_1606228355_bb642b0b50_track_types},
                Audioplayer_1606251459_dfcbf03541_PlaylistManager.class,
                Audioplayer_1606251459_dfcbf03541_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1606251459_dfcbf03541_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1606251459_dfcbf03541_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606251459_dfcbf03541_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.ResultListener createResultListener(AudioItem item) {
        return new Audioplayer_1606228355_bb642b0b50_ResultListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1606228355_bb642b0b50_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1606228355_bb642b0b50_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1606228355_bb642b0b50_TrackInfoFailure(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The item name heads the dialog and the tag title is a separate line, so a track with no
        // info still shows its item name and URL.
        if (id == 2 && infoLoaded) {
            return createTrackInfoDialog(itemName,
                    getString(R.string.info_title, title),
                    getString(R.string.info_artist, artist),
                    getString(R.string.info_album, album),
                    getString(R.string.info_comment, comment),
                    getString(R.string.info_url, trackUrl));
        }
        return super.onCreateDialog(id);
    }
}
