/*
 * Parameterized Robolectric tests run every case once for each of four PlaylistManager
 * IntentServices, which differ in class, action prefix, helper method names and the playlist
 * metadata they keep. Each test builds explicit intents from the manager's action prefix and hands
 * them to the service through Services.handle. It then checks the broadcasts captured by
 * Services.record, the status the manager stores, its busy helpers and its current playlist in
 * memory. Extra keys share one prefix for all managers, while action and broadcast names use each
 * manager's own. Services.reset in setUp clears shared state between tests.
 */
package com.privibex.populer.nolemot;

import static com.privibex.populer.nolemot.Services.app;
import static com.privibex.populer.nolemot.Services.handle;
import static com.privibex.populer.nolemot.Services.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** Each of the four PlaylistManagers, through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this fixed prefix for every manager, unlike actions and broadcasts, which
     * start with Manager.prefix.
     */
    private static final String EXTRA = "com.privibex.populer.nolemot.PlaylistManager.extra.";

    /** What differs from one PlaylistManager to another. */
    abstract static class Manager {
        /**
         * Labels the test run through toString and goes into the playlist ids and names the tests
         * create.
         */
        final String name;
        /**
         * The service class that every explicit intent in these tests targets.
         */
        final Class<? extends IntentService> type;
        /**
         * Action names are this plus "action.", broadcast names this plus "broadcast.".
         */
        final String prefix;
        /** The metadata this manager copies into the expanded playlist. */
        final List<String> copied;

        /**
         * copied becomes a fixed-size list backed by the varargs array.
         */
        Manager(String name, Class<? extends IntentService> type, String prefix, String... copied) {
            this.name = name;
            this.type = type;
            this.prefix = prefix;
            this.copied = Arrays.asList(copied);
        }

        /**
         * Each anonymous subclass below maps these onto its own manager's static helpers, whose
         * names differ between managers.
         */
        abstract Intent load(String filename);

        abstract Playlist current();

        abstract void setCurrent(Playlist playlist);

        abstract PlaylistStatus status(ContextWrapper context);

        /** isExpanding, then the loading and the saving helper. */
        abstract boolean[] busy(ContextWrapper context);

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The {0} label comes from Manager.toString, so each run is named by its manager's number.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The four names in each row are the Playlist fields that manager must keep across an
        // expand, save and load; the expand test sets all of them so each manager's subset can be
        // checked.
        return Arrays.asList(new Object[][] {
            {new Manager("1606225165", Audioplayer_1606225165_23f3a3317a_PlaylistManager.class,
                    Audioplayer_1606225165_23f3a3317a_PlaylistManager.getActionPrefix(),
                    "author", "category", "description", "language") {
                Intent load(String f) { return Audioplayer_1606225165_23f3a3317a_PlaylistManager.createLoadIntent(app(), f); }
                Playlist current() { return Audioplayer_1606225165_23f3a3317a_PlaylistManager.getCurrentPlaylist(); }
                void setCurrent(Playlist p) { Audioplayer_1606225165_23f3a3317a_PlaylistManager.setCurrentPlaylist(p); }
                // The first and fourth managers expose their stored status as readStatus, the
                // other two as getStatus.
                PlaylistStatus status(ContextWrapper c) { return Audioplayer_1606225165_23f3a3317a_PlaylistManager.readStatus(c); }
                boolean[] busy(ContextWrapper c) {
                    // Here the second and third helpers are isLoadingOrExpanding and
                    // isSavingOrExpanding, so all three report true during an expansion.
                    return new boolean[] {Audioplayer_1606225165_23f3a3317a_PlaylistManager.isExpanding(c),
                            Audioplayer_1606225165_23f3a3317a_PlaylistManager.isLoadingOrExpanding(c),
                            Audioplayer_1606225165_23f3a3317a_PlaylistManager.isSavingOrExpanding(c)};
                }
            }},
            {new Manager("1606226918", Audioplayer_1606226918_6f50de9d9d_PlaylistManager.class,
                    Audioplayer_1606226918_6f50de9d9d_PlaylistManager.getActionPrefix(),
                    "filesPath", "descriptionsPath", "titlesPath", "trackTypesPath") {
                Intent load(String f) { return Audioplayer_1606226918_6f50de9d9d_PlaylistManager.createLoadIntent(app(), f); }
                Playlist current() { return Audioplayer_1606226918_6f50de9d9d_PlaylistManager.getCurrentPlaylist(); }
                void setCurrent(Playlist p) { Audioplayer_1606226918_6f50de9d9d_PlaylistManager.setCurrentPlaylist(p); }
                PlaylistStatus status(ContextWrapper c) { return Audioplayer_1606226918_6f50de9d9d_PlaylistManager.getStatus(c); }
                boolean[] busy(ContextWrapper c) {
                    return new boolean[] {Audioplayer_1606226918_6f50de9d9d_PlaylistManager.isExpanding(c),
                            Audioplayer_1606226918_6f50de9d9d_PlaylistManager.isLoadingOrExpanding(c),
                            Audioplayer_1606226918_6f50de9d9d_PlaylistManager.isSavingOrExpanding(c)};
                }
            }},
            {new Manager("1606251459", Audioplayer_1606251459_dfcbf03541_PlaylistManager.class,
                    Audioplayer_1606251459_dfcbf03541_PlaylistManager.getActionPrefix(),
                    "creator", "info", "annotation", "location") {
                Intent load(String f) { return Audioplayer_1606251459_dfcbf03541_PlaylistManager.createLoadIntent(app(), f); }
                Playlist current() { return Audioplayer_1606251459_dfcbf03541_PlaylistManager.getCurrentPlaylist(); }
                void setCurrent(Playlist p) { Audioplayer_1606251459_dfcbf03541_PlaylistManager.setCurrentPlaylist(p); }
                PlaylistStatus status(ContextWrapper c) { return Audioplayer_1606251459_dfcbf03541_PlaylistManager.getStatus(c); }
                boolean[] busy(ContextWrapper c) {
                    return new boolean[] {Audioplayer_1606251459_dfcbf03541_PlaylistManager.isExpanding(c),
                            Audioplayer_1606251459_dfcbf03541_PlaylistManager.isLoadingOrExpanding(c),
                            Audioplayer_1606251459_dfcbf03541_PlaylistManager.isSavingOrExpanding(c)};
                }
            }},
            {new Manager("1606252430", Audioplayer_1606252430_49ac145bef_PlaylistManager.class,
                    Audioplayer_1606252430_49ac145bef_PlaylistManager.getActionPrefix(),
                    "sortKey", "sortVersion", "sortOrder", "lastModified") {
                // The fourth manager names its helpers differently: loadIntent, getLoadedPlaylist
                // and setLoadedPlaylist, and plain isLoading and isSaving.
                Intent load(String f) { return Audioplayer_1606252430_49ac145bef_PlaylistManager.loadIntent(app(), f); }
                Playlist current() { return Audioplayer_1606252430_49ac145bef_PlaylistManager.getLoadedPlaylist(); }
                void setCurrent(Playlist p) { Audioplayer_1606252430_49ac145bef_PlaylistManager.setLoadedPlaylist(p); }
                PlaylistStatus status(ContextWrapper c) { return Audioplayer_1606252430_49ac145bef_PlaylistManager.readStatus(c); }
                boolean[] busy(ContextWrapper c) {
                    // The status helper test expects these two to report true during an expansion
                    // as well, like the OrExpanding helpers of the other managers.
                    return new boolean[] {Audioplayer_1606252430_49ac145bef_PlaylistManager.isExpanding(c),
                            Audioplayer_1606252430_49ac145bef_PlaylistManager.isLoading(c),
                            Audioplayer_1606252430_49ac145bef_PlaylistManager.isSaving(c)};
                }
            }},
        });
    }

    private final Manager pm;

    public PlaylistManagerTest(Manager pm) {
        this.pm = pm;
    }

    @Before
    public void setUp() throws Exception {
        Services.reset();
    }

    private Intent intent(String action, String filename) {
        // Explicit intent: the action name is built from this manager's prefix, and the class
        // picks the service.
        Intent intent = new Intent(pm.prefix + "action." + action, null, app(), pm.type);
        // A null filename, as the cancel intent passes, stores the key with a null value.
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // All four managers get the same resource arrays; the expand test expects three tracks
        // from them, the third titled "Morning track 3", and SAVE_AFTER_EXPANDING makes the
        // expansion also write the file.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1606226918_6f50de9d9d_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1606226918_6f50de9d9d_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1606226918_6f50de9d9d_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1606226918_6f50de9d9d_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The returned list fills as matching broadcasts arrive, so tests create it before the call
     * and read it afterwards.
     */
    private List<Intent> broadcasts(String... names) {
        String[] actions = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            actions[i] = pm.prefix + "broadcast." + names[i];
        }
        return record(actions);
    }

    private static String status(Intent broadcast) {
        // The status travels as the enum constant's name, such as "NOT_FOUND" or "ERROR_SAVING".
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private void saveCurrent(Playlist playlist, String filename) throws Exception {
        // SAVE writes whatever playlist is current, so it is set first; passing null makes the
        // save fail.
        pm.setCurrent(playlist);
        handle(pm.type, intent("SAVE", filename));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        List<Intent> notLoaded = broadcasts("PLAYLIST_NOT_LOADED");
        // A file that was never written gives a NOT_FOUND broadcast and the same stored status.
        handle(pm.type, pm.load("missing.playlist"));
        assertEquals("NOT_FOUND", status(notLoaded.get(0)));
        assertEquals(PlaylistStatus.NOT_FOUND, pm.status(app()));
    }

    @Test
    public void expandBuildsTheTracksSavesAndLoadsBack() throws Exception {
        Playlist playlist = new Playlist("expanded-" + pm.name, "Expanded " + pm.name);
        for (String field : Arrays.asList("author", "category", "description", "language",
                "filesPath", "descriptionsPath", "titlesPath", "trackTypesPath",
                "creator", "info", "annotation", "location", "sortKey", "sortOrder")) {
            // Each listed field is set by reflection to its own name plus " value", e.g. author
            // becomes "author value".
            Playlist.class.getField(field).set(playlist, field + " value");
        }
        // These two are set directly with numbers rather than through the string loop.
        playlist.sortVersion = 7;
        playlist.lastModified = 1234L;
        pm.setCurrent(playlist);
        List<Intent> done = broadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");

        handle(pm.type, expand("expanded.playlist"));
        // Exactly these two broadcasts in this order; an ERROR broadcast would make the lists
        // differ.
        assertEquals(Arrays.asList(pm.prefix + "broadcast.PLAYLIST_EXPANDED",
                pm.prefix + "broadcast.PLAYLIST_SAVED"), Services.actions(done));
        assertEquals(PlaylistStatus.SAVED, pm.status(app()));
        // After the expansion, the notification text for a track under this playlist id is the
        // playlist name.
        assertEquals("Expanded " + pm.name,
                Services.playingNotificationText("http://127.0.0.1/a.mp3", playlist.id));

        // Cleared so the assertions below see only what the load read back from the file.
        pm.setCurrent(null);
        handle(pm.type, pm.load("expanded.playlist"));
        // A successful load leaves FRESH in place of the SAVED status the expansion stored.
        assertEquals(PlaylistStatus.FRESH, pm.status(app()));
        Playlist loaded = pm.current();
        assertEquals(playlist.id, loaded.id);
        assertEquals(playlist.name, loaded.name);
        assertEquals(3, loaded.tracks.size());
        AudioItem track = loaded.tracks.get(2);
        assertEquals("Morning track 3", track.title);
        assertEquals("Morning track 3, a placeholder", track.description);
        assertEquals("http://example.com/audio/morning-3.mp3", track.url);
        assertEquals("audio", track.trackType);
        // Only this manager's copied fields are compared, with the field name as the failure
        // message.
        for (String field : pm.copied) {
            Object value = Playlist.class.getField(field).get(loaded);
            assertEquals(field, Playlist.class.getField(field).get(playlist), value);
        }
    }

    @Test
    public void savedPlaylistLoadsFreshAndAudioServiceHearsOfIt() throws Exception {
        List<Intent> loaded = broadcasts("PLAYLIST_LOADED");
        saveCurrent(new Playlist("loaded-" + pm.name, "Loaded " + pm.name), "saved.playlist");
        pm.setCurrent(null);

        handle(pm.type, pm.load("saved.playlist"));
        // The loaded broadcast names the playlist by id.
        assertEquals("loaded-" + pm.name, loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Loaded " + pm.name, pm.current().name);
        // Same lookup by playlist id as in the expand test, with a different track URL.
        assertEquals("Loaded " + pm.name,
                Services.playingNotificationText("http://127.0.0.1/b.mp3", "loaded-" + pm.name));
    }

    @Test
    public void tooOldOrFutureFilesAreStale() throws Exception {
        saveCurrent(new Playlist("stale", "Stale"), "stale.playlist");
        File file = app().getFileStreamPath("stale.playlist");
        List<Intent> notLoaded = broadcasts("PLAYLIST_NOT_LOADED");
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used as MAX_AGE_MILLISECS.
        long day = 24 * 60 * 60 * 1000L;
        Intent load = pm.load("stale.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", day);

        // Two days old exceeds the one-day limit; the second case, a modification time one day
        // ahead, is stale as well, so both loads broadcast STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * day));
        handle(pm.type, load);
        assertTrue(file.setLastModified(System.currentTimeMillis() + day));
        // The same intent object is handled twice; only the file's time changes between the loads.
        handle(pm.type, load);
        assertEquals(2, notLoaded.size());
        assertEquals("STALE", status(notLoaded.get(0)));
        assertEquals("STALE", status(notLoaded.get(1)));
    }

    @Test
    public void missingPlaylistOrFilenameIsAnError() throws Exception {
        List<Intent> errors = broadcasts("ERROR");
        // A save with no current playlist, a save with an empty filename and a load with an empty
        // filename must give exactly three ERROR broadcasts.
        saveCurrent(null, "nothing.playlist");
        saveCurrent(new Playlist("x", "X"), "");
        handle(pm.type, pm.load(""));
        assertEquals(3, errors.size());
        assertEquals("ERROR_SAVING", status(errors.get(0)));
        assertEquals("ERROR_SAVING", status(errors.get(1)));
        assertEquals("ERROR_LOADING", status(errors.get(2)));
        // The failed save with no playlist must leave no file behind.
        assertFalse(app().getFileStreamPath("nothing.playlist").exists());
    }

    @Test
    public void cancelEndsTheLoadAndTheExpansion() throws Exception {
        saveCurrent(new Playlist("cancelled", "Cancelled"), "cancelled.playlist");
        List<Intent> errors = broadcasts("ERROR");
        // One instance is kept so the cancel and both later requests reach the same service.
        IntentService service = Robolectric.buildService(pm.type).create().get();
        // Sent through onStartCommand with start id 1 and a null filename; the test expects it to
        // cancel both the load and the expansion that follow, not just the next request.
        service.onStartCommand(intent("CANCEL", null), 0, 1);

        handle(service, pm.load("cancelled.playlist"));
        assertEquals("CANCELLED_LOADING", status(errors.get(0)));
        handle(service, expand("cancelled.playlist"));
        assertEquals("CANCELLED_EXPANDING", status(errors.get(1)));
        assertEquals(2, errors.size());
        // The stored status reflects the last cancelled work, the expansion.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, pm.status(app()));
    }

    /** Reads as something other than a playlist; notes the busy helpers while it is read. */
    static class BusyProbe implements Serializable {
        /**
         * Static because defaultReadObject restores no static fields; the test sets manager before
         * the load and reads busyWhileRead after it.
         */
        static Manager manager;
        static boolean[] busyWhileRead;

        /**
         * Java serialization calls this while the manager deserializes the file, so the busy
         * helpers are sampled in the middle of the load.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            busyWhileRead = manager.busy(app());
        }
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // A file that holds no playlist is busy loading while read, then an error.
        ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(app().getFileStreamPath("text.playlist")));
        // The file holds a BusyProbe, not a Playlist, so the load reads it and then fails.
        out.writeObject(new BusyProbe());
        out.close();
        BusyProbe.manager = pm;
        // Records both actions, so index 0 is whichever arrives first; the test expects
        // PLAYLIST_NOT_LOADED carrying ERROR_LOADING.
        List<Intent> notLoaded = broadcasts("PLAYLIST_NOT_LOADED", "ERROR");
        handle(pm.type, pm.load("text.playlist"));
        // While reading the file: not expanding, loading, not saving.
        assertTrue(Arrays.equals(new boolean[] {false, true, false}, BusyProbe.busyWhileRead));
        assertEquals(PlaylistStatus.ERROR_LOADING, pm.status(app()));
        assertEquals("ERROR_LOADING", status(notLoaded.get(0)));
        // After the failed load, every helper is false again.
        assertTrue(Arrays.equals(new boolean[] {false, false, false}, pm.busy(app())));

        // Without its resource ids, an expansion stops where it began.
        pm.setCurrent(new Playlist("busy", "Busy"));
        // Without the four resource id extras the expansion throws; if it did not throw, the
        // asserts below would still run.
        try {
            handle(pm.type, intent("EXPAND", "busy.playlist"));
        } catch (RuntimeException expected) {
            // Resources.NotFoundException
        }
        // The EXPANDING status stored when the expansion began stays, and every busy helper
        // reports true.
        assertEquals(PlaylistStatus.EXPANDING, pm.status(app()));
        assertTrue(Arrays.equals(new boolean[] {true, true, true}, pm.busy(app())));
    }
}
