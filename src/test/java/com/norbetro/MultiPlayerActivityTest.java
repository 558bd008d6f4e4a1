/*
 * Drives the two-player board through Robolectric. Each test opens the home screen, taps a board
 * size on its first page and takes the MultiPlayerActivity that the tap started. Helpers group the
 * cards into pairs by tag and play them through clicks, so turns, scores, round dialogs and match
 * ends all come from the activity's own logic. The tests then read its fields, such as won1,
 * currentPlayer, currentRound and cardColorId, and the drawables on its views. The helpers are
 * static and keep no fields, so each test works only on the board it opened after setUp.
 */
package com.norbetro;

import android.view.View;

import com.norbetro.customComponents.DialogPlayerWinRound;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.helpers.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.norbetro.HomeActivityTest.page;
import static com.norbetro.HomeActivityTest.resId;
import static com.norbetro.PlayActivityTest.flip;
import static com.norbetro.PlayActivityTest.pairs;
import static com.norbetro.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MultiPlayerActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, and every test then opens its own board. The tests expect a start
        // with player one on turn and no rounds won, while the 50-card test writes a preference.
        newProcess();
    }

    /**
     * Returns the activity that the home screen's launch already set up, for tests that need no
     * lifecycle control.
     */
    static MultiPlayerActivity open(int board) {
        return start(board).get();
    }

    /**
     * The board argument is a button id on home page 0, such as R.id.cards6. The returned
     * controller lets a test pause, stop, restart and resume the activity.
     */
    static ActivityController<MultiPlayerActivity> start(int board) {
        HomeActivity home = startHome().get();
        View twoPlayer = page(home, 0);
        tap(twoPlayer.findViewById(board));
        return startedBy(home, MultiPlayerActivity.class);
    }

    static List<FlipImageView> cards(MultiPlayerActivity multi) {
        // Collects every view with id R.id.card inside the board container; pairs then groups
        // these by tag.
        return all(multi.findViewById(R.id.cardsContainer), R.id.card);
    }

    static String score(MultiPlayerActivity multi, int id) {
        // Reads a score such as R.id.player1Moves from the whole window as text, so tests compare
        // it with strings like "0".
        return text(multi.getWindow().getDecorView(), id);
    }

    /** Two different cards by the player on turn; the turn has passed when this returns. */
    static void miss(MultiPlayerActivity multi) {
        // Takes slot 0 of two different unmatched pairs, so the two flips never match. With fewer
        // than two unmatched pairs left, nothing is flipped and the turn stays.
        List<FlipImageView[]> pairs = pairs(cards(multi));
        FlipImageView first = null;
        for (FlipImageView[] pair : pairs) {
            if (!pair[0].isForeverDisableFlipping()) {
                if (first == null) {
                    first = pair[0];
                } else {
                    flip(first);
                    flip(pair[0]);
                    // The 2000 ms covers both the flip back and the turn change. In
                    // pairsScoreAndKeepTheTurnMissesPassIt the cards are down after 800 ms, but
                    // the turn only moves after 1200 ms more.
                    idle(2000);
                    return;
                }
            }
        }
    }

    /** The player on turn finds every pair left. */
    static void findAll(MultiPlayerActivity multi) {
        // A match keeps the turn, so the player on turn takes every remaining pair and wins the
        // round. A disabled pair[0] marks a pair that is already matched.
        for (FlipImageView[] pair : pairs(cards(multi))) {
            if (!pair[0].isForeverDisableFlipping()) {
                flip(pair[0]);
                flip(pair[1]);
                // Lets each match settle before the next pair. After the last pair, this wait is
                // when the round dialog shows.
                idle(800);
            }
        }
    }

    /** Player one wins rounds until three; player two misses whenever the round is theirs to start. */
    static void playerOneWinsTheMatch(MultiPlayerActivity multi) {
        // The starter alternates each round. In a round that player two starts, one miss hands the
        // turn to player one before findAll. Example: in round 1 player one starts and sweeps. In
        // round 2 player two misses and player one sweeps. In round 3 player one sweeps and won1
        // reaches 3.
        while (multi.won1 < 3) {
            if (multi.currentPlayer == 2) {
                miss(multi);
            }
            findAll(multi);
            // After the third win the dialog shows the match end instead of the next round, so
            // next is tapped only before that.
            if (multi.won1 < 3) {
                tap(multi.dialogPlayerWinRound.findViewById(R.id.nextRoundButton));
            }
        }
    }

    @Test
    public void boardsOpenFaceDownInPlayerOnesColour() {
        // The 6-card board has 2 rows by 3 columns, player one's card back cards_bg_1 and both
        // scores at 0.
        MultiPlayerActivity multi = open(R.id.cards6);
        assertEquals(2, multi.myLevel.getRow());
        assertEquals(3, multi.myLevel.getCol());
        assertEquals(6, cards(multi).size());
        assertEquals(R.drawable.cards_bg_1, multi.cardColorId);
        assertEquals("0", score(multi, R.id.player1Moves));
        assertEquals("0", score(multi, R.id.player2Moves));

        // The 50-card board opens only after its preference key "50" is true, so the test sets
        // that key directly before opening it.
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setBooleanValue("50", true);
        MultiPlayerActivity fifty = open(R.id.cards50);
        assertEquals(10, fifty.myLevel.getRow());
        assertEquals(5, fifty.myLevel.getCol());
        assertEquals(50, cards(fifty).size());
    }

    @Test
    public void pairsScoreAndKeepTheTurnMissesPassIt() {
        // Player one matches pair 0 and keeps the turn, then misses, and the turn passes to player
        // two, who matches pair 1.
        MultiPlayerActivity multi = open(R.id.cards6);
        List<FlipImageView[]> pairs = pairs(cards(multi));
        flip(pairs.get(0)[0]);
        flip(pairs.get(0)[1]);
        // A card clicked while the just-matched pair is settling stays down. This is checked at
        // once, before any longer wait.
        flip(pairs.get(1)[0]);
        assertFalse(pairs.get(1)[0].isFlipped());
        idle(800);
        assertEquals("1", score(multi, R.id.player1Moves));
        assertEquals(1, multi.currentPlayer);

        flip(pairs.get(1)[0]);
        flip(pairs.get(2)[0]);
        idle(800);
        // At 800 ms the missed cards are already down but currentPlayer is still 1. Only after
        // 1200 ms more, 2000 ms in all, does it become 2 and the cards take player two's back
        // cards_bg_2.
        assertFalse(pairs.get(1)[0].isFlipped());
        assertFalse(pairs.get(2)[0].isFlipped());
        idle(1200);
        assertEquals(2, multi.currentPlayer);
        assertEquals(R.drawable.cards_bg_2, resId(pairs.get(1)[0]));

        flip(pairs.get(1)[0]);
        flip(pairs.get(1)[1]);
        idle(800);
        // Scores are kept per player: player two's match sets player2Moves to "1" and leaves
        // player one's "1" as it was.
        assertEquals("1", score(multi, R.id.player2Moves));
        assertEquals("1", score(multi, R.id.player1Moves));
    }

    @Test
    public void roundDialogNamesTheWinnerAndTheNextRoundSwapsTheStarter() {
        MultiPlayerActivity multi = open(R.id.cards6);
        // Player one sweeps the 6-card board in one turn, so the dialog names player one and shows
        // the next-round row.
        findAll(multi);
        DialogPlayerWinRound round = multi.dialogPlayerWinRound;
        assertTrue(round.isShowing());
        assertEquals(R.drawable.player_one_won, resId(round.findViewById(R.id.whoWon)));
        assertEquals(View.VISIBLE, round.findViewById(R.id.nextRoundContainer).getVisibility());
        int before = resId(round.findViewById(R.id.stars1));
        // The stars1 image changes within 250 ms, so it animates while the dialog shows.
        idle(250);
        assertNotEquals(before, resId(round.findViewById(R.id.stars1)));

        // The next round gives the start to player two with their card back, shows one star for
        // player one and none for player two, resets the scores and makes the cards playable
        // again.
        tap(round.findViewById(R.id.nextRoundButton));
        assertFalse(round.isShowing());
        assertEquals(2, multi.currentRound);
        assertEquals(2, multi.currentPlayer);
        assertEquals(R.drawable.cards_bg_2, multi.cardColorId);
        assertEquals(R.drawable.player_1_stars_1, resId(multi.findViewById(R.id.starsEarnedPlayer1)));
        assertEquals(R.drawable.player_2_stars_0, resId(multi.findViewById(R.id.starsEarnedPlayer2)));
        assertEquals("0", score(multi, R.id.player1Moves));
        assertFalse(cards(multi).get(0).isForeverDisableFlipping());

        // Player two is on turn in round 2 and sweeps, so the dialog now names player two.
        findAll(multi);
        assertEquals(R.drawable.player_two_won, resId(multi.dialogPlayerWinRound.findViewById(R.id.whoWon)));
    }

    @Test
    public void aRoundDialogLeftInTheBackgroundStopsBlinkingUntilItShowsAgain() {
        ActivityController<MultiPlayerActivity> controller = start(R.id.cards6);
        findAll(controller.get());
        DialogPlayerWinRound round = controller.get().dialogPlayerWinRound;
        // Once the activity is paused and stopped, the dialog is hidden and stars1 holds still
        // over 250 ms. After restart and resume, 100 ms is enough for it to show and animate
        // again.
        controller.pause().stop();
        assertFalse(round.isShowing());
        int still = resId(round.findViewById(R.id.stars1));
        idle(250);
        assertEquals(still, resId(round.findViewById(R.id.stars1)));

        controller.restart().start().resume();
        idle(100);
        assertTrue(round.isShowing());
        int before = resId(round.findViewById(R.id.stars1));
        idle(250);
        assertNotEquals(before, resId(round.findViewById(R.id.stars1)));
    }

    @Test
    public void threeRoundWinsEndTheMatchWithRetryAndHome() {
        MultiPlayerActivity multi = open(R.id.cards6);
        // Three round wins end the match, and the dialog swaps the next-round row for the retry
        // and home row.
        playerOneWinsTheMatch(multi);
        DialogPlayerWinRound last = multi.dialogPlayerWinRound;
        assertEquals(3, multi.won1);
        assertEquals(View.GONE, last.findViewById(R.id.nextRoundContainer).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.roundFinishedContainer).getVisibility());

        // Retry starts a new match in the same activity: round 1, no wins, player one on turn. The
        // second match ends with home, which finishes the activity.
        tap(last.findViewById(R.id.retryButton));
        assertEquals(1, multi.currentRound);
        assertEquals(0, multi.won1);
        assertEquals(1, multi.currentPlayer);
        assertFalse(multi.isFinishing());

        playerOneWinsTheMatch(multi);
        tap(multi.dialogPlayerWinRound.findViewById(R.id.homeBtn));
        assertTrue(multi.isFinishing());
    }

    @Test
    public void aNewMatchAfterFourRoundsAlternatesTheStarterAgain() {
        // Rounds 1 and 2 go one to each player, because each starter sweeps their own round.
        // Player one then wins rounds 3 and 4, so the match ends at round 4 with won1 at 3 and
        // won2 at 1.
        MultiPlayerActivity multi = open(R.id.cards6);
        findAll(multi);
        tap(multi.dialogPlayerWinRound.findViewById(R.id.nextRoundButton));
        findAll(multi);
        tap(multi.dialogPlayerWinRound.findViewById(R.id.nextRoundButton));
        playerOneWinsTheMatch(multi);
        assertEquals(4, multi.currentRound);
        assertEquals(1, multi.won2);

        tap(multi.dialogPlayerWinRound.findViewById(R.id.retryButton));
        // After retry, player one wins round 1, and player two starts the next round, as in the
        // first match.
        findAll(multi);
        tap(multi.dialogPlayerWinRound.findViewById(R.id.nextRoundButton));
        assertEquals(2, multi.currentPlayer);
        assertEquals(R.drawable.cards_bg_2, multi.cardColorId);
    }

    @Test
    public void pauseMenuOpensOverTheBoardAndGoesHome() {
        MultiPlayerActivity multi = open(R.id.cards6);
        // The pause button opens the menu with a mask over the board, and resume hides the mask.
        // The back key opens the same menu, whose home button finishes the activity.
        tap(multi.findViewById(R.id.pauseBtn));
        idle(800);
        assertEquals(View.VISIBLE, multi.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, multi.findViewById(R.id.mask).getVisibility());
        tap(multi.findViewById(R.id.resumeBtn));
        assertEquals(View.GONE, multi.findViewById(R.id.mask).getVisibility());

        multi.onBackPressed();
        idle(800);
        tap(multi.findViewById(R.id.homeBtn));
        assertTrue(multi.isFinishing());
    }
}
