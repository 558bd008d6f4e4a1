/*
 * Runs one round of a card-matching memory game: it builds a grid of flip cards for the selected
 * game's level, counts moves and time, and ends in a success or failure dialog. onCreate reads the
 * selected game, stage and level from the Game singleton. The grid itself is built in initGame on
 * the first window focus, because card size depends on the measured height of the time container.
 * FlipImageView callbacks feed onFlipStart and onFlipEnd, which collect two opened cards, and
 * resolveOpenedCards compares them after a delay or as soon as a third card starts flipping. The
 * clock, moves left and solved pairs are shared fields that restartGame and nextGame reset, while
 * lifecycle and ad callbacks pause the clock and reshow any result dialog hidden in onStop.
 */
package com.norbetro;

import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.norbetro.customComponents.DialogFailed;
import com.norbetro.customComponents.DialogSuccess;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.customComponents.RaterDialog;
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

public class PlayActivity extends MasterActivity implements FlipImageView.OnFlipListener {

	/**
	 * cardPadding is set in onCreate to 10, or to 8 when the level has more than 20 pairs;
	 * max_card_width is the side in pixels of each square card, from calculateCardWidth.
	 */
	public int cardPadding, max_card_width;

	RelativeLayout.LayoutParams tmpParams;
	RelativeLayout card;
	TextView gameNumber;
	RaterDialog dialog;

	OneGame myGame;
	Stage myStage;
	/**
	 * True while levelPaused has halted the clock; onBackPressed uses it to choose between closing
	 * and opening the pause menu.
	 */
	boolean isStoped;
	/**
	 * Drawable ids for the current board, two per pair, shuffled; entry i * columns + j is the
	 * face of the card at row i, column j.
	 */
	ArrayList<Integer> cardsResources;

	DialogSuccess solveDialog;
	DialogFailed dialogFailed;

	Level myLevel;
	Chronometer timeTextView;
	TextView movesLeftTextView;

	/**
	 * Clock reading captured by levelFailed, so the clock can continue from that point if the
	 * player takes extra moves.
	 */
	int minutesBeforeFailed, secondsBeforeFailed;
	LayoutInflater layoutInflater;
	/**
	 * numOfFlipped counts flips that ended face up in the current turn; numOfStarted counts flips
	 * that started face up and reaches 3 when a third card opens before the pending pair is
	 * checked.
	 */
	int numOfFlipped = 0, numOfStarted = 0, rows, columns;
	/**
	 * movesLeft starts as the game's move count plus the level's pair count, and every checked
	 * pair, matching or not, uses one.
	 */
	int cardColorId, movesLeft, numberOfSolvedPairs;
	RelativeLayout timeContainer;
	/**
	 * These two flags are set when onStop dismisses a result dialog, so the dismiss listeners
	 * ignore that dismissal and showDialogIfNecessary shows the dialog again later.
	 */
	boolean showSuccessDialogAfterRestart = false;
	boolean showFailedDialogAfterRestart = false;

	/**
	 * Delays the check of two face-up cards so the player can see them; it is null whenever no
	 * check is pending.
	 */
	Handler customHandler;
	Runnable runnable;

	private RelativeLayout cardsContainer;
	/**
	 * The two face-up cards of the current turn, compared by tag in resolveOpenedCards and cleared
	 * afterwards.
	 */
	FlipImageView firstClickedFlipView, secondClickedFlipView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		myGame = Game.getInstance().selectedGame;
		// selectedStageindex is one-based, hence the minus one.
		myStage = Game.getInstance().stages.get(Game.getInstance().selectedStageindex - 1);
		myLevel = myGame.getMyLevel();
		rows = myLevel.getRow();
		columns = myLevel.getCol();

		cardPadding = 10;
		if (myLevel.getPairs() > 20) {
			cardPadding = 8;
		}

		init();
		initSettings();

		mask = (RelativeLayout) findViewById(R.id.mask);

		mask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so while the mask is visible the cards
				// beneath it get no taps.
				return true;
			}
		});

		// While this rating dialog is up, no tick listener is set on the clock; its dismiss
		// listener installs one and re-arms the clock start for the next card tap.
		dialog = new RaterDialog(this, PreferencesManager.getInstance(getApplicationContext()).getPref(), 0.0f, 1, 4, getString(R.string.feedbackMail));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				startOfNewGame = true;
				timeTextView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					public void onChronometerTick(Chronometer chronometer) {
						long t = SystemClock.elapsedRealtime() - chronometer.getBase();
						// Formats elapsed milliseconds as minutes and seconds; for example t =
						// 125000 gives 125000 / 60000 = 2 and 125 % 60 = 5, shown as 02:05.
						chronometer.setText(String.format("%02d:%02d", t / 60000, t / 1000 % 60));
						chronometer.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}

	/**
	 * Colours come from Settings values written as hex digits without the leading hash; a value
	 * that is not a valid colour makes Color.parseColor throw.
	 */
	public void initSettings() {

		((TextView) findViewById(R.id.movesLeftTextView)).setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("movesColor")));
		((TextView) findViewById(R.id.gameNumber)).setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("currentLevelColor")));
		((Chronometer) findViewById(R.id.timeTextView)).setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("inGameTimeColor")));

	}

	/**
	 * The card side is the smaller of the screen width split into columns + 1 slots and the height
	 * below the time container split into rows + 2 slots, capped at a 4.5th of the width. For
	 * example, with a 1080 x 1920 screen, a 200 px container and a 4 x 5 grid: 1080 / 5 = 216 and
	 * 1720 / 7 = 245, so the side is 216, under the cap of 240. The timeContainer height is 0
	 * until layout, so this must run after the views are measured.
	 */
	public int calculateCardWidth() {
		int defWidth;

		defWidth = Math.min(HomeActivity.SCREEN_WIDTH / (columns + 1), (HomeActivity.SCREEN_HEIGHT - timeContainer.getHeight()) / (rows + 2));
		if (defWidth > (HomeActivity.SCREEN_WIDTH / 4.5)){
			defWidth= (int)(HomeActivity.SCREEN_WIDTH / 4.5);
		}
		return defWidth;
	}

	public void init() {
		
		gameNumber = (TextView) findViewById(R.id.gameNumber);
		gameNumber.setTypeface(HomeActivity.typeface);
		// The one-based position of the game in the game list.
		gameNumber.setText(String.valueOf(Game.getInstance().games.indexOf(myGame) + 1));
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

		movesLeftTextView = (TextView) findViewById(R.id.movesLeftTextView);
		movesLeftTextView.setTypeface(HomeActivity.typeface);
		
		timeTextView = (Chronometer) findViewById(R.id.timeTextView);
		timeTextView.setTypeface(HomeActivity.typeface);
		timeTextView.setText(getString(R.string.startTime));

		// For example, 10 moves for the game and 8 pairs give 18 moves.
		movesLeft = myGame.getNumOfMoves() + myLevel.getPairs();
		movesLeftTextView.setText(String.valueOf(movesLeft));
		numberOfSolvedPairs = 0;
		timeContainer = (RelativeLayout) findViewById(R.id.timeContainer);
		timeContainer.setSoundEffectsEnabled(false);

		// Tapping the time area pauses the clock and opens the pause menu.
		timeContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animators = new ArrayList<>();
				levelPaused();
				openPauseDialog();
			}
		});
	}

	/**
	 * If an interstitial is shown for the back action, the activity stays open and
	 * takeoverADhiddenForActionID finishes it when the ad hides; otherwise it finishes at once.
	 */
	public void callFinish() {
		if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back))) {
			
			UIAplication.isPause = false;
			finish();
		}
	

	}

	/**
	 * Clicks from the pause menu buttons do anything only while pauseDialogOpened is set.
	 */
	View.OnClickListener pauseClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (pauseDialogOpened) {
				switch (v.getId()) {
				case R.id.resumeBtn: {

					closePauseDialog();
					levelResumed();
					break;
				}
				case R.id.restartBtn: {

					closePauseDialog();
					restartGame();
					break;
				}
				case R.id.homeBtn: {

					closePauseDialog();
					callFinish();
					break;
				}
				case R.id.musicBtn: {
					boolean isEnabled = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true);
					// The icon shows the state after the toggle, so music that was on gets the
					// music_off image.
					musicBtn.setImageResource(getResources().getIdentifier("music_" + (isEnabled ? "off" : "on"), "drawable", getPackageName()));
					if (isEnabled) {//turn it off if was on
						PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_music_on", false);
						UIAplication.mediaPlayer.stop();
					} else {
						PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_music_on", true);
						// A stopped MediaPlayer cannot start again without being prepared, so it
						// is released and a new looping player is created.
						if (!UIAplication.mediaPlayer.isPlaying()) {
							UIAplication.mediaPlayer.release();
							UIAplication.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
							UIAplication.mediaPlayer.setLooping(true);
							UIAplication.mediaPlayer.setVolume(100,100);
							
							UIAplication.mediaPlayer.start();
						}
					}
					break;
				}
				case R.id.soundBtn: {
					boolean isEnabled = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_sound_on", true);
					// The icon, the stored preference and the SoundManager state all take the
					// inverted value together.
					soundBtn.setImageResource(getResources().getIdentifier("sound_" + (isEnabled ? "off" : "on"), "drawable", getPackageName()));
					PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_sound_on", !isEnabled);
					changeSound(!isEnabled);
					break;
				}
				default:
					break;
				}
			}
		}
	};

	public void changeSound(boolean setSound) {

		SoundManager.getInstance(getApplicationContext()).setSoundState(setSound);
	}

	/**
	 * firstInit lets the grid be built only once, on the first focus callback; startOfNewGame
	 * makes the next card tap start the clock; gameStarted tells levelResumed whether the clock
	 * should run again.
	 */
	boolean firstInit = true;
	boolean startOfNewGame = true;
	boolean moveLeftFlag = false;
	boolean backFromFailed = false;
	boolean gameStarted = false;

	/**
	 * The body runs only on the first call, whether focus was gained or lost; by then the layout
	 * is measured, so calculateCardWidth can read the time container height.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstInit) {
			initGame();
			// On the game whose one-based number equals show_rate_after, the rating dialog is
			// shown unless it has been shown before, and the tick listener is left to its dismiss
			// listener.
			if ((Game.getInstance().games.indexOf(myGame) + 1) ==Integer.valueOf(getString(R.string.show_rate_after))) {
			
				if (dialog.isAlreadyShown()) {

					timeTextView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
						public void onChronometerTick(Chronometer chronometer) {
							long t = SystemClock.elapsedRealtime() - chronometer.getBase();
							chronometer.setText(String.format("%02d:%02d", t / 60000, t / 1000 % 60));
							chronometer.setVisibility(View.VISIBLE);
						}
					});
				} else {
					dialog.show();
				}
			} else {
				timeTextView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					public void onChronometerTick(Chronometer chronometer) {
						long t = SystemClock.elapsedRealtime() - chronometer.getBase();
						chronometer.setText(String.format("%02d:%02d", t / 60000, t / 1000 % 60));
						chronometer.setVisibility(View.VISIBLE);
					}
				});
			}
			isStoped = false;
			firstInit = false;
		}
	}

	/**
	 * The container is sized to exactly columns by rows cards and centred, and each card is placed
	 * by left and top margins; with a 216 px side, the card at row 2, column 3 gets margins 648
	 * and 432. Old cards are unbound and removed first, so a restart or next game reuses the same
	 * container.
	 */
	public void initGame() {
		max_card_width = calculateCardWidth();

		// The card back drawable depends on the stage index, for example cards_bg_2.
		cardColorId = getResources().getIdentifier("cards_bg_" + myStage.getIndex(), "drawable", getPackageName());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(max_card_width * columns, max_card_width * rows);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		cardsContainer.setLayoutParams(params);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mask.setLayoutParams(params1);

		unbindDrawables(cardsContainer);
		cardsContainer.removeAllViews();

		layoutInflater = LayoutInflater.from(getApplicationContext());

		// This has to come before the loop, which reads the shuffled list by index.
		addCardResourcesToArrayByNumberOfPairs();

		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++) {
				card = (RelativeLayout) layoutInflater.inflate(R.layout.item_grid_play, null);
				tmpParams = new RelativeLayout.LayoutParams(max_card_width, max_card_width);
				tmpParams.setMargins(j * max_card_width,  max_card_width*i, 0, 0);
				card.setLayoutParams(tmpParams);

				((FlipImageView) (card.findViewById(R.id.card))).setInterpolator(new AccelerateDecelerateInterpolator());
				((FlipImageView) (card.findViewById(R.id.card))).setActivity(this);
				// The back image is loaded through ImageLoader's drawable scheme and is also kept
				// as the card's front drawable, while the face comes from the shuffled list.
				ImageLoader.getInstance().displayImage("drawable://" + cardColorId, ((FlipImageView) card.findViewById(R.id.card)));
				((FlipImageView) (card.findViewById(R.id.card))).setDrawable(getResources().getDrawable(cardColorId));
				((FlipImageView) (card.findViewById(R.id.card))).setFlippedDrawable(getResources().getDrawable(cardsResources.get((i * columns) + j)));

				((FlipImageView) (card.findViewById(R.id.card))).setTag(cardsResources.get((i * columns) + j));

				((FlipImageView) (card.findViewById(R.id.card))).setOnFlipListener(this);
				((FlipImageView) (card.findViewById(R.id.card))).setIsFlippingEnabled(true);
				((FlipImageView) (card.findViewById(R.id.card))).setForeverDisableFlipping(false);

				((FlipImageView) (card.findViewById(R.id.card))).setDuration(200);
				((FlipImageView) (card.findViewById(R.id.card))).setSoundEffectsEnabled(false);

				cardsContainer.addView(card);
			}

	}

	/**
	 * Called from the first card tap of a board; the clock counts from now, and gameStarted lets a
	 * later resume restart it.
	 */
	public void initChronometer() {

		timeTextView.setFormat("mm:ss");
		timeTextView.setBase(SystemClock.elapsedRealtime());
		timeTextView.start();
		gameStarted = true;
	}

	public void addCardResourcesToArrayByNumberOfPairs() {

		if (cardsResources == null)
			cardsResources = new ArrayList<Integer>();

		// The list is reused across boards, so it is emptied before the new pairs are added.
		cardsResources.clear();

		int limit = numberOfPairs;

		// card images are taken in rotation, continuing from where the last game stopped
		int tmpLastUsed = PreferencesManager.getInstance(getApplicationContext()).getIntValue("last_used", 1);
		// For example, with 30 images, last_used 28 and 4 pairs, the images are 28, 29, 30 and 1,
		// and 2 is stored. The stored value can be one past the limit, for example 31 after 27 to
		// 30, and the check inside the loop wraps it to 1 on the next call.
		for (int i = 0; i < myLevel.getPairs(); i++, tmpLastUsed++) {
			if (tmpLastUsed > limit) {
				tmpLastUsed = 1;
			}
			cardsResources.add(getResources().getIdentifier("card_" + tmpLastUsed, "drawable", getPackageName()));
			cardsResources.add(getResources().getIdentifier("card_" + tmpLastUsed, "drawable", getPackageName()));
		}
		PreferencesManager.getInstance(getApplicationContext()).setIntValue("last_used", tmpLastUsed);

		Random rand = new Random();
		// The list is laid out row by row in initGame, index = row * columns + col. It must hold
		// exactly rows * columns entries, so the level's pairs * 2 is expected to equal that.
		Collections.shuffle(cardsResources, rand);

	}

	/**
	 * Counters, moves and the time text are reset, and the clock stays off until the next card
	 * tap.
	 */
	public void restartGame() {

		mask.setVisibility(View.GONE);
		numberOfSolvedPairs = 0;
		numOfFlipped = 0;
		numOfTouched = 0;
		moveLeftFlag = false;
		numOfStarted = 0;
		// A pair still waiting to be checked belongs to the old board.
		if (customHandler != null) {
			customHandler.removeCallbacks(runnable);
			customHandler = null;
		}

		movesLeft = myGame.getNumOfMoves() + myLevel.getPairs();
		movesLeftTextView.setText(String.valueOf(movesLeft));
		timeTextView.setText(getString(R.string.startTime));
		// initGame calls addCardResourcesToArrayByNumberOfPairs again, so the restarted board gets
		// a fresh shuffle and moves last_used on.
		initGame();

		startOfNewGame = true;
		isStoped = false;
		gameStarted = false;
	}

	/**
	 * The next game is loaded only when checkGameAndStageStatus finds its stage present and
	 * unlocked; every other path finishes the activity and asks for the level-finished
	 * interstitial.
	 */
	public void nextGame() {

		if(checkGameAndStageStatus()){
			numberOfSolvedPairs = 0;
			mask.setVisibility(View.GONE);
			
			int index = Game.getInstance().games.indexOf(myGame);
	
			if (Game.getInstance().games.size() > index + 1) {
				myGame = Game.getInstance().games.get(index + 1);
				myGame.setIsLocked(false);
				gameNumber.setText(String.valueOf(Game.getInstance().games.indexOf(myGame) + 1));
	
				// This repeats the rating logic of onWindowFocusChanged for the newly selected
				// game.
				if ((Game.getInstance().games.indexOf(myGame) + 1) ==Integer.valueOf(getString(R.string.show_rate_after))) {
	
					if (dialog.isAlreadyShown()) {
	
						startOfNewGame = true;
	
						timeTextView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
							public void onChronometerTick(Chronometer chronometer) {
								long t = SystemClock.elapsedRealtime() - chronometer.getBase();
								chronometer.setText(String.format("%02d:%02d", t / 60000, t / 1000 % 60));
								chronometer.setVisibility(View.VISIBLE);
							}
						});
						CMSMain.showInterstitialForActionID(this, getString(R.string.cms_level_finished));
	
					} else {
						dialog.show();
					}
	
				}
	
				// each stage holds 15 games
				if (myStage == Game.getInstance().stages.get((index + 1) / 15)) {
					// index still belongs to the game just played, so index + 1 selects the new
					// one. For example, index 13 gives 14 / 15 = 0, the same stage, and the board
					// is rebuilt; index 14 gives 15 / 15 = 1, a different stage object, so the
					// activity finishes.
					myStage = Game.getInstance().stages.get((index + 1) / 15);
					myLevel = myGame.getMyLevel();
					rows = myLevel.getRow();
					columns = myLevel.getCol();
					max_card_width = calculateCardWidth();
	
					numberOfSolvedPairs = 0;
					numOfTouched = 0;
	
					movesLeft = myGame.getNumOfMoves() + myLevel.getPairs();
					movesLeftTextView.setText(String.valueOf(movesLeft));
	
					initGame();
	
					startOfNewGame = true;
					isStoped = false;
	
					CMSMain.showInterstitialForActionID(this, getString(R.string.cms_level_finished));
	
				} else{
	
					callFinish();
					CMSMain.showInterstitialForActionID(this, getString(R.string.cms_level_finished));
				}
	
			} else {
				callFinish();
				CMSMain.showInterstitialForActionID(this, getString(R.string.cms_level_finished));
			}
		}else{
			callFinish();
			CMSMain.showInterstitialForActionID(this, getString(R.string.cms_level_finished));
		}
	}

	
	public void showRateApp(){
	}

	/**
	 * The stage of the following game is its index divided by 15. For example, with 3 stages and
	 * index 44, 45 / 15 = 3, which is past the end, so the result is false. If myGame is not in
	 * the list, indexOf gives -1 and the check uses stage 0.
	 */
	public boolean checkGameAndStageStatus(){
		int index = Game.getInstance().games.indexOf(myGame);
		if ((index + 1) / 15 >= Game.getInstance().stages.size()) {
			return false;
		}
		Stage tmpStage = Game.getInstance().stages.get((index+1) / 15 );
		if(!tmpStage.isLocked(getApplicationContext())){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean enableClickEvent(FlipImageView view) {
		return true;
	}

	/**
	 * The first tap of a board starts the clock, and the tapped card cannot flip again while it is
	 * open.
	 */
	@Override
	public void onClick(FlipImageView view) {
		if (startOfNewGame) {
			startOfNewGame = false;
			initChronometer();
		}

		view.setIsFlippingEnabled(false);
	}

	@Override
	public void onFlipStart(FlipImageView view) {

		// Only flips for which view.isFlipped() is already true at the start are counted.
		if (view.isFlipped()) {
			numOfStarted++;
			if (numOfStarted == 1)
				firstClickedFlipView = view;
			else if (numOfStarted == 2)
				secondClickedFlipView = view;
			else if (numOfStarted == 3) {
				if (customHandler != null) {
					customHandler.removeCallbacks(runnable);
					Log.i("TAG", "stopirao runnable");
				}
				resolveOpenedCards();
				numOfFlipped = 0;
				// This is set after resolveOpenedCards, which zeroes numOfStarted, so the new card
				// is counted as the first of the next turn.
				numOfStarted = 1;
				firstClickedFlipView = view;
			}

			SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.filp_card);

		}
	}

	@Override
	public void onFlipEnd(FlipImageView view) {

		// Matched cards, which are permanently locked, are not counted.
		if (view.isFlipped() && !view.isForeverDisableFlipping()) {
			numOfFlipped++;
			Log.i("TAG", "numOfFlipped: " + numOfFlipped);

			if (numOfFlipped == 1) {
				firstClickedFlipView = view;
			} else if (numOfFlipped == 2) {
				secondClickedFlipView = view;

				// The check waits for sleep_interval_to_view_cards milliseconds; the runnable
				// clears customHandler afterwards, so restartGame and onFlipStart see no pending
				// check.
				customHandler = new Handler();
				runnable = new Runnable() {

					@Override
					public void run() {
						resolveOpenedCards();

						customHandler = null;
					}
				};
				Log.i("TAG", "pauzira na kratko");
				customHandler.postDelayed(runnable, Integer.valueOf(getString(R.string.sleep_interval_to_view_cards)));
			}
		}

	}

	private void resolveOpenedCards() {

		int tmpTagOne, tmpTagTwo;

		tmpTagOne = (Integer) (secondClickedFlipView.getTag());
		tmpTagTwo = (Integer) (firstClickedFlipView.getTag());

		// On a mismatch, both cards turn back and can be tapped again. When this is the last move,
		// the mask goes up so no more taps come in before the failure dialog.
		if (tmpTagOne != tmpTagTwo) {
			if (movesLeft == 1) {
				mask.setVisibility(View.VISIBLE);
			}

			secondClickedFlipView.setFlipped(false, true);
			firstClickedFlipView.setFlipped(false, true);

			secondClickedFlipView.setIsFlippingEnabled(true);
			firstClickedFlipView.setIsFlippingEnabled(true);

			movesLeftTextView.setText(String.valueOf(--movesLeft));

			if (movesLeft <= 0) {
				levelFailed();
			} else {
				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.wrong_move);
			}
		} else {
			movesLeftTextView.setText(String.valueOf(--movesLeft));
			numberOfSolvedPairs++;
			Log.i("TAG", "Broj resenih:" + numberOfSolvedPairs + ", potrebno:" + myLevel.getPairs());

			playSoundByNumOfSolvedPairs(numberOfSolvedPairs);

			secondClickedFlipView.setForeverDisableFlipping(true);
			firstClickedFlipView.setForeverDisableFlipping(true);
			// A solved board is checked before moves run out, so a matching final pair with
			// movesLeft falling to 0 still wins.
			if (numberOfSolvedPairs == myLevel.getPairs()) {
				levelSolved();
			} else if (movesLeft <= 0) {
				levelFailed();
			}
		}
		firstClickedFlipView = null;
		secondClickedFlipView = null;
		// On the third-start path, onFlipStart resets numOfFlipped itself after this returns.
		if (numOfStarted != 3)
			numOfFlipped = 0;
		numOfStarted = 0;
		numOfTouched = 0;
	}

	/**
	 * The first three pairs get their own sounds, and the fourth and every later pair share
	 * cards_guessed4.
	 */
	private void playSoundByNumOfSolvedPairs(int numberOfSolvedPairs) {
		if (numberOfSolvedPairs == 1) {
			SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed1);
		} else if (numberOfSolvedPairs == 2) {
			SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed2);
		} else if (numberOfSolvedPairs == 3) {
			SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed3);
		} else {
			SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.cards_guessed4);
		}
	}

	public void levelSolved() {
		// Elapsed time is measured from the chronometer base, the same value the tick listener
		// displays.
		long timePlayed = SystemClock.elapsedRealtime() - timeTextView.getBase();
		timeTextView.stop();

		long tmpTime = myGame.getBestTimeInMilliSeconds();
		// A best time of 0 means none is recorded yet, so the first solve always sets it.
		if (tmpTime == 0 || timePlayed < tmpTime) {
			myGame.setBestTimeInMilliSeconds(timePlayed);

		}

		int numberOfCoins = (int) myGame.calculateLevelSolved(movesLeft, timePlayed);

		addCoins(numberOfCoins);

		int index = Game.getInstance().games.indexOf(myGame);
		// This unlocks the following game, if there is one.
		if (index + 1 < Game.getInstance().games.size()) {
			OneGame tmpmyGame = Game.getInstance().games.get(index + 1);
			tmpmyGame.setIsLocked(false);
		}
		// setStars runs here while the dialog is built, so the star totals are updated before
		// saveGame at the end.
		solveDialog = new DialogSuccess(this, numberOfCoins, timeTextView.getText().toString(), setStars(timePlayed));

		showSuccessDialogAfterRestart = false;
		solveDialog.show();
		solveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup_exit);
				if (!showSuccessDialogAfterRestart) {
					// Flag 1 restarts with an interstitial, flag 2 loads the next game, and any
					// other value unlocks the next game and leaves.
					if (((DialogSuccess) dialog).flag == 1) {
						restartGame();
						CMSMain.showInterstitialForActionID(PlayActivity.this, getString(R.string.cms_level_finished));
						
					} else if (((DialogSuccess) dialog).flag == 2) {
						nextGame();
					} else {
						checkGameAndStageStatus();
						int index = Game.getInstance().games.indexOf(myGame);
						if (index + 1 < Game.getInstance().games.size()) {
							myGame = Game.getInstance().games.get(index + 1);
							myGame.setIsLocked(false);
						}
						callFinish();
					}
				}
			}
		});
		SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.level_solved);
		gameStarted = false;
		timeTextView.setText(getString(R.string.startTime));
		Game.getInstance().saveGame(getApplicationContext());
	}

	/**
	 * Whole seconds are compared with the level's gold, silver and bronze limits; for example,
	 * with limits 30, 45 and 60, 40 s gives 2 stars and 61 s gives 0.
	 */
	public int setStars(long timePlayed) {
		int numofStars = 0;

		int timeInSeconds = (int) (timePlayed / 1000);

		if (timeInSeconds <= myLevel.getGoldTime()) {
			numofStars = 3;
		} else if (timeInSeconds > myLevel.getGoldTime() && timeInSeconds <= myLevel.getSilverTime()) {
			numofStars = 2;
		} else if (timeInSeconds > myLevel.getSilverTime() && timeInSeconds <= myLevel.getBronzeTime()) {
			numofStars = 1;
		} else {
			numofStars = 0;
		}
		int currentNumberOfAllEarnedStars = PreferencesManager.getInstance(getApplicationContext()).getIntValue("stars_earned", 0);
		// The global count grows only by the improvement over this game's best; a best of 1 and a
		// new 3 add 2, and a new 0 adds nothing.
		PreferencesManager.getInstance(getApplicationContext()).setIntValue("stars_earned", ((numofStars - myGame.getStarsEarned()) >= 0 ? numofStars - myGame.getStarsEarned() : 0) + currentNumberOfAllEarnedStars);

		myGame.setStarsEarned(Math.max(numofStars, myGame.getStarsEarned()));

		return numofStars;
	}

	public void addCoins(int addNumber) {

		// Coins add to a running total kept in preferences.
		int currentCoins = PreferencesManager.getInstance(getApplicationContext()).getIntValue("coins_earned", 0);
		PreferencesManager.getInstance(getApplicationContext()).setIntValue("coins_earned", currentCoins + addNumber);
	}

	public void levelFailed() {
		mask.setVisibility(View.VISIBLE);
		mask.requestLayout();
		// The clock text is mm:ss as written by the tick listener, so splitting on the colon gives
		// minutes and seconds.
		minutesBeforeFailed = Integer.valueOf(timeTextView.getText().toString().split(":")[0]);
		secondsBeforeFailed = Integer.valueOf(timeTextView.getText().toString().split(":")[1]);
		timeTextView.stop();

		dialogFailed = new DialogFailed(this);

		showFailedDialogAfterRestart = false;
		dialogFailed.show();
		dialogFailed.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup_exit);
				mask.setVisibility(View.GONE);
				if (!showFailedDialogAfterRestart) {
					// Flag 1 restarts, flag 2 leaves, flags 3 and 4 add one or five moves and
					// continue, and anything else leaves.
					if (((DialogFailed) dialog).flag == 1) {
						restartGame();
						CMSMain.showInterstitialForActionID(PlayActivity.this, getString(R.string.cms_level_finished));
					} else if (((DialogFailed) dialog).flag == 2) {
						callFinish();
					} else if (((DialogFailed) dialog).flag == 3) {
						gameStarted = true;
						movesLeft += 1;
						movesLeftTextView.setText(String.valueOf(movesLeft));
						// The base is moved back by the captured time; for example, 01:20 gives a
						// base 80000 ms before now, so the clock continues from 01:20.
						timeTextView.setBase(SystemClock.elapsedRealtime() - ((((minutesBeforeFailed * 60) + secondsBeforeFailed) * 1000)));
						timeTextView.start();
					} else if (((DialogFailed) dialog).flag == 4) {

						gameStarted = true;
						movesLeft += 5;
						movesLeftTextView.setText(String.valueOf(movesLeft));
						timeTextView.setBase(SystemClock.elapsedRealtime() - ((((minutesBeforeFailed * 60) + secondsBeforeFailed) * 1000)));
						timeTextView.start();
					} else {
						callFinish();
					}
				}
			}
		});
		SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.level_failed);
		gameStarted = false;
	}

	/**
	 * Repeated calls do nothing until levelResumed clears isStoped.
	 */
	public void levelPaused() {
		if (!isStoped) {
			isStoped = true;
			timeTextView.stop();
		}
	}

	/**
	 * The clock restarts only once a card has been tapped on this board, but isStoped is cleared
	 * either way.
	 */
	public void levelResumed() {
		if (gameStarted) {
			resumeTime();
		}
		isStoped = false;
	}

	/**
	 * A Chronometer counts from its base, so restarting it with the old base would include the
	 * paused time; the base is instead rebuilt from the shown text. For example, 02:05 gives a
	 * base 125000 ms before now, and any part of a second below that is dropped.
	 */
	private void resumeTime() {
		int tmpMinutes = 0, tmpSeconds = 0;
		try {
			tmpMinutes = Integer.valueOf(timeTextView.getText().toString().split(":")[0]);
			tmpSeconds = Integer.valueOf(timeTextView.getText().toString().split(":")[1]);
		} catch (Exception e) {
			tmpMinutes = 0;
			tmpSeconds = 0;
		}

		if (backFromFailed) {
			tmpMinutes = minutesBeforeFailed;
			tmpSeconds = secondsBeforeFailed;
			backFromFailed = false;
		}

		timeTextView.setBase(SystemClock.elapsedRealtime() - ((((tmpMinutes * 60) + tmpSeconds) * 1000)));
		timeTextView.start();
	}

	/**
	 * True while an ad may be loading; result dialogs wait until an ad callback clears it.
	 */
	boolean loadingAd = false;

	/**
	 * The flag is cleared before showing, so the dismiss listener acts on the player's next
	 * choice.
	 */
	private void showDialogIfNecessary() {
		if (!loadingAd) {
			if (showSuccessDialogAfterRestart) {
				showSuccessDialogAfterRestart = false;
				solveDialog.show();
			} else if (showFailedDialogAfterRestart) {
				showFailedDialogAfterRestart = false;
				dialogFailed.show();
			}
		}
	}

	@Override
	protected void onStop() {

		levelPaused();
		super.onStop();

		// The flag is set before dismiss, so the dismiss listener treats this as hidden rather
		// than chosen.
		if (solveDialog != null && solveDialog.isShowing()) {
			showSuccessDialogAfterRestart = true;
			solveDialog.dismiss();
		} else if (dialogFailed != null && dialogFailed.isShowing()) {
			showFailedDialogAfterRestart = true;
			dialogFailed.dismiss();
		}

	}

	@Override
	public void onBackPressed() {

		// isStoped decides which way back goes: it closes the pause menu and resumes, or opens the
		// menu and pauses.
		if (isStoped) {
			closePauseDialog();
			levelResumed();
		} else {
			animators = new ArrayList<>();
			openPauseDialog();
			levelPaused();
		}
	}

	@Override
	public void onPause() {
		levelPaused();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// An open pause menu keeps the clock stopped.
		if (!pauseDialogOpened) {
			levelResumed();
		}

		showDialogIfNecessary();
	}

	@Override
	public void cmsStarted() {
		super.cmsStarted();
		// When offline, loadingAd stays false, so a hidden result dialog can reappear at once in
		// onResume.
		if (UIAplication.isOnline(this)) {
			loadingAd = true;
		}
	}

	@Override
	public void startInterstitialAvaiableForActionID(String actionId) {

		LoadingManager.getInstance().startInterstitialAvaiableForActionID();
		KPNMain.INSTANCE.start(this);

	}

	/**
	 * With no interstitial coming, waiting ends and any dialog hidden by onStop is shown.
	 */
	@Override
	public void startInterstitialUnavaiableForActionID(String actionId) {

		LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
		KPNMain.INSTANCE.start(this);
		loadingAd = false;
		showDialogIfNecessary();

	}

	@Override
	public void bannerAvaiableForActionID(String actionId) {

		// The banner replaces whatever the adView container held before.
		ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
		if (banner != null) {
			RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.adView);
			bannerR.setVisibility(View.VISIBLE);
			bannerR.removeAllViews();
			bannerR.addView(banner);
		}

	}

	@Override
	public void bannerUnavaibleForActionID(String actionId) {
		RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.adView);
		if (bannerR != null) {
			bannerR.setVisibility(View.GONE);
		}

	}

	/**
	 * A full-screen ad pauses the music and the clock.
	 */
	@Override
	public void takeoverADdisplayedForActionID(String actionId) {

		UIAplication.isPause = true;
		musicOnPause();
		levelPaused();

	}

	@Override
	public void takeoverADhiddenForActionID(String actionId) {

		// After the back action's ad, the activity finishes, completing callFinish; after the
		// app-start ad, waiting ends and hidden dialogs may reappear.
		if (actionId.equalsIgnoreCase(getString(R.string.cms_back))) {
			finish();
		} else if (actionId.equalsIgnoreCase(getString(R.string.cms_app_start))) {
			loadingAd = false;
			showDialogIfNecessary();
			
		}
	}
}
