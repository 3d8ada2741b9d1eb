/*
 * Robolectric tests of one audio player section, driven through its row clicks and long-click
 * menus, with a bound AudioCacheService from SectionTest's helper and a local HTTP server from
 * AudioCacheTest supplying track URLs. openWith writes a playlist file before the section opens,
 * and tap clicks a row and runs whatever the click started. Assertions read the first started
 * service intent, the latest toast or the rendered row text. A slowed subclass checks that track
 * info reading is given up after AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS and that its late
 * result opens nothing.
 */
package com.privibex.populer.nolemot;

import static com.privibex.populer.nolemot.SectionTest.choose;
import static com.privibex.populer.nolemot.SectionTest.open;
import static com.privibex.populer.nolemot.SectionTest.row;
import static com.privibex.populer.nolemot.SectionTest.rows;
import static com.privibex.populer.nolemot.Services.app;
import static com.privibex.populer.nolemot.Services.await;
import static com.privibex.populer.nolemot.Services.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** A section's playing, its track info timeout and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private HttpServer server;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // A CountDownLatch of count zero is already open, so nothing waits on it.
        server = AudioCacheTest.serve(new ArrayList<String>(), new CountDownLatch(0));
        // Built fresh for every test by SectionTest's helper, which calls Services.reset first and
        // registers this instance for bindService.
        cacheService = SectionTest.bindableCacheService();
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Opens the section on a playlist file whose tracks are at the given locations. */
    private Audioplayer_1606252430_49ac145bef openWith(String... locations) throws Exception {
        // The id and the file name both match the section class name, and the file is saved before
        // open so it is there when the section starts.
        Playlist playlist = new Playlist("Audioplayer_1606252430_49ac145bef", "Test tracks");
        for (int i = 0; i < locations.length; i++) {
            // Track i gets title "Track i" and description "About track i", which rows() shows as
            // "Track 0 | About track 0" until a download changes the second line.
            playlist.tracks.add(new AudioItem("Track " + i, "About track " + i, locations[i], "audio"));
        }
        new Playlist.PlaylistLoader(playlist).save(app(), "Audioplayer_1606252430_49ac145bef.playlist");
        return open(Audioplayer_1606252430_49ac145bef.class, cacheService);
    }

    /**
     * Runs every started intent against cacheService, then returns the first one, or null when the
     * click started nothing, as for an invalid location or no network.
     */
    private Intent tap(AudioplayerActivity activity, int position) throws Exception {
        row(activity, position).performClick();
        Services.idle();
        List<Intent> started = runStarted(cacheService);
        return started.isEmpty() ? null : started.get(0);
    }

    @Test
    public void tapPlaysTheCachedFileOrTheUrlOrSaysWhyNot() throws Exception {
        String cached = AudioCacheTest.url(server, "/cached.mp3");
        String streamed = AudioCacheTest.url(server, "/streamed.mp3");
        AudioplayerActivity activity = openWith(cached, streamed, "no location");
        cacheService.setItemDownloaded(cached, true);
        File file = new File(cacheService.getItemPath(cached));
        // mkdirs returns false when the folder already exists, so isDirectory accepts that case;
        // createNewFile then fails the test if the file is left from before.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());

        // Row 0 is marked downloaded and its file exists, so the play intent carries the local
        // path, not the server URL.
        Intent play = tap(activity, 0);
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(file.getPath(), play.getStringExtra(AudioService.EXTRA_LOCATION));
        assertEquals("Audioplayer_1606252430_49ac145bef", play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
        assertEquals(streamed, tap(activity, 1).getStringExtra(AudioService.EXTRA_LOCATION));

        assertNull(tap(activity, 2));
        assertEquals("The track's location is not valid", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity =
                (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the streamed row refuses to play and shows a toast, while the
        // downloaded row still plays from its file.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(tap(activity, 1));
        assertEquals("No network: download the track to play it offline", ShadowToast.getTextOfLatestToast());
        assertEquals(file.getPath(), tap(activity, 0).getStringExtra(AudioService.EXTRA_LOCATION));
    }

    /** Its track info reader waits for the test, as a slow file would. */
    public static class SlowSection extends Audioplayer_1606252430_49ac145bef {
        /**
         * A one-shot latch: once counted down it stays open, so any later SlowSection in the same
         * run no longer waits.
         */
        static final CountDownLatch release = new CountDownLatch(1);

        @Override
        Runnable createNoTrackInfo(AudioItem item) {
            try {
                // Blocks the thread that builds the track info until the test releases it, so the
                // timeout always fires first.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.createNoTrackInfo(item);
        }
    }

    @Test
    public void trackInfoThatTakesTooLongIsGivenUp() throws Exception {
        AudioplayerActivity activity = open(SlowSection.class, cacheService);
        choose(activity, 0, 0);
        Object progress = ShadowDialog.getLatestDialog();
        // Advances the main looper's clock by the timeout and runs what falls due while the reader
        // is still blocked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        // Released only after the timeout; the sleep lets the reader finish, the idle runs what it
        // posted, and an unchanged latest dialog shows the late result opened no info dialog.
        SlowSection.release.countDown();
        Thread.sleep(200);
        Services.idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadsOfATrackFollowTheMenuAndShowInItsRow() throws Exception {
        String song = AudioCacheTest.url(server, "/song.mp3");
        AudioplayerActivity activity = openWith(song);
        assertEquals("Track 0 | About track 0", rows(activity).get(0));

        // Menu action 1 downloads; later 3 clears the download and 2 cancels one in progress.
        choose(activity, 0, 1);
        List<Intent> started = runStarted(cacheService);
        assertEquals(AudioCacheService.ACTION_DOWNLOAD, started.get(0).getAction());
        // The first started intent is the download; the second carries the cache file name built
        // from the playlist id.
        assertEquals("Audioplayer_1606252430_49ac145bef.cache", started.get(1)
                .getStringExtra("com.privibex.populer.nolemot.extra.AUDIO_CACHE_FILENAME"));
        assertEquals("Track 0 | Downloaded", rows(activity).get(0));

        choose(activity, 0, 3);
        runStarted(cacheService);
        // Polled, since the row changes back only after the clearing finishes.
        await(() -> rows(activity).get(0).equals("Track 0 | About track 0"));

        // Setting DOWNLOADING directly makes the row offer cancelling without a real transfer.
        cacheService.setItemStatus(song, CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals("Track 0 | Downloading", rows(activity).get(0));
        choose(activity, 0, 2);
        // Read straight from the shadow rather than through runStarted, so this test only inspects
        // the cancel intent.
        Intent cancel = shadowOf(app()).getNextStartedService();
        assertEquals("com.privibex.populer.nolemot.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(song, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
