/*
 * Runs a two-player memory card game made of rounds, on a square grid of flip cards built from the
 * selected level's size and pair count. Each turn a player turns two cards; when both flip
 * animations end, a delayed check either credits the pair to the current player or turns the cards
 * back, and the turn passes on every second mismatch. The back color of face-down cards shows
 * whose turn it is. When every pair of a round is matched, the player with more pairs wins the
 * round, a dialog reports it, and the first to three round wins ends the match. A pause menu and
 * ad-service callbacks hold a hidden round dialog until it can be shown again.
 */
package com.norbetro;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.norbetro.customComponents.DialogPlayerWinRound;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.helpers.LoadingManager;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Game;
import com.norbetro.models.Level;
import com.norbetro.models.OneGame;
import com.norbetro.models.Settings;
import com.norbetro.models.Stage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Sets itself as the flip listener of every card it builds, so the card's click, flip start and
 * flip end callbacks below drive each turn.
 */
public class MultiPlayerActivity extends MasterActivity implements FlipImageView.OnFlipListener {

    private RelativeLayout cardsContainer;
    private RelativeLayout p1Container;
    /**
     * The level chosen globally in Game; findGame then matches myGame against this same instance.
     */
    Level myLevel;
    OneGame myGame;
    /**
     * Drawable ids of the card faces, two entries per pair, shuffled; the card at row i, column j
     * shows entry columns * i + j.
     */
    ArrayList<Integer> cardsResources;
    /**
     * Side length in pixels of each square card cell, from calculateCardWidth.
     */
    public int max_card_width;
    public int cardPadding;
    int rows;
    int columns;
    /**
     * Reloaded from the game's move count at start and each new round; only its value of 1 is
     * checked, in resolveOpenedCards.
     */
    int movesLeft;
    /**
     * Pairs matched in the current round by both players together; reaching myLevel.getPairs()
     * ends the round.
     */
    int numberOfSolvedPairs;
    LayoutInflater layoutInflater;
    RelativeLayout card;
    /**
     * Back image for face-down cards, "cards_bg_" plus the current player number, so the color
     * marks whose turn it is.
     */
    int cardColorId;
    /**
     * The first card whose flip animation ended in this turn; kept, with the second, until
     * resolveOpenedCards clears both.
     */
    FlipImageView firstClickedFlipView;
    FlipImageView secondClickedFlipView;
    /**
     * numOfFlipped counts finished flips this turn and numOfStarted counts started ones;
     * enableClickEvent allows a click only while fewer than two have started.
     */
    int numOfFlipped = 0;
    int numOfStarted = 0;
    /**
     * Set while a pair check is waiting to run, and cleared when it runs or restartGame cancels
     * it.
     */
    Handler customHandler;
    Runnable runnable;

    ImageView pauseBtn;
    ImageView pauseTitle;
    RelativeLayout.LayoutParams tmpParams;

    TextView player1Moves;
    TextView player2Moves;
    /**
     * Pairs matched by each player in the current round; compared in levelSolved to decide the
     * round.
     */
    int solvedFirstPlayer;
    int solvedSecondPlayer;
    ImageView starsEarnedPlayer1;
    ImageView starsEarnedPlayer2;
    DialogPlayerWinRound dialogPlayerWinRound;

    /**
     * whoIsFirst alternates between 1 and 2 each round and sets currentPlayer; won1 and won2 count
     * rounds won, and three ends the match.
     */
    int currentRound;
    int currentPlayer;
    int whoIsFirst;
    int won2;
    int won1;



    /**
     * Sets up scores and players and resolves the views; the card grid itself is built later, on
     * the first window focus change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_player);
        myLevel = Game.getInstance().selectedLevel;
        myGame = findGame();



        rows = myLevel.getRow();
        columns = myLevel.getCol();

        // Cards get 10 px padding, or 8 px when the level has more than 20 pairs.
        cardPadding = 10;
        if(myLevel.getPairs() > 20)
        {
        	cardPadding = 8;
        }


        whoIsFirst = 1;
        currentPlayer = 1;

        won2 = 0;
        won1 = 0;

        solvedSecondPlayer = 0;
        solvedFirstPlayer = 0;

        currentRound = 1;
        // init reads myGame, so findGame must already have run.
        init();
        initSettings();
        mask = (RelativeLayout)findViewById(R.id.mask);
        mask.setOnTouchListener(new View.OnTouchListener() {
			
			// Consumes every touch, so the mask, when visible, keeps the cards underneath from
			// being touched.
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				return true;
			}
		});
    }

    /**
     * Stored colors are hex digits without the leading '#', which is added here; a value such as
     * "FF0000" becomes "#FF0000", and a malformed value makes Color.parseColor throw.
     */
    public void initSettings() {

        ((TextView) findViewById(R.id.player1Moves)).setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("player1MovesColor")));
        ((TextView) findViewById(R.id.player2Moves)).setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("player2MovesColor")));
    }

    /**
     * Divides the screen into columns + 2 by rows + 2 cells so one card width is left on each
     * side, takes the smaller, and caps it at a fifth of the screen width. Example: 1080 x 1920, 4
     * columns, 5 rows gives min(1080/6 = 180, 1920/7 = 274) = 180, below the cap of 216, so 180.
     */
    public int calculateCardWidth() {

        int defWidth = Math.min(HomeActivity.SCREEN_WIDTH / (columns + 2), HomeActivity.SCREEN_HEIGHT / (rows + 2));
        if (defWidth > (HomeActivity.SCREEN_WIDTH / 5))
            defWidth = HomeActivity.SCREEN_WIDTH / 5;

        return defWidth;

    }

    /**
     * Compares levels by reference, so only the OneGame holding this exact Level object matches;
     * returns null when none does.
     */
    public OneGame findGame() {
        for (OneGame game : Game.getInstance().games) {
            if (game.getMyLevel() == myLevel) {
                return game;
            }
        }
        return null;
    }

    /**
     * When the back interstitial is shown, this does not finish; takeoverADhiddenForActionID
     * finishes once that ad is hidden.
     */
    public void callFinish() {
    	if(!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back)))
        {
			UIAplication.isPause = false;
	        MultiPlayerActivity.this.finish();
		}
    }

    /**
     * Only forwards the flag to SoundManager; the stored preference is written by the caller.
     */
    public void changeSound(boolean isSoundOn){
    	SoundManager.getInstance(getApplicationContext()).setSoundState(isSoundOn);
    }

    /**
     * Clicks count only while the pause dialog is open.
     */
    View.OnClickListener pauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pauseDialogOpened) {

                switch (v.getId()) {

                    case R.id.resumeBtn:
                        closePauseDialog();
                        levelResumed();
                        break;
                    case R.id.restartBtn:
                        closePauseDialog();
                        restartGame();
                        break;
                    case R.id.homeBtn:
                    	closePauseDialog();
                       callFinish();
                        break;
                    // The icon shows the state being switched to. Turning music on creates a new
                    // player only when none is playing, since stop leaves the old one unusable; the
                    // old one is released.
                    case R.id.musicBtn:
                        boolean isMusicOn = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true);
                        // The drawable is looked up by name, "music_off" or "music_on".
                        musicBtn.setImageResource(getResources().getIdentifier( "music_" + (isMusicOn ? "off" : "on"), "drawable", getPackageName()));
                        if (isMusicOn) {
                            PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_music_on", false);
                            UIAplication.mediaPlayer.stop();
                        } else {
                            PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_music_on", true);
                            if (!UIAplication.mediaPlayer.isPlaying()) {
                                UIAplication.mediaPlayer.release();
                                UIAplication.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
                                UIAplication.mediaPlayer.setLooping(true);
                                UIAplication.mediaPlayer.setVolume(100, 100);
                                UIAplication.mediaPlayer.start();
                            }
                        }
                        break;
                    // Flips the stored sound flag, shows the icon for the new state, and pushes
                    // the new state into SoundManager.
                    case R.id.soundBtn:
                        boolean isSoundOn = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_sound_on", true);
                        soundBtn.setImageResource(getResources().getIdentifier("sound_" + (isSoundOn ? "off" : "on"), "drawable", getPackageName()));
                        PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_sound_on", !isSoundOn);
                        changeSound(!isSoundOn);
                        break;
                }
            }
        }
    };

    /**
     * Resolves the views, sends every pause menu button to pauseClick with system click sounds
     * off, shows both scores as zero and loads the move count from myGame.
     */
    public void init() {

        starsEarnedPlayer1 = (ImageView)findViewById(R.id.starsEarnedPlayer1);
        starsEarnedPlayer2 = (ImageView)findViewById(R.id.starsEarnedPlayer2);

        container = (RelativeLayout) findViewById(R.id.container);


        resumeBtn = (ImageView) findViewById(R.id.resumeBtn);
        resumeBtn.setOnClickListener(pauseClick);
        resumeBtn.setSoundEffectsEnabled(false);
        restartBtn = (ImageView) findViewById(R.id.restartBtn);
        restartBtn.setOnClickListener(pauseClick);
        restartBtn.setSoundEffectsEnabled(false);
        homeBtn = (ImageView) findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(pauseClick);
        homeBtn.setSoundEffectsEnabled(false);
        musicBtn = (ImageView) findViewById(R.id.musicBtn);
        musicBtn.setOnClickListener(pauseClick);
        musicBtn.setSoundEffectsEnabled(false);
        soundBtn = (ImageView) findViewById(R.id.soundBtn);
        soundBtn.setOnClickListener(pauseClick);
        soundBtn.setSoundEffectsEnabled(false);

        cardsContainer = (RelativeLayout) findViewById(R.id.cardsContainer);
        p1Container = (RelativeLayout) findViewById(R.id.p1Container);
        
        // Loads the font from the app's assets, used for both score texts.
        Typeface myFont_bold = Typeface.createFromAsset(getAssets(), "HelveticaRoundedLT-Bold.otf");
        player1Moves = (TextView)findViewById(R.id.player1Moves);
        player1Moves.setTypeface(myFont_bold);
        player1Moves.setText(String.valueOf(solvedFirstPlayer));
        player2Moves = (TextView)findViewById(R.id.player2Moves);
        player2Moves.setTypeface(myFont_bold);
        player2Moves.setText(String.valueOf(solvedSecondPlayer));

        movesLeft = myGame.getNumOfMoves();
        numberOfSolvedPairs = 0;


        pauseBtn = (ImageView) findViewById(R.id.pauseBtn);
        pauseBtn.setSoundEffectsEnabled(false);
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animators = new ArrayList<>();
                levelPaused();
                openPauseDialog();
            }
        });

    }


    boolean isStoped;
    boolean firstInit = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // firstInit makes the board build only on the first focus change; later changes, such as
        // dialogs opening or closing, leave the board alone.
        if (firstInit) {
            initGame();
            isStoped = false;
            firstInit = false;
        }
    }

    /**
     * Also used to rebuild the board for a new round or restart: sizes the container to columns by
     * rows cells, centers it, discards the old cards, draws a fresh shuffled face list and places
     * each card by margins.
     */
    public void initGame() {
        max_card_width = calculateCardWidth();
        cardColorId = getResources().getIdentifier("cards_bg_" + currentPlayer, "drawable", getPackageName());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(columns * max_card_width, (rows * max_card_width));
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cardsContainer.setLayoutParams(params);
        RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        mask.setLayoutParams(maskParams);
        // Old cards are unbound and removed before the new ones are added, so repeated calls
        // replace the board.
        unbindDrawables(cardsContainer);
        cardsContainer.removeAllViews();
        layoutInflater = LayoutInflater.from(getApplicationContext());

        // Must run before the loop, which reads one face per cell from cardsResources.
        addCardResourcesToArrayByNumberOfPairs();

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                card = (RelativeLayout) layoutInflater.inflate(R.layout.item_grid_play, null);
                tmpParams = new RelativeLayout.LayoutParams(max_card_width, max_card_width);
                // Cards are placed by top and left margins; with a width of 180, row 1 column 2
                // sits at left 360, top 180 and takes face index columns * 1 + 2.
                tmpParams.setMargins(max_card_width * j, max_card_width * i, 0, 0);
                card.setLayoutParams(tmpParams);

                ((FlipImageView) card.findViewById(R.id.card)).setInterpolator(new AccelerateDecelerateInterpolator());
                ((FlipImageView) card.findViewById(R.id.card)).setActivity(this);

                // The back is drawn through the image loader and also kept as the card's drawable,
                // and the face is set as the flipped drawable; the face id is also stored as the
                // tag, so two cards match when their tags are equal.
                ImageLoader.getInstance().displayImage("drawable://" + cardColorId, (FlipImageView) card.findViewById(R.id.card));
                ((FlipImageView) card.findViewById(R.id.card)).setDrawable(getResources().getDrawable(cardColorId));
                ((FlipImageView) card.findViewById(R.id.card)).setFlippedDrawable(getResources().getDrawable(cardsResources.get((columns * i) + j)));

                ((FlipImageView) card.findViewById(R.id.card)).setTag(cardsResources.get((columns * i) + j));


                ((FlipImageView) card.findViewById(R.id.card)).setOnFlipListener(this);
                ((FlipImageView) card.findViewById(R.id.card)).setIsFlippingEnabled(true);
                ((FlipImageView) card.findViewById(R.id.card)).setForeverDisableFlipping(false);
                ((FlipImageView) card.findViewById(R.id.card)).setDuration(200);
                ((FlipImageView) card.findViewById(R.id.card)).setSoundEffectsEnabled(false);

                // Each card starts flippable, not permanently locked, with a 200 ms flip, and
                // reports to this activity.
                cardsContainer.addView(card);
            }
        }

    }


    /**
     * Draws picture numbers from the stored "last_used" onward so that successive boards show
     * different pictures, wrapping to 1 once past numberOfPairs. Example: last_used 9,
     * numberOfPairs 10, 3 pairs uses 9, 10, then wraps to 1 and stores 2.
     */
    public void addCardResourcesToArrayByNumberOfPairs() {

        if (cardsResources == null) {
            cardsResources = new ArrayList<Integer>();
        }

        cardsResources.clear();
        int lastUsed = PreferencesManager.getInstance(getApplicationContext()).getIntValue("last_used", 1);

        for (int i = 0; i < myLevel.getPairs(); i++) {

            if (lastUsed > numberOfPairs) {
                lastUsed = 1;
            }

            cardsResources.add(getResources().getIdentifier("card_" + lastUsed, "drawable", getPackageName()));
            // The post-increment on the second add gives both copies of a pair the same picture
            // number.
            cardsResources.add(getResources().getIdentifier("card_" + lastUsed++, "drawable", getPackageName()));

        }
        // Saved for the next board, even in a new game.
        PreferencesManager.getInstance(getApplicationContext()).setIntValue("last_used", lastUsed);

        Random r = new Random();
        // The shuffle fixes the layout, since initGame reads faces by position.
        Collections.shuffle(cardsResources, r);

    }


    /**
     * Clears round wins and star images and starts again from round 1 with player 1, so the
     * starting player alternates from there.
     */
    public void restartGame(){

        currentRound = 1;
        won2 = 0;
        won1 = 0;
        numOfTouched = 0;
        numOfFlipped = 0;
        numOfStarted = 0;
        // A pair still waiting to be checked belongs to the old board.
        if (customHandler != null) {
            customHandler.removeCallbacks(runnable);
            customHandler = null;
        }
        starsEarnedPlayer1.setImageResource(android.R.color.transparent);
        starsEarnedPlayer2.setImageResource(android.R.color.transparent);
        currentPlayer = 1;
        whoIsFirst = 1;
        solvedSecondPlayer = 0;
        solvedFirstPlayer = 0;
        numberOfSolvedPairs = 0;

        // Cards are recolored for player 1 before initGame rebuilds the board in the same color.
        changeCardColorToAll();

        player1Moves.setText(String.valueOf(solvedFirstPlayer));
        player2Moves.setText(String.valueOf(solvedSecondPlayer));
        
        initGame();
        isStoped = false;


    }

    /**
     * Starts the next round: alternates the first player, clears round scores, shows each player's
     * round wins as star images and rebuilds the board.
     */
    public void nextGame(){

        currentRound++;

        // Toggles 1 to 2 ((1 % 2) + 1) and 2 to 1 ((2 % 2) + 1).
        whoIsFirst =((whoIsFirst%2)+1);
        currentPlayer = whoIsFirst;
        numOfTouched = 0;
        solvedSecondPlayer = 0;
        solvedFirstPlayer = 0;
        numberOfSolvedPairs = 0;

        changeCardColorToAll();

        // Star images are named by win count, such as "player_1_stars_2".
        starsEarnedPlayer1.setImageResource(getResources().getIdentifier("player_1_stars_" + won1, "drawable", getPackageName()));
        starsEarnedPlayer2.setImageResource(getResources().getIdentifier("player_2_stars_" + won2, "drawable", getPackageName()));

        player1Moves.setText(String.valueOf(solvedFirstPlayer));
        player2Moves.setText(String.valueOf(solvedSecondPlayer));
        movesLeft = myGame.getNumOfMoves();
        initGame();
        isStoped = false;

    }

    /**
     * Games are grouped fifteen per stage by (index + 1) / 15: index 13 gives stage 0, index 14
     * gives stage 1. Returns true when that stage is unlocked.
     */
    public boolean checkGameAndStageStatus() {

        int index = Game.getInstance().games.indexOf(myGame);
        Stage tmpStage = Game.getInstance().stages.get((index+1) / 15);
        return !tmpStage.isLocked(getApplicationContext());

    }

    /**
     * Caps each turn at two started flips; resolveOpenedCards resets the count.
     */
    @Override
    public boolean enableClickEvent(FlipImageView view) {
        return numOfStarted < 2;

    }


    /**
     * The touched card cannot be flipped again by tapping until a mismatch re-enables it.
     */
    @Override
    public void onClick(FlipImageView view) {
        view.setIsFlippingEnabled(false);

    }

    @Override
    public void onFlipStart(FlipImageView view) {
        // Counts every flip start; the flip sound plays only when the card now reports itself
        // flipped.
        numOfStarted++;
        if (view.isFlipped())
            SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.filp_card);
    }

    @Override
    public void onFlipEnd(FlipImageView view) {

        numOfFlipped++;
        if (numOfFlipped == 1) {
            firstClickedFlipView = view;
        } else if (numOfFlipped == 2) {

            secondClickedFlipView = view;
            // Both cards get the current player's back as their drawable before the check runs, so
            // they turn back in that color.
            secondClickedFlipView.setDrawable(getResources().getDrawable(cardColorId));
            firstClickedFlipView.setDrawable(getResources().getDrawable(cardColorId));
            customHandler = new Handler();

            runnable = new Runnable() {
                @Override
                public void run() {
                    resolveOpenedCards();
                    customHandler = null;
                }
            };
            // The wait comes from a string resource parsed as an integer, in milliseconds for
            // postDelayed; a non-numeric value makes Integer.valueOf throw.
            customHandler.postDelayed(runnable, Integer.valueOf(getString(R.string.sleep_interval_to_view_cards)));
        }
    }


   // the turn passes to the other player on every second mismatch
   boolean moveLeftFlag = false;

    /**
     * Judges the two open cards by their face tags, updates score or turn, and always clears the
     * turn state at the end so the next two clicks are allowed.
     */
    private void resolveOpenedCards() {

        int secondClickedCardTag = (Integer) secondClickedFlipView.getTag();
        int firstClickedCardTag = (Integer) firstClickedFlipView.getTag();
        if (secondClickedCardTag != firstClickedCardTag) {

            // A mismatch while movesLeft is 1 shows the mask, blocking further touches.
            if(movesLeft == 1)
            {
            	mask.setVisibility(View.VISIBLE);
            }


            secondClickedFlipView.setFlipped(false, true);
            firstClickedFlipView.setFlipped(false, true);
            secondClickedFlipView.setIsFlippingEnabled(true);
            firstClickedFlipView.setIsFlippingEnabled(true);
            // Only every second mismatch changes player: the first plays the wrong-move sound, the
            // next one switches the player and recolors the backs.
            if (moveLeftFlag) {
                // Switches 1 to 2 and 2 to 1.
                currentPlayer = ((currentPlayer%2)+1);
                changeCardColorToAll();
            }
            else {
                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.wrong_move);
            }
            moveLeftFlag = !moveLeftFlag;

        } else {

            numberOfSolvedPairs++;
            // The sound is chosen from the player's count before it is incremented, so the first
            // match plays the fourth sound and later ones the first, second and third.
            if(currentPlayer == 1) {

               playSoundForCurrentPlayer(solvedFirstPlayer);

            }
            else
            {


              playSoundForCurrentPlayer(solvedSecondPlayer);
            }

            if (currentPlayer == 1)
            {
                solvedFirstPlayer++;
                player1Moves.setText(String.valueOf(solvedFirstPlayer));
            }
            else
            {
                solvedSecondPlayer++;
                player2Moves.setText(String.valueOf(solvedSecondPlayer));
                
            }

            // Matched cards stay face up for the rest of the round and keep their colors when the
            // backs are recolored.
            secondClickedFlipView.setForeverDisableFlipping(true);
            firstClickedFlipView.setForeverDisableFlipping(true);
            // The round ends as soon as the last pair is matched.
            if (numberOfSolvedPairs == myLevel.getPairs()) {
                levelSolved();
            }

        }

        // Clearing these lets enableClickEvent accept the next two cards.
        firstClickedFlipView = null;
        secondClickedFlipView = null;
        numOfFlipped = 0;
        numOfStarted = 0;
        numOfTouched = 0;
    }

    /**
     * Counts 1, 2 and 3 each have a sound; any other count, 0 included, plays cards_guessed4.
     */
    public void playSoundForCurrentPlayer(int solvedForPlayer) {

        if (solvedForPlayer == 1) {

            SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed1);
        } else if (solvedForPlayer == 2) {

            SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed2);
        } else if (solvedForPlayer == 3) {

            SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed3);
        } else
            SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed4);

    }


    /**
     * Recomputes the back for the current player and applies it to every card that is not
     * permanently locked, so matched faces keep showing.
     */
    public void changeCardColorToAll() {
        cardColorId = getResources().getIdentifier("cards_bg_" + currentPlayer, "drawable", getPackageName());

        for (int i = 0; i < cardsContainer.getChildCount(); i++) {
            View v = cardsContainer.getChildAt(i);
            // Only inflated card cells are touched; any other child is skipped.
            if (v instanceof RelativeLayout && v.findViewById(R.id.card) != null) {
                if (!((FlipImageView) v.findViewById(R.id.card)).isForeverDisableFlipping()) {
                    ((FlipImageView) v.findViewById(R.id.card)).setImageResource(cardColorId);
                }
            }
        }
        cardsContainer.requestLayout();
    }



    /**
     * Credits the round: a tie gives neither player a win. The dialog gets whether player 1 had
     * more pairs, both win counts and whether either player has reached three.
     */
    public void levelSolved() {


    	won1 += (solvedFirstPlayer > solvedSecondPlayer) ? 1 : 0;
    	won2 += (solvedFirstPlayer < solvedSecondPlayer) ? 1 : 0;
    	
    	dialogPlayerWinRound = new DialogPlayerWinRound(MultiPlayerActivity.this, (solvedFirstPlayer > solvedSecondPlayer), won1, won2 , Math.max(won1, won2) == 3 );
    	
        
    	// Cleared so the dismiss listener acts; onStop sets it before dismissing, so a dismissal
    	// caused by leaving the screen does not advance the round, and showDialogIfNecessary shows
    	// the dialog again later.
    	showDialogAfterRestart = false;
        dialogPlayerWinRound.show();
        dialogPlayerWinRound.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {

				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup_exit);
				
				if (!showDialogAfterRestart) {
					if (Math.max(won1, won2) == 3) {
						
						// At match end, a dialog flag of 1 restarts the match; any other value
						// finishes and returns without pausing.
						if(((DialogPlayerWinRound)dialog).flag == 1)
							restartGame();
						else {
							callFinish();
							return;
						}
						
					} else {
						nextGame();
					}
					// After a new round or restart, the app is marked paused and isStoped is set.
					UIAplication.isPause = true;
					levelPaused();
				}
			}           
        });
    	
        
        SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.level_solved);


    }

    /**
     * Gives 0 for any time.
     */
    public int setStars(long time) {
        return 0;
    }

    /**
     * Adds to the running total stored under "coins_earned".
     */
    public void addCoins(int coins) {
        int currentCoins = PreferencesManager.getInstance(getApplicationContext()).getIntValue("coins_earned", 0);
        PreferencesManager.getInstance(getApplicationContext()).setIntValue("coins_earned", currentCoins + coins);
    }

    public void levelFailed() {

    }

    /**
     * Sets isStoped, which onBackPressed reads to choose between opening and closing the pause
     * menu.
     */
    public void levelPaused() {

    	if(!isStoped)
    	{
    		isStoped = true;    		
    	}
    }

    /**
     * Clears isStoped, so the next back press opens the pause menu.
     */
    public void levelResumed() {
    	
        isStoped = false;
    }

    boolean backFromAd = false;
    boolean showDialogAfterRestart = false;
    boolean continueMusic = false;

    /**
     * Shows the round dialog again only when onStop hid it and no ad is loading; the flag is
     * cleared first so the dismiss listener acts on the next dismissal.
     */
    private void showDialogIfNecessary(){

        if(!loadingAd && showDialogAfterRestart) {
            showDialogAfterRestart = false;
            dialogPlayerWinRound.show();
        }
    }

    /**
     * A round dialog still open when the screen stops is dismissed with showDialogAfterRestart
     * set, so its listener skips the round change.
     */
    @Override
    protected void onStop() {
        levelPaused();
        super.onStop();
        if(dialogPlayerWinRound != null && dialogPlayerWinRound.isShowing()) {
            showDialogAfterRestart = true;
            dialogPlayerWinRound.dismiss();
        }

    }

    /**
     * Back toggles the pause menu: it closes and resumes when paused, otherwise opens and pauses.
     */
    @Override
    public void onBackPressed() {

        if (isStoped) {
            closePauseDialog();
            levelResumed();
        } else {
            animators = new ArrayList<>();
            openPauseDialog();
            levelPaused();
        }
    }


    boolean firstIn = true;



    /**
     * Pausing the activity also marks the game stopped.
     */
    @Override
    public void onPause() {
        levelPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An open pause menu keeps the game paused.
        if (!pauseDialogOpened) {
            levelResumed();
        }
        showDialogIfNecessary();
    }


    /**
     * Set when the ad service starts while online; cleared when the interstitial is unavailable or
     * the app-start ad is hidden, and each of those then shows a held dialog.
     */
    boolean loadingAd = false;
	@Override
	public void cmsStarted() {
		super.cmsStarted();
		
		if(UIAplication.isOnline(this))
		{
			loadingAd = true;
		}
	}
	
    /**
     * loadingAd stays set here; it is cleared once the ad is hidden.
     */
    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {

    	LoadingManager.getInstance().startInterstitialAvaiableForActionID();

        KPNMain.INSTANCE.start(this);
    }

    /**
     * With no interstitial to wait for, the held round dialog can be shown at once.
     */
    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {

        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();

        KPNMain.INSTANCE.start(this);
        loadingAd = false;
        showDialogIfNecessary();

    }

    /**
     * Puts the banner view into the adView container, replacing any previous banner; nothing
     * changes when no banner view is returned.
     */
    @Override
    public void bannerAvaiableForActionID(String actionID) {

        ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        if (banner != null) {
            RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.adView);
            bannerR.setVisibility(View.VISIBLE);
            bannerR.removeAllViews();
            bannerR.addView(banner);

        }

	
	}

    /**
     * Hides the banner area when the container exists.
     */
    @Override
    public void bannerUnavaibleForActionID(String actionID) {

        RelativeLayout bannerR = (RelativeLayout)findViewById(R.id.adView);
        if(bannerR != null){
            bannerR.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the back ad finishes the activity, completing callFinish; hiding the app-start ad
     * ends ad loading and shows any held dialog.
     */
    @Override
    public void takeoverADhiddenForActionID(String actionID) {

        if(actionID.equalsIgnoreCase(getString(R.string.cms_back))) {

            finish();
        } else if (actionID.equalsIgnoreCase(getString(R.string.cms_app_start))) {
            loadingAd = false;
            showDialogIfNecessary();
        }

    }


}
