/*
 * Starts looping background music and fills static screen metrics when the application process
 * starts, then starts the CMS library and registers ad test devices. Other code reads the shared
 * statics mediaPlayer, WIDTH, HEIGHT, scale and inches, which hold values only after onCreate has
 * run getScreenSizeInInches. Static helpers also turn a Settings hex value into a color and check
 * network connectivity.
 */
package com.norbetro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.norbetro.models.Settings;

public class UIAplication extends MultiDexApplication {

    /**
     * MediaPlayer
     */
    public static MediaPlayer mediaPlayer;

    public static boolean isPause = true;

    /**
     * Raw pixel size of the default display, written by getScreenSizeInInches.
     */
    public static float HEIGHT, WIDTH;

    /**
     * Display density, multiplied by 2 above 9 inches and by 1.5 above 6 inches.
     */
    public static float scale;

    public static double screenInches;

    /**
     * Diagonal in inches from resource display metrics; this value, not the returned one, drives
     * the scale bump.
     */
    public static double inches;

    @Override
    public void onCreate() {
        super.onCreate();

        // create() already prepares the player, so no prepare() call follows.
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(100, 100);

        // Called for its side effects on the statics; the returned diagonal is discarded.
        getScreenSizeInInches(getApplicationContext());


        // Each flag is true only when its string resource reads YES, ignoring case.
        CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"),
                getString(R.string.crossPromotion).equalsIgnoreCase("YES"));


        AdSettings.addTestDevice("008B927155735CF6DAD677344F9B89D3");
        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");

        AdSettings.addTestDevice("410280d2fe58bdb324d418d17bdab050");
        AdSettings.addTestDevice("537DB7B75D936D3B9309FC171CF732C6");
        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");

    }

    /**
     * Returns the diagonal in inches as sqrt((w/dpi)^2 + (h/dpi)^2) from the default display,
     * while separately storing inches, scale, WIDTH and HEIGHT. For example 1600x2560 px at 320
     * dpi gives about 9.43 inches, so a density of 2.0 becomes a scale of 4.0.
     */
    public static double getScreenSizeInInches(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        double wi = (double) dm.widthPixels / (double) dm.densityDpi;
        double hi = (double) dm.heightPixels / (double) dm.densityDpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);


        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        inches = Math.sqrt(
                metrics.widthPixels * metrics.widthPixels +
                        metrics.heightPixels * metrics.heightPixels)
                / metrics.densityDpi;

        scale = metrics.density;

        if (inches > 9) {
            scale = scale * 2;
        } else if (inches > 6) {
            scale = (float) (scale * 1.5);
        }


        Display display = windowManager.getDefaultDisplay();
        WIDTH = display.getWidth();
        HEIGHT = display.getHeight();

        return Math.sqrt(x + y);
    }

    /**
     * Looks up colorName in Settings and parses it with a # prefix, so a stored FF0000 yields
     * opaque red. Returns -1 (opaque white as an ARGB int) when the key is missing or the value
     * fails to parse, since any exception is swallowed.
     */
    public static int getColor(Activity activity, String colorName) {
        int color = -1;
        try {
            if (Settings.getInstance(activity).getValue(colorName) != null) {
                color = Color.parseColor("#" + Settings.getInstance(activity).getValue(colorName));
            }
        } catch (Exception e) {
        }
        return color;

    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isOnline(Context con) {

        ConnectivityManager cm =
                (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
