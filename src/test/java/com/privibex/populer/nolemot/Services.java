package com.privibex.populer.nolemot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs what the app starts, as Android would: Robolectric only records started services.
 */
final class Services {

    private Services() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the LocalBroadcastManager of an earlier test, which would still hold that test's
     * receivers: Robolectric keeps the static fields of library classes from test to test.
     */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs an IntentService's work for one intent on this thread. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        try {
            method.invoke(service, intent);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        idle();
    }

    static void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        handle(Robolectric.buildService(type, intent).create().get(), intent);
    }

    /**
     * Hands each service intent started so far to its service, until none is left: those of
     * AudioCacheService to the given instance, those of IntentServices to a new instance.
     * Returns every intent, those of other services too, in order.
     */
    @SuppressWarnings("unchecked")
    static List<Intent> runStarted(AudioCacheService cacheService) throws Exception {
        List<Intent> started = new ArrayList<Intent>();
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class && intent.getAction() == null) {
                continue; // Robolectric records a bindService intent among the started ones
            } else if (type == AudioCacheService.class && cacheService != null) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                handle((Class<? extends IntentService>) type, intent);
            }
            idle();
        }
        return started;
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Plays a track through AudioService; returns the text of its notification. */
    static String playingNotificationText(String location, String playlistId) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioItem item = new AudioItem("Track", "", location, "audio");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(AudioService.createPlayIntent(app(), item, location, playlistId), 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
