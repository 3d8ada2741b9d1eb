/*
 * Exercises MainActivity under Robolectric: setUp launches a fresh activity before each test and
 * keeps its RecyclerView, whose children are the section tiles the tests click. Store-link tests
 * run GoogleplayLink.runIntent and read the next activity recorded on the application's shadow, or
 * the latest toast when none started. The remaining tests build a ColumnGridLayoutManager and a
 * CustomCheckboxPreference directly and read Glide's private decode format by reflection.
 */
package com.privibex.populer.nolemot;

import static com.privibex.populer.nolemot.Services.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The launcher, its store link, Glide's module and the preference control of the README. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String PACKAGE = "com.privibex.populer.nolemot";
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        Services.idle();
        list = (RecyclerView) activity.findViewById(R.id.list);
    }

    /**
     * Runs the store link from the given context and returns the next activity intent the
     * application recorded, or null when the link started none.
     */
    private Intent clickGooglePlay(Context context) {
        new GoogleplayLink().runIntent(context);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void showsTheFourSectionsAndOpensOne() {
        // getChildCount counts the views attached to the list, so all four tiles are expected on
        // screen at once, the first and last with the titles checked below.
        assertEquals(4, list.getChildCount());
        assertEquals("Audio player 1", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Google Play", ((TextView) list.getChildAt(3)).getText().toString());

        // Clicking the second tile is expected to start the Audioplayer activity, read from the
        // component of the started intent.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audioplayer_1606228355_bb642b0b50.class.getName(), started.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheSpanCountFollowsTheRecyclerViewsWidth() {
        // A separate view rather than the activity's list, so its width can be set freely; it is
        // never attached, hence onAttachedToWindow is called by hand.
        RecyclerView wide = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        wide.setLayoutManager(grid);
        grid.onAttachedToWindow(wide);
        assertEquals(2, grid.getSpanCount());
        // Columns as wide as half the screen: twice as many in a view twice as wide.
        wide.layout(0, 0, 2 * ScreenUtils.getScreenWidth(activity), 100);
        // The global layout callback is dispatched by hand, since no real layout pass runs; with
        // columns half a screen wide, a view two screens wide is expected to give 4 spans.
        wide.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    public void googlePlayTileOpensTheStoreOrItsWebPageOrSaysItCannot() {
        // By default Robolectric records a started intent even when no app resolves it, so the
        // market URI is seen as started.
        list.getChildAt(3).performClick();
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());

        // From here an intent with no resolving activity fails to start, so the market link is
        // expected to end in the failure toast.
        shadowOf(app()).checkActivities(true);
        new GoogleplayLink().runIntent(activity);
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        String web = "http://play.google.com/store/apps/details?id=" + PACKAGE;
        // Registering a browser for the web URL makes that intent resolvable, so the store's web
        // page is expected to be started as the fallback.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals(web, clickGooglePlay(activity).getDataString());
    }

    @Test
    public void onAmazonDevicesTheTileOpensAmazonsStore() {
        // With the manufacturer set to Amazon, the link is expected to use the amzn scheme with
        // the package name.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=" + PACKAGE, clickGooglePlay(activity).getDataString());

        // A developer's page has no Amazon form.
        final Resources resources = activity.getResources();
        // getApplicationContext returns the wrapper itself, so a lookup through the application
        // context still reaches the overridden resources instead of the real application's.
        Context developerLink = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            @SuppressWarnings("deprecation")
            public Resources getResources() {
                // Built from the activity's own assets, metrics and configuration; only the
                // sublink id answers differently, every other id falls through to the real
                // strings.
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                        resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Googleplay_1606324856_1b4734dda7_sublink
                                ? "developer?id=Privibex" : super.getString(id);
                    }
                };
            }
        };
        // Clears earlier toasts so the assertion below sees only this click's message.
        ShadowToast.reset();
        // The Amazon manufacturer still holds; with a developer-page sublink no store intent is
        // expected at all, only the failure toast.
        assertEquals(null, clickGooglePlay(developerLink));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideTakesItsModuleFromTheManifest() throws Exception {
        // decodeFormat is a private field of Glide, so it is read by reflection after
        // setAccessible.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton for the application; PREFER_ARGB_8888 is expected because
        // of the module the manifest registers.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app())));
    }

    @Test
    public void readmeCheckboxPreferenceShowsItsTitleOnSeveralLines() {
        // Built directly rather than from preference XML, so the key and the long title are set by
        // hand.
        CustomCheckboxPreference wifiOnly = new CustomCheckboxPreference(activity);
        wifiOnly.setKey("wifi_only");
        wifiOnly.setTitle("Download tracks only over Wi-Fi, never over mobile data");
        // Inflated without a parent from the preference's own layout, whose title is limited to
        // one line before binding.
        View view = LayoutInflater.from(activity).inflate(wifiOnly.getLayoutResource(), null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());

        // createInstanceForTests wraps the inflated view so binding runs without a list;
        // afterwards the title must show the full text with no line limit.
        wifiOnly.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals("Download tracks only over Wi-Fi, never over mobile data", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
