/*
 * Runs one Robolectric test that resolves the package's launch intent to an activity class, builds
 * that activity through its full setup, then walks the window's view tree depth first to print
 * visible texts and, in native graphics mode only, draws the decor view into a bitmap saved as
 * PNG.
 */
package com.privibex.populer.nolemot;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity,
 * prints the texts on its screen and, where native graphics load
 * (-Drobolectric.graphicsMode=NATIVE), writes its window to target/screenshots/launcher.png.
 * Not part of the test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void launcher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line would then throw a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass makes a launcher class that is not an Activity fail here with
        // ClassCastException instead of later inside buildActivity.
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and laid out before they are read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        Services.idle();
        View window = activity.getWindow().getDecorView();
        printTexts(window);

        // Drawing into a bitmap needs native graphics; in any other mode this block is skipped and
        // only the texts are printed.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/launcher.png");
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // keeps a second run from failing.
            assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
            OutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect; compress returns false when
            // the bitmap can't be written.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            out.close();
            System.out.println("Window drawn to " + file.getAbsolutePath());
        }
    }

    /**
     * A shown TextView prints its text indented by two spaces; a TextView is never a ViewGroup, so
     * a hidden one prints nothing, and any group recurses into its children in order, whose
     * isShown is false under a hidden ancestor.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
