/*
 * Parameterized Robolectric tests open each of three audio player sections. They check that the
 * first open builds the playlist from resource arrays and a later open loads the saved file, and
 * they check the track info dialog built from MediaMetadataRetriever tags. The static helpers are
 * shared with AudioplayerActivityTest: bindableCacheService hands activities a real
 * AudioCacheService through bindService, open starts a section and runs the services it started,
 * and rows, row, choose and message read or drive the rendered list and dialogs. Each parameter
 * row gives the section class, the word in its track titles and a line its info message must hold.
 */
package com.privibex.populer.nolemot;

import static com.privibex.populer.nolemot.Services.app;
import static com.privibex.populer.nolemot.Services.await;
import static com.privibex.populer.nolemot.Services.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each audio player section: its playlist and its track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionTest {

    @Parameters(name = "{0}")
    public static List<Object[]> sections() {
        // From the same tags, each section is expected to show a different extra line: year, title
        // or genre.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1606226918_6f50de9d9d.class, "Morning", "Year: 1999"},
            {Audioplayer_1606228355_bb642b0b50.class, "Evening", "Title: Tagged title"},
            {Audioplayer_1606252430_49ac145bef.class, "Night", "Genre: Jazz"},
        });
    }

    private final Class<? extends AudioplayerActivity> section;
    private final String word;
    private final String ownField;
    private AudioCacheService cacheService;

    public SectionTest(Class<? extends AudioplayerActivity> section, String word, String ownField) {
        this.section = section;
        this.word = word;
        this.ownField = ownField;
    }

    /** Makes bindService hand out this AudioCacheService. */
    static AudioCacheService bindableCacheService() throws Exception {
        // Clears shared Services state before the service is built, so each caller starts from a
        // fresh service.
        Services.reset();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService to this component receives this instance's own binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Opens a section and runs the services it starts; returns the section. */
    static <T extends AudioplayerActivity> T open(Class<T> section, AudioCacheService cacheService)
            throws Exception {
        // setup() takes the activity through create, start, resume and becoming visible;
        // runStarted then runs the services the section started against cacheService.
        T activity = Robolectric.buildActivity(section).setup().get();
        runStarted(cacheService);
        return activity;
    }

    /** The rows' two lines, as "title | status". */
    static List<String> rows(AudioplayerActivity activity) {
        Services.idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // A fixed 480 by 800 measure and layout make the list create its row views; only rows laid
        // out within that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // text1 holds the title and text2 the second line, e.g. "Track 0 | Downloaded".
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    static View row(AudioplayerActivity activity, int position) {
        // Called for its idling and layout, with its result discarded; position indexes the
        // laid-out child views.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    /** Long-taps a row and picks one of the track's actions. */
    static void choose(AudioplayerActivity activity, int position, int action) {
        // The long click opens the menu dialog, which is taken as the latest dialog.
        row(activity, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // action is passed as both position and id; action 0 asks for track info.
        menu.getListView().performItemClick(null, action, action);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        cacheService = bindableCacheService();
    }

    @Test
    public void firstOpenExpandsTheArraysThenTheSavedFileIsLoaded() throws Exception {
        AudioplayerActivity first = open(section, cacheService);
        List<String> expected = Arrays.asList(
                word + " track 1 | " + word + " track 1, a placeholder",
                word + " track 2 | " + word + " track 2, a placeholder");
        assertEquals(expected, rows(first).subList(0, 2));
        // The saved file is named after the section's simple class name.
        assertTrue(app().getFileStreamPath(section.getSimpleName() + ".playlist").exists());
        first.finish();

        // A second activity of the same section; the first open's file is still there, so its rows
        // must come from loading that file.
        AudioplayerActivity again = Robolectric.buildActivity(section).setup().get();
        List<Intent> started = runStarted(cacheService);
        assertEquals(expected, rows(again).subList(0, 2));
        for (Intent intent : started) {
            // String.valueOf keeps a null action from failing the check; no started intent may be
            // an expansion.
            assertFalse(intent.getAction(), String.valueOf(intent.getAction()).endsWith("action.EXPAND"));
        }
    }

    @Test
    public void trackInfoShowsTheTagsOrTheItemsOwnFieldsOrAToast() throws Exception {
        AudioplayerActivity activity = open(section, cacheService);
        String tagged = activity.playlist.tracks.get(0).url;
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        choose(activity, 0, 0);
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is managed under id 3 and is removed once the info is ready.
        assertSame(progress, shadowOf(activity).getDialogById(3));
        // The info is built asynchronously, so the test polls until a new dialog replaces the
        // progress.
        await(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(message(info), message(info).contains("Artist: An artist\nAlbum: An album"));
        assertTrue(message(info), message(info).contains(ownField));

        // Nothing to read: the dialog is built again, with empty tags.
        choose(activity, 1, 0);
        // The new progress dialog also differs from info, so the wait also requires an AlertDialog
        // to skip past it.
        await(() -> ShadowDialog.getLatestDialog() != info
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog untagged = ShadowDialog.getLatestDialog();
        assertNotSame(info, untagged);
        // Missing tags appear as empty values, e.g. "Artist: " followed directly by a newline.
        assertTrue(message(untagged), message(untagged).contains("Artist: \nAlbum: \n"));

        // Reading this URL now throws, so the progress dialog closes and a toast is shown instead
        // of an info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity.playlist.tracks.get(1).url),
                new IllegalArgumentException("unreadable"));
        choose(activity, 1, 0);
        await(() -> shadowOf(activity).getDialogById(3) == null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
