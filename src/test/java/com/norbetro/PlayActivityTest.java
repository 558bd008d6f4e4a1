/*
 * Tests the single-player level screen under Robolectric by opening a level from its stage page on
 * the home screen and playing it through card clicks and taps. Cards are grouped into pairs by
 * tag, so a test can match or miss on purpose. It then checks moves left, the clock text, sounds,
 * the success, failure and rating dialogs, and the records kept in Game and PreferencesManager.
 * Each test starts with newProcess and takes a fresh preferences handle. open keeps the home
 * activity in a field so that a test can launch a second level from it. Two tests call the model
 * methods directly to check the coin and star rules.
 */
package com.norbetro;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RatingBar;

import com.norbetro.customComponents.DialogFailed;
import com.norbetro.customComponents.DialogSuccess;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.models.Game;
import com.norbetro.models.Level;
import com.norbetro.models.OneGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static com.norbetro.HomeActivityTest.cells;
import static com.norbetro.HomeActivityTest.page;
import static com.norbetro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * Store for coins, stars and the sound switches. It is taken again after every newProcess.
     */
    PreferencesManager prefs;
    /**
     * Set by open. ratingDialogShowsOnceOnItsGameAndSendsTheRating later taps another level from
     * this same home screen.
     */
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        newProcess();
        prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens the game with the given number from its stage page, as a player does. */
    ActivityController<PlayActivity> open(int number) {
        home = startHome().get();
        OneGame game = Game.getInstance().games.get(number - 1);
        // Unlocks the game in the model, then calls updateActivity so the home grid shows it as
        // open before the tap.
        game.setIsLocked(false);
        home.updateActivity();
        // Games are numbered from 1, with 15 per stage page, and the page is found by the stage's
        // index in mData. Example: game 15 gives stage 14/15+1 = 1 and cell 14. Game 90 gives
        // stage 89/15+1 = 6 and cell 14.
        tap(cells(page(home, home.mData.indexOf((number - 1) / 15 + 1))).get((number - 1) % 15));
        return startedBy(home, PlayActivity.class);
    }

    /** Taps the view where it stands on screen, so whatever lies over it gets the touch. */
    static void touch(Activity activity, View view) {
        // Sends the events to the decor view at the view's centre, not to the view itself.
        // Whatever lies on top at that point, such as a menu or the mask, gets the touch first.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so it reads as a tap.
        // idle(300) then lets any flip run.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    static List<FlipImageView> cards(PlayActivity play) {
        return all(play.findViewById(R.id.cardsContainer), R.id.card);
    }

    /** The cards, two by two: each pair shows one image. */
    static List<FlipImageView[]> pairs(List<FlipImageView> cards) {
        // The first card with a tag goes to slot 0 and the next to slot 1. A tag seen only once
        // leaves slot 1 null. The list follows the HashMap's order, not the board's.
        Map<Object, FlipImageView[]> byImage = new HashMap<>();
        for (FlipImageView card : cards) {
            FlipImageView[] pair = byImage.computeIfAbsent(card.getTag(), k -> new FlipImageView[2]);
            pair[pair[0] == null ? 0 : 1] = card;
        }
        return new ArrayList<>(byImage.values());
    }

    static void flip(FlipImageView card) {
        // Clicks through the card's listener, then idles 300 ms for the flip.
        card.performClick();
        idle(300);
    }

    static void findAll(PlayActivity play) throws InterruptedException {
        // Matches every pair still playable and waits 3000 ms after each through idleRunningClock.
        // After the last pair, the success dialog is open.
        for (FlipImageView[] pair : pairs(cards(play))) {
            if (!pair[0].isForeverDisableFlipping()) {
                flip(pair[0]);
                flip(pair[1]);
                idleRunningClock(3000);
            }
        }
    }

    static void miss(PlayActivity play) {
        List<FlipImageView[]> pairs = pairs(cards(play));
        // Flips one card from each of the first two pairs, a sure miss that costs one move. It
        // needs at least two pairs on the board.
        flip(pairs.get(0)[0]);
        flip(pairs.get(1)[0]);
        idle(800);
    }

    static String moves(PlayActivity play) {
        // Moves left as shown on screen, read as text.
        return text(play.getWindow().getDecorView(), R.id.movesLeftTextView);
    }

    @Test
    public void levelOpensWithItsBoardFaceDown() {
        // Level 1 has 6 cards in 3 complete pairs, all face down. The moves shown are the game's
        // numOfMoves plus 3, and the clock reads 00:00.
        PlayActivity play = open(1).get();
        List<FlipImageView> cards = cards(play);
        assertEquals(6, cards.size());
        assertEquals(3, pairs(cards).size());
        for (FlipImageView[] pair : pairs(cards)) {
            assertNotNull(pair[1]);
        }
        for (FlipImageView card : cards) {
            assertFalse(card.isFlipped());
        }
        OneGame game = Game.getInstance().games.get(0);
        assertEquals("1", text(play.getWindow().getDecorView(), R.id.gameNumber));
        assertEquals(String.valueOf(game.getNumOfMoves() + 3), moves(play));
        assertEquals("00:00", text(play.getWindow().getDecorView(), R.id.timeTextView));
        assertEquals(play.getResources().getIdentifier("cards_bg_1", "drawable", play.getPackageName()), play.cardColorId);
    }

    @Test
    public void pairsStayUpMissesTurnBackAndEachTryCostsAMove() throws Exception {
        PlayActivity play = open(1).get();
        // start is the count on screen, and each try of two flips takes one from it, hit or miss.
        int start = Integer.parseInt(moves(play));
        List<FlipImageView[]> pairs = pairs(cards(play));

        // The first flip plays the flip sound and starts the clock, which no longer reads 00:00
        // after 2000 ms.
        flip(pairs.get(0)[0]);
        assertTrue(pairs.get(0)[0].isFlipped());
        assertTrue(played(R.raw.filp_card));
        idle(2000);
        assertNotEquals("00:00", text(play.getWindow().getDecorView(), R.id.timeTextView));

        // Two different images turn back down within 800 ms, the wrong-move sound plays and the
        // moves drop to start-1.
        flip(pairs.get(1)[0]);
        idle(800);
        assertFalse(pairs.get(0)[0].isFlipped());
        assertFalse(pairs.get(1)[0].isFlipped());
        assertTrue(played(R.raw.wrong_move));
        assertEquals(String.valueOf(start - 1), moves(play));

        // A match stays up and its cards are disabled for good, and the moves drop to start-2.
        flip(pairs.get(0)[0]);
        flip(pairs.get(0)[1]);
        idle(800);
        assertTrue(pairs.get(0)[0].isFlipped() && pairs.get(0)[1].isFlipped());
        assertTrue(pairs.get(0)[0].isForeverDisableFlipping());
        assertEquals(String.valueOf(start - 2), moves(play));

        // Three quick flips cost only one move: the count reads start-3. pairs[2][0] is down right
        // after, and pairs[1][1] is still up 800 ms later.
        flip(pairs.get(1)[0]);
        flip(pairs.get(2)[0]);
        flip(pairs.get(1)[1]);
        assertFalse(pairs.get(2)[0].isFlipped());
        assertEquals(String.valueOf(start - 3), moves(play));
        idle(800);
        assertTrue(pairs.get(1)[1].isFlipped());
    }

    @Test
    public void solvingOpensTheSuccessDialogAndRecordsTheGame() throws Exception {
        // Solving level 1 shows the coins stored under coins_earned and marks the level passed
        // with 3 stars, also in the stars_earned total. It keeps a best time above zero and
        // unlocks game 2.
        PlayActivity play = open(1).get();
        OneGame game = Game.getInstance().games.get(0);
        findAll(play);
        DialogSuccess success = play.solveDialog;
        assertTrue(success.isShowing());
        int coins = prefs.getIntValue("coins_earned", 0);
        assertTrue(coins > 0);
        assertEquals(String.valueOf(coins), text(success.getWindow().getDecorView(), R.id.pointsEarned));
        assertTrue(game.isLevelPast());
        assertEquals(3, game.getStarsEarned());
        assertEquals(3, prefs.getIntValue("stars_earned", 0));
        assertTrue(game.getBestTimeInMilliSeconds() > 0);
        assertFalse(Game.getInstance().games.get(1).isLocked());

        // Retry replays the same OneGame on a fresh 6-card board in the same activity. Next then
        // loads game 2 in place, with number "2" and 8 cards.
        tap(success.findViewById(R.id.retryButton));
        assertFalse(play.isFinishing());
        assertSame(game, play.myGame);
        assertEquals(6, cards(play).size());
        assertFalse(cards(play).get(0).isForeverDisableFlipping());

        findAll(play);
        tap(play.solveDialog.findViewById(R.id.nextButton));
        assertFalse(play.isFinishing());
        assertSame(Game.getInstance().games.get(1), play.myGame);
        assertEquals("2", text(play.getWindow().getDecorView(), R.id.gameNumber));
        assertEquals(8, cards(play).size());

        findAll(play);
        // Back on the success dialog finishes the activity, and idle(100) lets that happen.
        play.solveDialog.onBackPressed();
        idle(100);
        assertTrue(play.isFinishing());
    }

    @Test
    public void aStageOneLevelKeepsItsStageWhileStageTwoIsOpen() throws Exception {
        // With 30 stars stage two is open. Game 15, the last cell of stage one, keeps cards_bg_1,
        // and next finishes the activity instead of loading another game.
        prefs.setIntValue("stars_earned", 30);
        PlayActivity play = open(15).get();
        assertEquals(R.drawable.cards_bg_1, play.cardColorId);
        findAll(play);
        tap(play.solveDialog.findViewById(R.id.nextButton));
        assertTrue(play.isFinishing());
    }

    @Test
    public void afterTheLastGameNextAndBackGoHome() throws Exception {
        // With 180 stars game 90 opens. Next finishes the activity, and so does back on the
        // success dialog after a second solve.
        prefs.setIntValue("stars_earned", 180);
        PlayActivity play = open(90).get();
        findAll(play);
        tap(play.solveDialog.findViewById(R.id.nextButton));
        assertTrue(play.isFinishing());

        play = open(90).get();
        findAll(play);
        play.solveDialog.onBackPressed();
        idle(100);
        assertTrue(play.isFinishing());
    }

    @Test
    public void runningOutOfMovesOffersRetryHomeAndBoughtMoves() {
        PlayActivity play = open(1).get();
        // Misses until the activity creates dialogFailed; at that point the moves read 0.
        while (play.dialogFailed == null) {
            miss(play);
        }
        DialogFailed failed = play.dialogFailed;
        assertTrue(failed.isShowing());
        assertEquals("0", moves(play));

        // Without coins, one_move keeps the dialog open and shows a toast. With 100 coins,
        // two_move leaves 20, so it costs 80 and gives 5 moves.
        tap(failed.findViewById(R.id.one_move));
        assertTrue(failed.isShowing());
        assertEquals("You do not have enough coins.", ShadowToast.getTextOfLatestToast());

        prefs.setIntValue("coins_earned", 100);
        tap(failed.findViewById(R.id.two_move));
        assertFalse(failed.isShowing());
        assertEquals(20, prefs.getIntValue("coins_earned", 0));
        assertEquals("5", moves(play));

        // Loops until dialogFailed is a new object, because running out again replaces the dialog.
        // one_move then spends the last 20 coins for 1 move.
        while (play.dialogFailed == failed) {
            miss(play);
        }
        tap(play.dialogFailed.findViewById(R.id.one_move));
        assertEquals(0, prefs.getIntValue("coins_earned", 0));
        assertEquals("1", moves(play));

        // One miss spends that move and brings up the failed dialog. Retry resets the moves to
        // numOfMoves+3 and the clock to 00:00.
        miss(play);
        tap(play.dialogFailed.findViewById(R.id.retryButton));
        assertEquals(String.valueOf(Game.getInstance().games.get(0).getNumOfMoves() + 3), moves(play));
        assertEquals("00:00", text(play.getWindow().getDecorView(), R.id.timeTextView));

        // The loop checks isShowing, not null, because dialogFailed still holds the earlier
        // dialog. Home then finishes the activity.
        while (play.dialogFailed.isShowing() == false) {
            miss(play);
        }
        tap(play.dialogFailed.findViewById(R.id.homeButton));
        assertTrue(play.isFinishing());
    }

    @Test
    public void clockGoesOnFromItsTimeAfterABoughtMove() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped for this run and restored in finally, so later tests in the
        // same JVM keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            clockGoesOnFromItsTime();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    void clockGoesOnFromItsTime() {
        PlayActivity play = open(1).get();
        // The flip starts the clock, and 65000 ms takes it past a minute. The misses that follow
        // run out the moves, and the activity records minutesBeforeFailed as 1 along with
        // secondsBeforeFailed.
        flip(pairs(cards(play)).get(0)[0]);
        idle(65000);
        while (play.dialogFailed == null) {
            miss(play);
        }
        assertEquals(1, play.minutesBeforeFailed);
        int seconds = play.secondsBeforeFailed;
        // 20 coins buy one move. 3000 ms later the clock reads 01 and the saved seconds plus 3.
        // For example, 5 saved seconds gives 01:08, because the clock goes on from its time.
        prefs.setIntValue("coins_earned", 20);
        tap(play.dialogFailed.findViewById(R.id.one_move));
        idle(3000);
        String expected = String.format("01:%02d", seconds + 3);
        assertEquals(expected, text(play.getWindow().getDecorView(), R.id.timeTextView));
    }

    @Test
    public void pauseMenuStopsTheClockAndOffersResumeRestartHomeAndSwitches() {
        PlayActivity play = open(1).get();
        View pause = play.findViewById(R.id.pause);
        // The flip starts the clock, and the tap on the time container opens the pause menu.
        flip(cards(play).get(0));

        tap(play.findViewById(R.id.timeContainer));
        idle(800);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.VISIBLE, play.findViewById(R.id.mask).getVisibility());
        // The clock text stays the same over 3000 ms while paused.
        String stopped = text(play.getWindow().getDecorView(), R.id.timeTextView);
        idle(3000);
        assertEquals(stopped, text(play.getWindow().getDecorView(), R.id.timeTextView));

        // Each switch writes false to is_music_on or is_sound_on and swaps its icon.
        tap(play.findViewById(R.id.musicBtn));
        assertFalse(prefs.getBooleanValue("is_music_on", true));
        assertEquals(R.drawable.music_off, HomeActivityTest.resId(play.findViewById(R.id.musicBtn)));
        tap(play.findViewById(R.id.soundBtn));
        assertFalse(prefs.getBooleanValue("is_sound_on", true));
        assertEquals(R.drawable.sound_off, HomeActivityTest.resId(play.findViewById(R.id.soundBtn)));

        // Resume hides the mask and the clock moves on. A screen touch at card 5's place then
        // reaches the card.
        tap(play.findViewById(R.id.resumeBtn));
        assertEquals(View.GONE, play.findViewById(R.id.mask).getVisibility());
        idle(2000);
        assertNotEquals(stopped, text(play.getWindow().getDecorView(), R.id.timeTextView));
        FlipImageView underTheMenu = cards(play).get(5);
        touch(play, underTheMenu);
        assertTrue(underTheMenu.isFlipped());

        // Back opens the menu and a second back closes it. A third opens it for restart, which
        // resets the clock and the cards. Back then opens it once more for home.
        play.onBackPressed();
        idle(800);
        assertEquals(View.VISIBLE, play.findViewById(R.id.mask).getVisibility());
        play.onBackPressed();
        idle(800);
        assertEquals(View.GONE, play.findViewById(R.id.mask).getVisibility());

        play.onBackPressed();
        idle(800);
        tap(play.findViewById(R.id.restartBtn));
        assertEquals("00:00", text(play.getWindow().getDecorView(), R.id.timeTextView));
        assertFalse(cards(play).get(0).isFlipped());

        play.onBackPressed();
        idle(800);
        tap(play.findViewById(R.id.homeBtn));
        assertTrue(play.isFinishing());
    }

    @Test
    public void ratingDialogShowsOnceOnItsGameAndSendsTheRating() {
        // Game 5 shows the rating dialog on open. A 5-star rating closes it and starts the store
        // intent, and the clock still starts. Reopening the same cell from the kept home screen
        // does not show the dialog again.
        PlayActivity play = open(5).get();
        assertTrue(play.dialog.isShowing());
        ((RatingBar) play.dialog.findViewById(R.id.ratingBar)).setRating(5);
        assertFalse(play.dialog.isShowing());
        assertEquals("market://details?id=com.norbetro", shadowOf(play).getNextStartedActivity().getDataString());
        flip(pairs(cards(play)).get(0)[0]);
        idle(2000);
        assertNotEquals("00:00", text(play.getWindow().getDecorView(), R.id.timeTextView));
        play.finish();

        tap(cells(page(home, 1)).get(4));
        PlayActivity again = startedBy(home, PlayActivity.class).get();
        assertFalse(again.dialog.isShowing());
    }

    @Test
    public void lowRatingWritesToTheFeedbackAddress() {
        // A rating of 2 starts a chooser whose wrapped intent is ACTION_SENDTO to a mailto
        // address.
        PlayActivity play = open(5).get();
        ((RatingBar) play.dialog.findViewById(R.id.ratingBar)).setRating(2);
        Intent chooser = shadowOf(play).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
    }

    @Test
    public void coinsForASolveCountOnlyImprovementsOnReplays() {
        // Checks the model directly with Level(2, 3, 1, 1) and game 4. The first solve, with 5 and
        // 10500, gives bronze + 5 - 10 + 1 coins. An equal or worse replay gives 0. The better
        // result of 6 and 8000 gives 3, and repeating it gives 0.
        Level level = new Level(2, 3, 1, 1);
        OneGame game = new OneGame(4, level, false);
        int bronze = level.getBronzeTime();
        assertEquals(bronze + 5 - 10 + 1, game.calculateLevelSolved(5, 10500));
        assertEquals(0, game.calculateLevelSolved(5, 10000));
        assertEquals(0, game.calculateLevelSolved(4, 12000));
        assertEquals(3, game.calculateLevelSolved(6, 8000));
        assertEquals(0, game.calculateLevelSolved(6, 8000));
    }

    @Test
    public void starsFollowTheLevelTimesAndTheTotalGainsOnlyImprovements() {
        PlayActivity play = open(1).get();
        // setStars takes milliseconds: goldTime s + 999 ms gives 3, goldTime+1 s gives 2, exactly
        // bronzeTime s gives 1, and bronzeTime+1 s gives 0. After the lower results the game and
        // the total both stay at 3.
        Level level = play.myLevel;
        OneGame game = play.myGame;
        assertEquals(3, play.setStars(level.getGoldTime() * 1000L + 999));
        assertEquals(2, play.setStars((level.getGoldTime() + 1) * 1000L));
        assertEquals(1, play.setStars(level.getBronzeTime() * 1000L));
        assertEquals(0, play.setStars((level.getBronzeTime() + 1) * 1000L));
        assertEquals(3, game.getStarsEarned());
        assertEquals(3, prefs.getIntValue("stars_earned", 0));
    }
}
