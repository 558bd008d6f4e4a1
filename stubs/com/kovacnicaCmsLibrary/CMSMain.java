/*
 * Stand-in for the ad and cross-promotion service (CMS), which is not served here. It has no ad:
 * interstitials and banners are never shown. A test's own call may hand it a native ad
 * (setNativeAd) or make a reward video ready (setVideoReady); a shown video is used up.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

import java.util.ArrayList;
import java.util.List;

public class CMSMain {

    private static boolean startPending;
    /** Whether the app's loading screen shows, from loadingStarted to loadingHidden. */
    private static boolean loadingShows;
    private static CMSAd nativeAd;
    private static boolean videoReady;
    /** Ids of the native ads that the app reported used. */
    public static final List<String> usedNativeAds = new ArrayList<>();

    public static void startCMS(boolean fromServer, boolean crossPromotion) {
        startPending = true;
        loadingShows = false;
        nativeAd = null;
        videoReady = false;
        usedNativeAds.clear();
    }

    public static void setNativeAd(CMSAd ad) {
        nativeAd = ad;
    }

    public static void setVideoReady(boolean ready) {
        videoReady = ready;
    }

    /**
     * Tells a resumed activity what the service has: cmsStarted once after startCMS, and no start
     * interstitial while the app's loading screen shows.
     */
    static void activityResumed(final CMSListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (startPending) {
                    startPending = false;
                    listener.cmsStarted();
                }
                if (loadingShows) {
                    listener.startInterstitialUnavaiableForActionID("");
                }
                listener.bannerUnavaibleForActionID("");
                if (nativeAd != null) {
                    listener.nativeAvaiableForActionID("");
                } else {
                    listener.nativeUnavaiableForActionID("");
                }
            }
        });
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static void showStartInterstitialForActionID(Activity activity, String actionID) {
    }

    public static boolean showVideoRewardlForActionID(Activity activity, String actionID) {
        boolean shown = videoReady;
        videoReady = false;
        return shown;
    }

    public static boolean isADreadyForActionID(Activity activity, String actionID) {
        return videoReady;
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        return null;
    }

    public static CMSAd getNativeAdForActionID(Activity activity, String actionID) {
        return nativeAd;
    }

    public static void nativeAdUsed(Activity activity, String adID) {
        usedNativeAds.add(adID);
    }

    /** A native ad that was shown is not shown again: the app is asked to take it away on stop. */
    public static boolean shouldRemoveNativeAd() {
        return !usedNativeAds.isEmpty();
    }

    public static void loadingStarted() {
        loadingShows = true;
    }

    public static void loadingHidden() {
        loadingShows = false;
    }
}
