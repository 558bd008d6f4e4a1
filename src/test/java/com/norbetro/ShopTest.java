/*
 * Robolectric tests of the shop dialog that the home screen opens from its header: closing it
 * refreshes the coin count, and the daily reward pays 50 coins and then waits about a day. They
 * also check that two-player boards are bought with coins and that a reward video pays 100 coins
 * only when the ad service has one ready. Each test starts from a fresh simulated process and
 * checks coins through the "coins_earned" preference, which the app also writes.
 */
package com.norbetro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.kovacnicaCmsLibrary.CMSMain;
import com.norbetro.customComponents.ShopDialog;
import com.norbetro.helpers.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.norbetro.HomeActivityTest.page;
import static com.norbetro.HomeActivityTest.resId;
import static com.norbetro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    PreferencesManager prefs;

    @Before
    public void setUp() throws Exception {
        // Singletons left by an earlier test would carry its state into this one, so they are
        // dropped first; prefs is fetched afterwards so it is the instance the app will use.
        newProcess();
        prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the shop as a player does, by tapping the header, and returns the dialog that the home
     * activity keeps in its shopDialog field.
     */
    static ShopDialog openShop(HomeActivity home) {
        tap(home.findViewById(R.id.headerContainer));
        return home.shopDialog;
    }

    @Test
    public void headerOpensTheShopAndBackClosesIt() throws Exception {
        HomeActivity home = startHome().get();
        ShopDialog shop = openShop(home);
        assertTrue(shop.isShowing());
        assertTrue(played(R.raw.popup_enter));

        // Coins are written straight to preferences while the shop is open, so the "12" asserted
        // below shows that closing the shop reloads the counter from them.
        prefs.setIntValue("coins_earned", 12);
        tap(shop.findViewById(R.id.back));
        assertFalse(shop.isShowing());
        assertTrue(played(R.raw.popup_exit));
        assertEquals("12", home.coinsTextView.getText().toString());
    }

    @Test
    public void dailyRewardIsCollectedOnceAWaitAndComesBack() throws Exception {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        ShopDialog shop = openShop(home);
        View reward = shop.findViewById(R.id.reward);
        assertEquals(R.drawable.collect_btn, resId(reward));

        tap(reward);
        // One second passes so a countdown tick lands; the wait then reads 23:59:5x, so it is
        // about 24 hours long.
        idle(1000);
        assertEquals(50, prefs.getIntValue("coins_earned", 0));
        assertEquals(R.drawable.reward_btn, resId(reward));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.timeLeft).getVisibility());
        assertTrue(text(shop.findViewById(R.id.reward), R.id.timeLeft).matches("23:59:5\\d"));
        assertEquals(View.VISIBLE, home.chronometer.getVisibility());
        assertEquals(View.INVISIBLE, home.collectReward.getVisibility());
        assertTrue(home.chronometer.getText().toString().matches("23:59"));

        // A tap during the wait pays nothing: coins stay at 50.
        tap(reward);
        assertEquals(50, prefs.getIntValue("coins_earned", 0));

        // The activity is stopped while 24*60-1 = 1439 minutes pass, leaving under a minute of
        // wait; after resuming, the reopened shop shows 00:00:xx.
        controller.pause().stop();
        idle((24 * 60 - 1) * 60 * 1000L);
        controller.restart().start().resume();
        shop = openShop(home);
        assertTrue(text(shop.findViewById(R.id.reward), R.id.timeLeft).matches("00:00:\\d\\d"));
        // The last minute runs out: the reward is collectable again and the daily-reward
        // notification is the first one posted.
        idle(60 * 1000L);
        assertEquals(R.drawable.collect_btn, resId(reward));
        assertEquals(View.VISIBLE, home.collectReward.getVisibility());
        assertEquals(View.INVISIBLE, home.chronometer.getVisibility());
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Daily reward", shadowOf(posted).getContentTitle());
        assertEquals("Your free coins are ready to collect!", shadowOf(posted).getContentText());
    }

    @Test
    public void theWaitOutlivesARestart() throws Exception {
        HomeActivity home = startHome().get();
        tap(openShop(home).findViewById(R.id.reward));
        // A restart after collecting: the wait's end is kept in preferences, so the new home
        // screen still shows the countdown and a tap still pays nothing.
        newProcess();
        HomeActivity again = startHome().get();
        assertEquals(View.VISIBLE, again.chronometer.getVisibility());
        View reward = openShop(again).findViewById(R.id.reward);
        assertEquals(R.drawable.reward_btn, resId(reward));
        tap(reward);
        assertEquals(50, prefs.getIntValue("coins_earned", 0));
    }

    @Test
    public void twoPlayerBoardsAreBoughtWithCoins() throws Exception {
        // With 100 coins the 30 board is refused with a toast and nothing spent, while the 18
        // board costs exactly 100, leaving 0 and hiding its row.
        prefs.setIntValue("coins_earned", 100);
        HomeActivity home = startHome().get();
        ShopDialog shop = openShop(home);
        tap(shop.findViewById(R.id.multiplayer30));
        assertEquals("You do not have enough coins.", ShadowToast.getTextOfLatestToast());
        assertEquals(100, prefs.getIntValue("coins_earned", 0));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.multiplayer30).getVisibility());

        tap(shop.findViewById(R.id.multiplayer18));
        assertEquals(0, prefs.getIntValue("coins_earned", 0));
        assertEquals(View.GONE, shop.findViewById(R.id.multiplayer18).getVisibility());
        assertEquals("0", home.coinsTextView.getText().toString());
        shop.dismiss();
        // Page 0 is the two-player page: the bought 18 board loses its lock, the 30 board keeps
        // one, and tapping that lock opens the shop.
        View twoPlayer = page(home, 0);
        assertEquals(View.GONE, twoPlayer.findViewById(R.id.unlock18).getVisibility());
        assertEquals(View.VISIBLE, twoPlayer.findViewById(R.id.unlock30).getVisibility());

        tap(twoPlayer.findViewById(R.id.unlock30));
        assertTrue(home.shopDialog.isShowing());

        newProcess();
        assertEquals(View.GONE, openShop(startHome().get()).findViewById(R.id.multiplayer18).getVisibility());
    }

    @Test
    public void rewardVideoShowsOnlyWhenReadyAndPaysOnce() {
        HomeActivity home = startHome().get();
        // Showing the video uses up its readiness, so the second tap finds none, shows a toast and
        // pays nothing.
        CMSMain.setVideoReady(true);
        ShopDialog shop = openShop(home);
        View video = shop.findViewById(R.id.video);
        assertEquals(View.VISIBLE, video.getVisibility());
        tap(video);
        assertEquals(100, prefs.getIntValue("coins_earned", 0));

        tap(video);
        assertEquals("No video is available right now.", ShadowToast.getTextOfLatestToast());
        assertEquals(100, prefs.getIntValue("coins_earned", 0));
    }

    @Test
    public void videoRowStaysHiddenWithNoVideo() {
        HomeActivity home = startHome().get();
        // With no video made ready the row is INVISIBLE, so it keeps its space, unlike GONE.
        assertEquals(View.INVISIBLE, openShop(home).findViewById(R.id.video).getVisibility());
    }
}
