/*
 * Robolectric tests of the ad-related parts of the home and play screens, each starting from
 * newProcess. They check the loading overlay added while an online home screen starts, and that
 * the banner and native-ad blocks stay hidden when there is no ad. They also check that a native
 * ad fills a home panel and the failed-level dialog, the title cut, where native slots sit in the
 * home list, and that push messages resolve to the declared messaging service.
 */
package com.norbetro;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.norbetro.adapters.AdapterWithNative;
import com.norbetro.customComponents.MyFirebaseMessagingService;
import com.norbetro.models.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.norbetro.HomeActivityTest.page;
import static com.norbetro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdServiceTest {

    /**
     * 27 characters long, so the twenty-character title rule cuts it.
     */
    static final String TITLE = "Memory Cards Deluxe Edition";

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /**
     * Finds the loading view by its tag in the activity's content frame; null means it is not
     * there.
     */
    static View overlay(HomeActivity home) {
        return ((ViewGroup) home.findViewById(android.R.id.content)).findViewWithTag("loading_manager_tag");
    }

    /**
     * Keeps missing cards until play.dialogFailed is set.
     */
    static void failLevel(PlayActivity play) {
        while (play.dialogFailed == null) {
            PlayActivityTest.miss(play);
        }
    }

    @Test
    public void loadingScreenCoversAnOnlineStartUntilTheServiceAnswers() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first home screen is built without the overlay; the network
        // is put back before the next one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<HomeActivity> offline = Robolectric.buildActivity(HomeActivity.class).create();
        assertNull(overlay(offline.get()));
        offline.start().resume().visible().windowFocusChanged(true);
        idle(1000);
        offline.get().startInterstitialUnavaiableForActionID("");
        offline.pause().stop().destroy();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
        View overlay = overlay(controller.get());
        assertNotNull(overlay);
        // The overlay holds exactly one progress bar.
        assertEquals(1, all(overlay, View.NO_ID).stream().filter(v -> v instanceof ProgressBar).count());
        controller.start().resume().visible().windowFocusChanged(true);
        idle(1000);
        // Once the screen is up and a second has passed, the overlay is gone.
        assertNull(overlay(controller.get()));

        // A later online start shows the overlay again and drops it after resume alone.
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).create();
        assertNotNull(overlay(second.get()));
        second.start().resume();
        idle(1000);
        assertNull(overlay(second.get()));
    }

    @Test
    public void withNoAdTheBannerAndTheDialogsAdBlocksStayHidden() {
        HomeActivity home = startHome().get();
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        tap(HomeActivityTest.cells(page(home, 1)).get(0));
        PlayActivity play = startedBy(home, PlayActivity.class).get();
        assertEquals(View.GONE, play.findViewById(R.id.adView).getVisibility());
        failLevel(play);
        assertEquals(View.GONE, play.dialogFailed.findViewById(R.id.nativeAdCL).getVisibility());
        assertTrue(CMSMain.usedNativeAds.isEmpty());
    }

    @Test
    public void aNativeAdFillsTheDialogsAndTheHomePanelsUntilStop() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        CMSMain.setNativeAd(new CMSAd("ad-1", TITLE, "Install"));
        // Pausing and resuming makes the home screen pick up the ad set just before.
        controller.pause().resume();
        idle(1000);
        assertTrue(home.mData.get(3) instanceof AdapterWithNative.NativeAdItem);
        View ad = page(home, 3);
        // The first 20 characters, "Memory Cards Deluxe " with its trailing space, then an
        // ellipsis.
        assertEquals("Memory Cards Deluxe …", text(ad, R.id.txtNativeAdTitle));
        assertEquals("Install", text(ad, R.id.txtNativeAdButtonTitle));
        assertTrue(CMSMain.usedNativeAds.contains("ad-1"));

        tap(HomeActivityTest.cells(page(home, 1)).get(0));
        PlayActivity play = startedBy(home, PlayActivity.class).get();
        failLevel(play);
        View block = play.dialogFailed.findViewById(R.id.nativeAdCL);
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals("Memory Cards Deluxe …", text(block, R.id.txtNativeAdTitle));
        assertEquals("Install", text(block, R.id.txtNativeAdButtonTitle));

        // Stopping the home screen puts empty items back in both native slots.
        controller.pause().stop();
        assertTrue(home.mData.get(3) instanceof AdapterWithNative.EmptyItem);
        assertTrue(home.mData.get(6) instanceof AdapterWithNative.EmptyItem);
    }

    @Test
    public void pushMessagesReachTheDeclaredService() {
        // The intent is matched through the manifest; the service is then created, given the
        // message and destroyed, and the test needs only that to finish without error.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.norbetro");
        assertEquals(MyFirebaseMessagingService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(push, 0).serviceInfo.name);
        push.putExtras(new Bundle());
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1).destroy();
    }

    @Test
    public void adTitlesAreCutAfterTwentyCharacters() {
        assertNull(AdapterWithNative.formatTitleText(null));
        assertEquals("", AdapterWithNative.formatTitleText(""));
        assertEquals("12345678901234567890", AdapterWithNative.formatTitleText("12345678901234567890"));
        // 21 characters become the first 20 plus U+2026; null stays null, and 20 or fewer pass
        // unchanged.
        assertEquals("12345678901234567890\u2026", AdapterWithNative.formatTitleText("123456789012345678901"));
    }

    @Test
    public void nativeSlotsSitAtThreeAndSixOnlyWhenSwitchedOn() {
        HomeActivity home = startHome().get();
        assertEquals(9, home.mData.size());
        // With slots on, the nine entries read 0, 1, 2, slot, 3, 4, slot, 5, 6, so index 4 holds 3
        // and index 8 holds 6.
        assertEquals(6, home.mData.get(8));
        assertEquals(2, home.mData.get(2));
        assertEquals(3, home.mData.get(4));

        // Switching nativesHome off before the next start leaves only the seven numbered entries.
        Settings.getInstance(home).putValue("nativesHome", "NO");
        HomeActivity plain = startHome().get();
        assertEquals(7, plain.mData.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(i, plain.mData.get(i));
        }
    }
}
