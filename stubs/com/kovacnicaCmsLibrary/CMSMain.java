/*
 * Stand-in for the ad and cross-promotion service (CMS), which is not served here. It has no ad:
 * interstitials, banners and reward videos are never shown. A test's own call may hand it a
 * native ad (setNativeAd) or make a reward video ready (setVideoReady).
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
    private static CMSAd nativeAd;
    private static boolean videoReady;
    /** Ids of the native ads that the app reported used. */
    public static final List<String> usedNativeAds = new ArrayList<>();

    public static void startCMS(boolean fromServer, boolean crossPromotion) {
        startPending = true;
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

    /** Tells a resumed activity what the service has: cmsStarted and the start interstitial once after startCMS. */
    static void activityResumed(final CMSListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (startPending) {
                    startPending = false;
                    listener.cmsStarted();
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
        return videoReady;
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
    }

    public static void loadingHidden() {
    }
}
