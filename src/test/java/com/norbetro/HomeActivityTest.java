/*
 * Robolectric tests of the home screen and of the game data behind it, each starting from
 * newProcess with prefs pointing at the preferences wrapper. The helpers page, cells and resId
 * scroll the home list to a position, collect a page's level cells and read the resource id a view
 * was drawn from, so tests can compare drawables by id. The tests cover the header totals, the
 * music and sound switches, the links, the stage pages and their lock states, and saving and
 * restoring progress across a new process. They also cover the stage and game XML round trips, the
 * level file's contents and the duration formatters.
 */
package com.norbetro;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norbetro.adapters.AdapterWithNative;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Game;
import com.norbetro.models.Level;
import com.norbetro.models.OneGame;
import com.norbetro.models.Stage;
import com.norbetro.parsers.GameComponentsParsers.OneGameParser;
import com.norbetro.parsers.GameComponentsParsers.StageParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.norbetro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The same singleton the app uses, so values set here are seen by the screen under test.
     */
    PreferencesManager prefs;

    @Before
    public void setUp() throws Exception {
        newProcess();
        prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes the ImageView's drawable when it has one, else the view's background, and asks
     * Robolectric which resource id it was made from.
     */
    static int resId(View view) {
        return shadowOf(view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    /**
     * Scrolls first so the position has a bound view holder, then idles half a second before
     * looking it up.
     */
    static View page(HomeActivity home, int position) {
        home.content.scrollToPosition(position);
        idle(500);
        return home.content.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<View> cells(View page) {
        return all(page, R.id.itemRoot);
    }

    @Test
    public void launcherOpensTheHomeScreen() {
        Activity home = startHome().get();
        assertTrue(home instanceof HomeActivity);
        // At launch the home list is shown and no alert dialog is open.
        assertTrue(home.findViewById(R.id.content).isShown());
        assertEquals("Privacy Policy", text(home.getWindow().getDecorView(), R.id.txtPrivacyPolicy));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void headerShowsTotalsAndRefreshesAfterALevelAndTheShop() {
        prefs.setIntValue("stars_earned", 7);
        prefs.setIntValue("coins_earned", 40);
        HomeActivity home = startHome().get();
        assertEquals("7", home.numOfStarsTextView.getText().toString());
        assertEquals("40", home.coinsTextView.getText().toString());

        // Opening a level and then delivering RESULT_OK back to home refreshes the coin count from
        // preferences.
        tap(cells(page(home, 1)).get(0));
        prefs.setIntValue("coins_earned", 55);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("55", home.coinsTextView.getText().toString());

        // Tapping the header opens the shop; dismissing it refreshes the star count.
        tap(home.findViewById(R.id.headerContainer));
        prefs.setIntValue("stars_earned", 9);
        home.shopDialog.dismiss();
        idle(100);
        assertEquals("9", home.numOfStarsTextView.getText().toString());
    }

    @Test
    public void musicSwitchStopsAndStartsTheMusicAndIsKept() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        assertTrue(UIAplication.mediaPlayer.isPlaying());

        tap(home.musicOnOff);
        assertFalse(prefs.getBooleanValue("is_music_on", true));
        assertFalse(UIAplication.mediaPlayer.isPlaying());
        assertEquals(R.drawable.music_off_btn, resId(home.musicOnOff));

        // After a full stop and restart the music stays off, matching the stored is_music_on
        // value.
        controller.pause().stop().restart().start().resume();
        idle(100);
        assertFalse(UIAplication.mediaPlayer.isPlaying());

        tap(home.musicOnOff);
        assertTrue(prefs.getBooleanValue("is_music_on", false));
        assertTrue(UIAplication.mediaPlayer.isPlaying());
        assertTrue(UIAplication.mediaPlayer.isLooping());
        assertEquals(R.drawable.music_on_btn, resId(home.musicOnOff));
    }

    @Test
    public void soundSwitchTurnsTheSoundsOffAndOn() {
        HomeActivity home = startHome().get();
        tap(home.soundOnOff);
        assertFalse(prefs.getBooleanValue("is_sound_on", true));
        // Turning sound off reaches both the stored flag and SoundManager.
        assertFalse(SoundManager.getInstance(home).isSoundOn());
        assertEquals(R.drawable.sound_off_btn, resId(home.soundOnOff));

        tap(home.soundOnOff);
        assertTrue(prefs.getBooleanValue("is_sound_on", false));
        assertTrue(SoundManager.getInstance(home).isSoundOn());
        assertEquals(R.drawable.sound_on_btn, resId(home.soundOnOff));
    }

    @Test
    public void privacyLinkOpensThePolicy() {
        HomeActivity home = startHome().get();
        tap(home.txtPrivacyPolicy);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/privacy-policy", view.getDataString());
    }

    @Test
    public void pagerShowsTheTwoPlayerPageTheStagesAndThePanels() {
        HomeActivity home = startHome().get();
        RecyclerView.Adapter<?> adapter = home.content.getAdapter();
        // Nine items: the two-player page at 0, six stage pages, and empty items at 3 and 6 while
        // no native ad is set.
        assertEquals(9, adapter.getItemCount());
        assertNotNull(page(home, 0).findViewById(R.id.cards6));
        assertTrue(home.mData.get(3) instanceof AdapterWithNative.EmptyItem);
        assertTrue(home.mData.get(6) instanceof AdapterWithNative.EmptyItem);
        assertNotNull(page(home, 3).findViewById(R.id.rate));

        List<View> stage1 = cells(page(home, 1));
        // Stage 1 has 15 cells tagged with games 0 to 14 in order; only the first is unlocked.
        assertEquals(15, stage1.size());
        for (int i = 0; i < 15; i++) {
            OneGame game = (OneGame) stage1.get(i).getTag();
            assertSame(Game.getInstance().games.get(i), game);
            assertEquals(i == 0 ? R.drawable.level_unlock : R.drawable.level_lock, resId(stage1.get(i)));
        }
        assertEquals("1", text(stage1.get(0), R.id.gameNumberTextView));

        tap(stage1.get(0));
        assertEquals(PlayActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Tapping a cell selects its game before PlayActivity starts.
        assertSame(Game.getInstance().games.get(0), Game.getInstance().selectedGame);
    }

    @Test
    public void passedCellsShowTheirStarsAndLaterStagesNumberOn() {
        prefs.setIntValue("stars_earned", 30);
        HomeActivity home = startHome().get();
        Game.getInstance().games.get(0).setLevelPast(true);
        Game.getInstance().games.get(0).setStarsEarned(2);
        Game.getInstance().games.get(1).setIsLocked(false);
        // updateActivity redraws the pages from the changed game objects.
        home.updateActivity();
        List<View> stage1 = cells(page(home, 1));
        assertEquals(R.drawable.level_past, resId(stage1.get(0)));
        assertEquals(R.drawable.level_star_2, resId(stage1.get(0).findViewById(R.id.starts)));
        assertEquals(R.drawable.level_unlock, resId(stage1.get(1)));

        List<View> stage2 = cells(page(home, 2));
        // Stage 2 starts at game 16 and ends at list index 29, 15 games per stage; it is open here
        // because 30 stars meet its need of 30.
        assertEquals("16", text(stage2.get(0), R.id.gameNumberTextView));
        assertEquals(R.drawable.level_unlock, resId(stage2.get(0)));
        assertSame(Game.getInstance().games.get(29), stage2.get(14).getTag());
    }

    @Test
    public void lockedStageAndLockedCellBlinkWhenTapped() {
        HomeActivity home = startHome().get();
        View stage2 = page(home, 2);
        // With no stars, stage 2 is locked and shows the lock background and its need of 30.
        assertEquals(R.drawable.lock_popup, resId(stage2.findViewById(R.id.pageRoot)));
        assertEquals("30", text(stage2, R.id.numOfStarsNeed));
        // A tap on a locked page hides the need text, and it shows again within 2.5 seconds.
        tap(stage2);
        assertEquals(View.INVISIBLE, stage2.findViewById(R.id.numOfStarsNeed).getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, stage2.findViewById(R.id.numOfStarsNeed).getVisibility());

        View locked = cells(page(home, 1)).get(1);
        // A locked cell blinks the same way and starts nothing.
        tap(locked);
        assertEquals(View.INVISIBLE, locked.getVisibility());
        assertNull(shadowOf(home).getNextStartedActivity());
        idle(2500);
        assertEquals(View.VISIBLE, locked.getVisibility());
    }

    @Test
    public void panelRatesSharesAndShowsMoreApps() {
        HomeActivity home = startHome().get();
        View panel = page(home, 3);
        tap(panel.findViewById(R.id.rate));
        assertEquals("market://details?id=com.norbetro", shadowOf(home).getNextStartedActivity().getDataString());

        tap(panel.findViewById(R.id.share));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the store details path for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("store/apps/details?id=com.norbetro"));
        assertEquals("text/plain", share.getType());

        tap(panel.findViewById(R.id.moreApps));
        assertEquals("market://search?q=pub:Norbetro", shadowOf(home).getNextStartedActivity().getDataString());

        // With activity checks on and only the web URL resolvable, the market intent fails and
        // rate falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.norbetro")),
                new android.content.pm.ResolveInfo());
        tap(panel.findViewById(R.id.rate));
        assertEquals("http://play.google.com/store/apps/details?id=com.norbetro", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesTheHomeScreen() {
        HomeActivity home = startHome().get();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void progressIsSavedOnStopAndRestoredInANewProcess() throws Exception {
        ActivityController<HomeActivity> first = startHome();
        Game.getInstance().games.get(0).setLevelPast(true);
        Game.getInstance().games.get(0).setStarsEarned(3);
        Game.getInstance().games.get(1).setIsLocked(false);
        prefs.setIntValue("stars_earned", 3);
        prefs.setIntValue("coins_earned", 120);
        first.pause().stop();

        // After stop, a new process must restore the passed game, its three stars, the unlocked
        // second game and both totals, and each of the 91 games must get its Level back.
        newProcess();
        HomeActivity home = startHome().get();
        assertEquals(91, Game.getInstance().games.size());
        for (OneGame game : Game.getInstance().games) {
            assertNotNull(game.getMyLevel());
        }
        assertEquals("3", home.numOfStarsTextView.getText().toString());
        assertEquals("120", home.coinsTextView.getText().toString());
        List<View> stage1 = cells(page(home, 1));
        assertEquals(R.drawable.level_past, resId(stage1.get(0)));
        assertEquals(R.drawable.level_star_3, resId(stage1.get(0).findViewById(R.id.starts)));
        assertEquals(R.drawable.level_unlock, resId(stage1.get(1)));

        tap(stage1.get(1));
        PlayActivity play = startedBy(home, PlayActivity.class).get();
        // Game 2 opens a board of 8 cards.
        assertEquals(8, ((ViewGroup) play.findViewById(R.id.cardsContainer)).getChildCount());
    }

    @Test
    public void stagesOpenAtTheirStarCountAndOpenTheirFirstGame() {
        startHome();
        Stage stage2 = Game.getInstance().stages.get(1);
        // Stage 2 needs 30: at 29 stars it and its first game, index 15, are locked, and at 30
        // both open.
        prefs.setIntValue("stars_earned", 29);
        assertTrue(stage2.isLocked(RuntimeEnvironment.getApplication()));
        assertTrue(Game.getInstance().games.get(15).isLocked());
        prefs.setIntValue("stars_earned", 30);
        assertFalse(stage2.isLocked(RuntimeEnvironment.getApplication()));
        assertFalse(Game.getInstance().games.get(15).isLocked());
        // Stage 1 needs 0 stars, so it is always open.
        assertFalse(Game.getInstance().stages.get(0).isLocked(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void savedStagesAndGamesReadBack() throws Exception {
        Stage stage = new Stage(4);
        stage.setNeedToUnlock(100);
        stage.setIsLocked(true);
        Stage read = new StageParser(RuntimeEnvironment.getApplication()).loadStage(stage.parseMeToXML());
        // Round trip: parsing a stage's XML and writing it out again gives the same text.
        assertEquals(stage.parseMeToXML(), read.parseMeToXML());

        OneGame game = new OneGame(12, null, false);
        game.setStarsEarned(2);
        game.setLevelPast(true);
        game.setBestTimeInMilliSeconds(41000);
        game.setSolvedGameMovesLeft(3);
        game.setSolvedGameTimeLeft(41000);
        OneGame back = new OneGameParser(RuntimeEnvironment.getApplication()).loadOneGame(game.parseMeToXML());
        assertEquals(game.parseMeToXML(), back.parseMeToXML());

        // Builds four games and two Levels of two games each; the check requires games 0 and 1 to
        // end up with the first Level and games 2 and 3 with the second.
        Game.getInstance().games.clear();
        Level[] levels = {new Level(), new Level()};
        for (Level level : levels) {
            level.setLevels(2);
            Game.getInstance().games.add(new OneGame());
            Game.getInstance().games.add(new OneGame());
        }
        levels[0].setMeToOneGame();
        levels[1].setMeToOneGame();
        for (int i = 0; i < 4; i++) {
            assertSame(levels[i / 2], Game.getInstance().games.get(i).getMyLevel());
        }
    }

    @Test
    public void levelFileGivesNinetyOneGamesInSixStages() {
        assertTrue(Game.getInstance().loadGame(RuntimeEnvironment.getApplication()));
        List<OneGame> games = Game.getInstance().games;
        // The file yields 91 games; game 0 starts unlocked and game 1 locked.
        assertEquals(91, games.size());
        assertFalse(games.get(0).isLocked());
        assertTrue(games.get(1).isLocked());
        // Stars each stage needs, in stage order.
        int[] needs = {0, 30, 65, 100, 140, 180};
        for (int i = 0; i < 6; i++) {
            assertEquals(needs[i], Game.getInstance().stages.get(i).getNeedToUnlock());
        }
        for (OneGame game : games) {
            Level level = game.getMyLevel();
            // Every board has an even cell count and at most 25 pairs.
            assertEquals(0, level.getSize() % 2);
            assertTrue(level.getPairs() <= 25);
        }
        assertSame(games.get(0).getMyLevel(), games.get(0).getMyLevel());
        // Games 1 and 2 share one Level object while game 3 has another, so one Level covers a run
        // of consecutive games.
        assertSame(games.get(1).getMyLevel(), games.get(2).getMyLevel());
        assertNotSame(games.get(2).getMyLevel(), games.get(3).getMyLevel());
        // A HomeAdapter built with a null first argument and an empty list is enough to call
        // findLevelWith; each listed row and column pair must match a level from the file.
        com.norbetro.adapters.HomeAdapter pager = new com.norbetro.adapters.HomeAdapter(null, 0, new java.util.ArrayList<>());
        for (int[] board : new int[][]{{3, 2}, {3, 6}, {5, 6}, {5, 10}}) {
            assertNotNull(pager.findLevelWith(board[0], board[1]));
        }
    }

    @Test
    public void durationsAreFormattedForTheShopAndTheHeader() {
        // 3661000 ms is 1 hour, 1 minute and 1 second.
        assertEquals("01:01:01", HomeActivity.convert(3661000));
        // One day and one second formats as 00:00:01, so whole days drop out of the hours.
        assertEquals("00:00:01", HomeActivity.convert(24 * 3600000 + 1000));
        // 3599000 ms, one second under an hour, reads 59:59; a full hour reads 01:00.
        assertEquals("59:59", HomeActivity.convertMini(3599000));
        assertEquals("01:00", HomeActivity.convertMini(3600000));
    }
}
