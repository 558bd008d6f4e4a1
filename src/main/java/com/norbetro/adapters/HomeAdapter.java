/*
 * Fills a paged home screen: getItem labels position 0 as the multiplayer page and every other
 * position as a stage page, whose 1-based stage index comes from the data list and whose level
 * cells are inflated and bound by hand. A tap on a playable cell or a card button stores the
 * choice in the Game singleton and starts PlayActivity or MultiPlayerActivity through
 * HomeActivity. The adapter's singlePlayerOpen and openedMultiplayer flags stop a second launch
 * while they are set. A tap on a locked item plays a sound and blinks a view through one lazily
 * built Handler and Runnable that all pages share, with the blinking view, count and phase kept in
 * adapter fields.
 */
package com.norbetro.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norbetro.HomeActivity;
import com.norbetro.MultiPlayerActivity;
import com.norbetro.PlayActivity;
import com.norbetro.R;
import com.norbetro.UIAplication;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Game;
import com.norbetro.models.Level;
import com.norbetro.models.OneGame;
import com.norbetro.models.Settings;
import com.norbetro.models.Stage;

import java.util.ArrayList;

public class HomeAdapter extends AdapterWithNative {

    Stage stage;

    /**
     * Star drawable id last resolved by bindItem; it is reassigned only for unlocked games, so a
     * locked cell hands its already hidden star view the id the previous cell left.
     */
    int idStar;

    Activity mActivity;

    /**
     * ViewHolder.setData unboxes each entry to an int used as a 1-based stage index, so stage
     * pages need Integer entries; the entry at the multiplayer position is not read here.
     */
    ArrayList<Object> mData;

	/**
	 * Created by checkIsRunnableInitialize on the thread of the first locked tap, and then shared
	 * by every page and cell for blinking.
	 */
	private Handler customHandler;

	private Runnable updateTimerThread;

	/**
	 * Blink phase: false means the next run hides the view, true means it shows the view and
	 * counts one blink.
	 */
	boolean blink;

	/**
	 * Completed hide/show cycles of the current blink; the runnable stops once this reaches 4.
	 */
	int numOfBlink;

	int previousTick;

	/**
	 * Only one view blinks at a time across all pages; setCurrentViewForBlink swaps it.
	 */
	View currentViewForBlink;


    /**
     * Type codes returned by getItem and matched in createViewHolder.
     */
    private static final int MULTI = 10;

    private static final int ELEMENT = 11;

    /**
     * mData is the caller's list object itself, so later changes to that list reach setData.
     */
    public HomeAdapter(Activity context, int layoutResourceId, ArrayList<Object> data) {
        super(context, layoutResourceId, "nativesHome", data);
        mActivity = context;
        mData = data;
    }

    /**
     * Only ELEMENT gets a stage page; any other type code, MULTI included, falls to the default
     * and gets the multiplayer page.
     */
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        switch (viewType) {
            case ELEMENT:
                return new ViewHolder(inflater.inflate(R.layout.page_home_2, parent, false));
            default:
                return new MultiplayerViewHolder(inflater.inflate(R.layout.page_multiplayer, parent, false));
        }
    }

    @Override
    public void bind(RecyclerView.ViewHolder viewHolder, int position) {
        // The base class binds first; the cast then relies on the holder being a UniversalHolder,
        // which both holders built by createViewHolder are.
        super.bind(viewHolder, position);
        ((UniversalHolder) viewHolder).setData(position);
    }

    @Override
    public int getItem(int position) {
        return position == 0? MULTI :ELEMENT;
    }

    /**
     * Common base that lets bind call setData on either page kind; the empty default does nothing.
     */
    public class UniversalHolder extends RecyclerView.ViewHolder {

        public UniversalHolder(View itemView) {
            super(itemView);
        }

        public void setData(int position) {

        }

    }

    /**
     * Stage page: either a lock screen showing the stars still needed, or a grid of three cells
     * per row that is rebuilt on every bind.
     */
    public class ViewHolder extends UniversalHolder{

        private RelativeLayout pageRoot;
        private RelativeLayout gridContainer;
        private LinearLayout listLayout;


        private void findViews(View itemView) {
            pageRoot = (RelativeLayout) itemView.findViewById(R.id.pageRoot);
            gridContainer = (RelativeLayout) itemView.findViewById(R.id.gridContainer);
            listLayout = (LinearLayout) itemView.findViewById(R.id.listLayout);
            row1 = (LinearLayout) itemView.findViewById(R.id.row1);
            row2 = (LinearLayout) itemView.findViewById(R.id.row2);
            row3 = (LinearLayout) itemView.findViewById(R.id.row3);
            row4 = (LinearLayout) itemView.findViewById(R.id.row4);
            row5 = (LinearLayout) itemView.findViewById(R.id.row5);
            lockInfo = (LinearLayout) itemView.findViewById(R.id.lockInfo);
            numOfStarsNeed = (TextView) itemView.findViewById(R.id.numOfStarsNeed);
        }

        private LinearLayout row1;
        private LinearLayout row2;
        private LinearLayout row3;
        private LinearLayout row4;
        private LinearLayout row5;

        private LinearLayout lockInfo;
        private TextView numOfStarsNeed;

        public ViewHolder(View itemView) {
            super(itemView);
            findViews(itemView);
        }

        @Override
        public void setData(int position) {
            // Entries are 1-based stage indices, hence the -1 below: entry 2 reads stages.get(1).
            // A null or non-Integer entry throws here.
            int stageIndex = (int) mData.get(position);
            if (Game.getInstance().stages.get(stageIndex - 1).isLocked(mActivity)) {
                // getIdentifier finds the drawable by name and yields 0 when no drawable has that
                // name.
                int idMask = mActivity.getResources().getIdentifier("lock_popup", "drawable", mActivity.getPackageName());
                pageRoot.setBackgroundResource(idMask);
                gridContainer.setVisibility(View.GONE);
                lockInfo.setVisibility(View.VISIBLE);
                numOfStarsNeed.setText(String.valueOf(Game.getInstance().stages.get(stageIndex - 1).getNeedToUnlock()));
                numOfStarsNeed.setTypeface(HomeActivity.typeface);
                // The setting holds the color without its '#'; Color.parseColor throws
                // IllegalArgumentException if the joined string is not a valid color.
                numOfStarsNeed.setTextColor(Color.parseColor("#" + Settings.getInstance(mActivity).getValue("unlockAtStarsColor")));
                itemView.setSoundEffectsEnabled(false);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The locked sound plays only when no blink is running anywhere in the
                        // adapter, so repeat taps during a blink stay silent.
                        if (!animationStarted) {
                            SoundManager.getInstance(mActivity).playSounds(R.raw.level_locked);
                        }
                        // The blink targets the star count, not the page; pending runs are dropped
                        // and one run is posted at once. numOfBlink and blink are not reset here,
                        // so a blink cut short resumes from its current count.
                        setCurrentViewForBlink(numOfStarsNeed);
                        checkIsRunnableInitialize();
                        customHandler.removeCallbacks(updateTimerThread);
                        customHandler.post(updateTimerThread);
                        animationStarted = true;
                    }
                });
            } else {
                // A holder bound to a locked stage before keeps no locked-page tap.
                itemView.setOnClickListener(null);
                lockInfo.setVisibility(View.GONE);
                int idMask = mActivity.getResources().getIdentifier("bg_home_popup", "drawable", mActivity.getPackageName());
                pageRoot.setBackgroundResource(idMask);
                gridContainer.setVisibility(View.VISIBLE);
                // The adapter-wide stage field is set before bindItem, which reads it for
                // numbering; each cell keeps its own stage for its click.
                stage = Game.getInstance().stages.get(stageIndex - 1);
                // Each child of listLayout is one row; it is emptied and refilled with three fresh
                // cells, so the cell count is three times the number of children.
                for (int i=0;i< listLayout.getChildCount();i++) {
                    LinearLayout tmpList = (LinearLayout)listLayout.getChildAt(i);
                    tmpList.removeAllViews();
                    for (int j=0;j<3;j++) {
                        // Inflated without a parent, so the root's XML layout params are not
                        // applied; zero width with weight 1 splits each row into three equal
                        // columns.
                        itemGridHome = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.item_grid_home, null);
                        itemParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        itemGridHome.setLayoutParams(itemParams);
                        // Row-major cell position: row i=2, column j=1 gives position 7.
                        bindItem(itemGridHome, (i * 3) + j);
                        tmpList.addView(itemGridHome);
                    }
                }
            }
        }
        /**
         * Scratch fields reused for each cell in the loop; after binding they hold the last cell
         * built.
         */
        RelativeLayout itemGridHome;
        TableRow.LayoutParams itemParams;
    }


    /**
     * Multiplayer page: four card-count buttons and three unlock overlays whose visibility depends
     * on stored boolean preferences.
     */
    public class MultiplayerViewHolder extends UniversalHolder{

        private RelativeLayout pageRoot;
        private ImageView cards18;
        private ImageView cards6;
        private ImageView unlock18;
        private ImageView cards30;
        private ImageView unlock30;
        private ImageView cards50;
        private ImageView unlock50;
        private LinearLayout list;


        private void findViews(View itemView) {
            pageRoot = (RelativeLayout) itemView.findViewById(R.id.pageRoot);
            list = (LinearLayout) itemView.findViewById(R.id.list);
            cards6 = (ImageView) itemView.findViewById(R.id.cards6);
            cards18 = (ImageView) itemView.findViewById(R.id.cards18);
            unlock18 = (ImageView) itemView.findViewById(R.id.unlock18);
            cards30 = (ImageView) itemView.findViewById(R.id.cards30);
            unlock30 = (ImageView) itemView.findViewById(R.id.unlock30);
            cards50 = (ImageView) itemView.findViewById(R.id.cards50);
            unlock50 = (ImageView) itemView.findViewById(R.id.unlock50);
        }

        public MultiplayerViewHolder(View itemView) {

            super(itemView);
            findViews(itemView);
        }

        @Override
        public void setData(int position) {
            // System click sounds are off on every button; onItemClick plays its own click through
            // SoundManager.
            cards6.setOnClickListener(onItemClick);
            cards6.setSoundEffectsEnabled(false);
            cards18.setOnClickListener(onItemClick);
            cards18.setSoundEffectsEnabled(false);
            cards30.setOnClickListener(onItemClick);
            cards30.setSoundEffectsEnabled(false);
            cards50.setOnClickListener(onItemClick);
            cards50.setSoundEffectsEnabled(false);
            unlock18.setOnClickListener(onLockClick);
            unlock18.setSoundEffectsEnabled(false);
            unlock30.setOnClickListener(onLockClick);
            unlock30.setSoundEffectsEnabled(false);
            unlock50.setOnClickListener(onLockClick);
            unlock50.setSoundEffectsEnabled(false);

            // The keys "18", "30" and "50" default to false, which leaves the overlay shown; a
            // true value hides it. This bind only ever hides overlays.
            if (PreferencesManager.getInstance(mActivity).getBooleanValue("18", false)) {
                unlock18.setVisibility(View.GONE);
            }
            if (PreferencesManager.getInstance(mActivity).getBooleanValue("30", false)) {
                unlock30.setVisibility(View.GONE);
            }
            if (PreferencesManager.getInstance(mActivity).getBooleanValue("50", false)) {
                unlock50.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the handler and runnable on first use only; later calls keep the existing pair and
     * its counters.
     */
    public void checkIsRunnableInitialize() {
        if (customHandler == null) {
            initRunnable();
        }
    }

    public void initRunnable() {
        numOfBlink = 0;
        blink = false;
        customHandler = new Handler();
        // Starting from blink=false and numOfBlink=0, the runs go hide, show(1), hide, show(2) and
        // so on up to show(4): eight runs 250 ms apart, about 1.75 s. The cycle ends with the view
        // visible, blink back to false, the count reset and animationStarted cleared.
        updateTimerThread = new Runnable() {

            public void run() {
                if (blink) {
                    numOfBlink += 1;
                    currentViewForBlink.setVisibility(View.VISIBLE);
                } else {
                    currentViewForBlink.setVisibility(View.INVISIBLE);
                }
                blink =! blink;
                if (numOfBlink < 4) {
                    customHandler.postDelayed(this, 250);
                } else {
                    numOfBlink = 0;
                    animationStarted = false;
                }
            }
        };
    }
    /**
     * Derives the 1-based game number from the cell position and the current stage's 1-based
     * index, at 15 games per stage: position 7 on stage 2 gives 7 + 1 + 15 = 23, read from
     * games.get(22).
     */
    public void bindItem(final RelativeLayout holder, int position) {
        final  int number = position + 1 + (stage.getIndex() - 1) * 15;
        final Stage cellStage = stage;
        // oneGame and idMask are adapter fields that every cell overwrites, so the click reads its
        // game from the view tag set below.
        oneGame = Game.getInstance().games.get(number - 1);
        idMask = 0;
        if (oneGame.isLocked()) {
            holder.findViewById(R.id.gameNumberTextView).setVisibility(View.GONE);
            holder.findViewById(R.id.starts).setVisibility(View.GONE);
            idMask = mActivity.getResources().getIdentifier("level_lock", "drawable", mActivity.getPackageName());
        } else {
            ((TextView)holder.findViewById(R.id.gameNumberTextView)).setText(String.valueOf(number));
            if (oneGame.isLevelPast()) {
                idMask = mActivity.getResources().getIdentifier("level_past", "drawable", mActivity.getPackageName());
                // The star drawable is named by stars earned; for example, 2 stars resolves
                // "level_star_2".
                idStar = mActivity.getResources().getIdentifier("level_star_" + oneGame.getStarsEarned(), "drawable", mActivity.getPackageName());
                ((TextView)holder.findViewById(R.id.gameNumberTextView)).setTextColor(Color.parseColor("#" + Settings.getInstance(mActivity).getValue("levelPassedColor")));
            } else {
                idMask = mActivity.getResources().getIdentifier("level_unlock", "drawable", mActivity.getPackageName());
               idStar = mActivity.getResources().getIdentifier("level_star_" + oneGame.getStarsEarned(), "drawable", mActivity.getPackageName());
                ((TextView)holder.findViewById(R.id.gameNumberTextView)).setTextColor(Color.parseColor("#" + Settings.getInstance(mActivity).getValue("levelLockedColor")));
            }
            holder.findViewById(R.id.gameNumberTextView).setVisibility(View.VISIBLE);
            holder.findViewById(R.id.starts).setVisibility(View.VISIBLE);
        }
        ((ImageView)holder.findViewById(R.id.starts)).setImageResource(idStar);
        holder.findViewById(R.id.itemRoot).setBackgroundResource(idMask);
        // Tagging the view with this cell's game lets the listener find it after oneGame has moved
        // on to other cells.
        holder.findViewById(R.id.itemRoot).setTag(oneGame);
        holder.findViewById(R.id.itemRoot).setSoundEffectsEnabled(false);

        holder.findViewById(R.id.itemRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneGame tmpGame = (OneGame) v.getTag();
                // Unlocked: launch only when no dialog is up and neither a multiplayer nor a
                // single-player screen has been opened through this adapter.
                if (!tmpGame.isLocked()) {
                    if (!Game.IS_DIALOG_UP) {
                        if (!openedMultiplayer) {
                            if (!singlePlayerOpen) {
                                // Set before launching so that a second quick tap is ignored;
                                // nothing in this adapter sets it back to false.
                                singlePlayerOpen = true;
                            Game.getInstance().selectedStageindex = cellStage.getIndex();
                            Game.getInstance().selectedGame = (OneGame) v.getTag();

                            // Request code 1 serves both PlayActivity and MultiPlayerActivity;
                            // mActivity must be a HomeActivity, or the cast throws
                            // ClassCastException.
                            Intent i = new Intent(mActivity, PlayActivity.class);
                            ((HomeActivity) mActivity).startActivityForResult(i, 1);
                            SoundManager.getInstance(mActivity).playSounds(R.raw.click);
                            UIAplication.isPause = false;
                        }
                    }
                    }
                } else {
                    // Locked: the sound is skipped only when this same cell is already blinking; a
                    // tap on another locked cell mid-blink plays it and moves the blink there.
                    if (!animationStarted || v != currentViewForBlink) {
                        SoundManager.getInstance(mActivity).playSounds(R.raw.level_locked);
                    }
                    setCurrentViewForBlink(v);
                    checkIsRunnableInitialize();
                    customHandler.removeCallbacks(updateTimerThread);
					// Unlike the page tap, the counters are reset here, so the tapped cell always
					// gets a full four-blink cycle.
					numOfBlink = 0;
					blink = false;
					previousTick = 0;
                    customHandler.post(updateTimerThread);
                    animationStarted = true;
                }
            }
        });
    }

    /**
     * Restores the previous view to VISIBLE first, because removing its pending run may have left
     * it hidden mid-blink.
     */
    public void setCurrentViewForBlink(View currentViewForBlink) {
        if (this.currentViewForBlink != null) {
            this.currentViewForBlink.setVisibility(View.VISIBLE);
        }
        this.currentViewForBlink = currentViewForBlink;
    }

    /**
     * Shared by page and cell taps; it is true from a locked tap until the runnable finishes its
     * cycle.
     */
    boolean animationStarted = false;
    /**
     * Public; in this adapter both flags are only ever set to true, by the launch handlers, and
     * while set they block further launches and shop taps.
     */
    public boolean singlePlayerOpen = false;
    public boolean openedMultiplayer = false;
    int idMask;
    OneGame oneGame;

    /**
     * Card buttons map to a level by grid columns and rows: cards6 is 3×2 = 6, cards18 is 3×6 =
     * 18, cards30 is 5×6 = 30, cards50 is 5×10 = 50. Any other id leaves selectedLevel unchanged
     * but still opens the multiplayer screen.
     */
    View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Game.IS_DIALOG_UP) {
                if (!openedMultiplayer) {
                    if (!singlePlayerOpen) {
                        switch (v.getId()) {
                            case R.id.cards6:
                                Game.getInstance().selectedLevel = findLevelWith(3, 2);
                                break;
                            case R.id.cards18:
                                Game.getInstance().selectedLevel = findLevelWith(3, 6);
                                break;
                            case R.id.cards30:
                                Game.getInstance().selectedLevel = findLevelWith(5, 6);
                                break;
                            case R.id.cards50:
                                Game.getInstance().selectedLevel = findLevelWith(5, 10);
                                break;
                        }
                        openedMultiplayer = true;
                        Intent i = new Intent(mActivity, MultiPlayerActivity.class);
                        ((HomeActivity) mActivity).startActivityForResult(i, 1);
                        SoundManager.getInstance(mActivity).playSounds(R.raw.click);
                        UIAplication.isPause = false;
                    }
                }
            }
        }
    };
    /**
     * Unlock overlays open HomeActivity's shop dialog under the same three guards and play no
     * sound of their own.
     */
    View.OnClickListener onLockClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Game.IS_DIALOG_UP) {
                if (!openedMultiplayer) {
                    if (!singlePlayerOpen) {
                        ((HomeActivity) mActivity).showShopDialog();
                    }
                }
            }
        }
    };

    /**
     * Linear scan that returns the level of the first game with that row and column, or null when
     * none matches; the argument order is column, then row.
     */
    public Level findLevelWith(int col, int row) {
		for (OneGame og : Game.getInstance().games){
			if (og.getMyLevel().getRow() == row && og.getMyLevel().getCol() == col) {
				return og.getMyLevel();
			}
		}
		return null;
	}
}
