package com.norbetro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drmanager.helpers.DRManager;
import com.norbetro.helpers.LoadingManager;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Game;
import com.norbetro.models.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests: a new process for each test (the app's singletons are dropped), the
 * home screen started from the launcher, taps and the passing of time.
 */
public class TestSupport {

    /** Drops the singletons, as a new process would. */
    public static void newProcess() throws Exception {
        // Each pair holds a class and the name of its static singleton field. If a field is
        // renamed in the app, getDeclaredField throws NoSuchFieldException.
        for (Object[] f : new Object[][]{{Game.class, "ourInstance"}, {Settings.class, "ourInstance"},
                {SoundManager.class, "soundManager"}, {LoadingManager.class, "mLoadingManagerInstance"},
                {PreferencesManager.class, "preferencesManager"}, {DRManager.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // A static field takes null as its object; with the field cleared, the next
            // getInstance builds a fresh object.
            field.set(null, null);
        }
        // This static flag is no singleton, so it is reset on its own line.
        Game.IS_DIALOG_UP = false;
    }

    public static ActivityController<HomeActivity> startHome() {
        // The home screen is started with the launcher's intent, as a tap on the app icon would
        // start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch)
                .setup().visible().windowFocusChanged(true);
        // Two seconds let the work posted during start-up run, including CMSMain's post on resume.
        idle(2000);
        return home;
    }

    /** The activity that the given one started last, brought up as the app would. */
    public static <T extends Activity> ActivityController<T> startedBy(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup().visible().windowFocusChanged(true);
        // The host's window manager leaves the window hidden; a device's shows it, so its clock ticks.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle(1000);
        return controller;
    }

    public static void idle(long millis) {
        // This runs the main-looper tasks that fall due within the span and moves the clock on by
        // millis.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Idles while the clock also moves on by itself, as a device's does: the success dialog
     * polls the clock with posts of no delay, which the host's still clock would never end.
     */
    public static void idleRunningClock(long millis) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        Thread clock = new Thread(() -> {
            while (!done.get()) {
                // Each pass moves the clock 10 ms and then sleeps about 1 ms of real time.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        try {
            idle(millis);
        } finally {
            // The thread is stopped and joined even if idle throws, so no clock thread keeps
            // running into the next test.
            done.set(true);
            clock.join();
        }
    }

    public static void tap(View view) {
        view.performClick();
        // 100 ms let the work that the click posted run.
        idle(100);
    }

    /** Whether the app's SoundManager played the given sound. */
    public static boolean played(int rawId) throws Exception {
        // The sound pool is a private field read by reflection; if it is renamed, getDeclaredField
        // throws.
        Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return shadowOf((android.media.SoundPool) pool.get(SoundManager.getInstance(null))).wasResourcePlayed(rawId);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every view under root with the given id, in drawing order. */
    public static <V extends View> List<V> all(View root, int id) {
        List<V> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> void collect(View view, int id, List<V> found) {
        if (view.getId() == id) {
            found.add((V) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
