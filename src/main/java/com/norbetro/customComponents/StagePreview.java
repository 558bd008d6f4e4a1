/*
 * Builds one page of a paged home screen from the integer "position" argument: page 0 offers four
 * multiplayer board sizes with buy buttons, and each later page shows stage position-1 from the
 * shared Game singleton, either as a locked panel giving the stars needed or as a grid of game
 * tiles. Tapping an open tile or a board size stores the choice in Game and starts PlayActivity or
 * MultiPlayerActivity through the HomeActivity host, while a buy button opens ShopDialog.
 * Game.IS_DIALOG_UP, openedMultiplayer and singlePlayerOpen block these taps while a dialog or
 * launch is pending, and onResume clears the two local flags. Locked items blink through one
 * Handler and Runnable, created on the first locked tap and stopped in onPause.
 */
package com.norbetro.customComponents;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class StagePreview extends Fragment {
    /**
     * Page index from the arguments: 0 is the multiplayer page, and any n from 1 up shows the
     * stage at list index n-1.
     */
    int position;
    RelativeLayout gridContainer;
    GridLayoutManager gridLayoutManager;
    View currentViewForBlink;
    /**
     * blink is true when the next tick makes the blinking view visible again.
     */
    boolean blink, openedMultiplayer = false;
    /**
     * Shared by every bindItem call; idStar is only set for open tiles, so a locked tile keeps the
     * value left by an earlier tile, on a star view that is hidden.
     */
    int idMask, idStar;
    private Handler customHandler;
    TextView numOfStarsNeed;
    LinearLayout listLayout;
    LinearLayout lockInfo;
    RelativeLayout pageRoot;
    /**
     * numOfBlink counts visible phases of the current blink, which stops at 4; mIndex is what
     * onSaveInstanceState stores.
     */
    int numOfBlink, mIndex, previousTick;
    View view;
    /**
     * Maps the tapped board button to a Level by grid size; each column times row product matches
     * the id, for example cards18 gives findLevelWith(3, 6) and 3 × 6 = 18.
     */
    View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps while the shop dialog is up or a launch from this page has not yet come
            // back.
            if (Game.IS_DIALOG_UP || openedMultiplayer || singlePlayerOpen) {
                return;
            }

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

            // Stays true until this page resumes, so later taps before the launch are ignored.
            openedMultiplayer = true;
            // Launched through the host so that HomeActivity receives the result under request
            // code 1; the cast needs the host to be a HomeActivity.
            Intent i = new Intent(getActivity(), MultiPlayerActivity.class);
            ((HomeActivity) getActivity()).startActivityForResult(i, 1);
            SoundManager.getInstance(getActivity()).playSounds(R.raw.click);
            UIAplication.isPause = false;
        }
    };
    LayoutInflater layoutInflater;
    RelativeLayout itemGridHome;
    OneGame oneGame;
    Stage stage;
    TableRow.LayoutParams itemParams;
    /**
     * Linear scan of Game.games that returns the Level of the first game whose row and column both
     * match, or null if none does; note the argument order is column first, then row.
     */
    public Level findLevelWith(int col, int row) {
        for (OneGame og : Game.getInstance().games) {
            if (og.getMyLevel().getRow() == row && og.getMyLevel().getCol() == col) {
                return og.getMyLevel();
            }
        }
        return null;
    }
    /**
     * Opens the shop full-screen; IS_DIALOG_UP is static on Game, so while it is set every tap
     * guarded by it, here and in the tile and board listeners, is ignored until the dialog is
     * dismissed.
     */
    View.OnClickListener onLockClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Game.IS_DIALOG_UP || openedMultiplayer || singlePlayerOpen) {
                return;
            }
            Game.IS_DIALOG_UP = true;
            final ShopDialog dialog = new ShopDialog(getActivity());
            dialog.show();
            // The window is sized to fill the screen only after show, once the dialog has a window
            // to size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Swallows failures such as a null activity if the page was detached while the
                    // dialog was open, so the flag below is still cleared.
                    try {
                        SoundManager.getInstance(getActivity()).playSounds(R.raw.popup_exit);
                        ((HomeActivity) getActivity()).updateActivity();
                    } catch (Exception e) {
                    }

                    Game.IS_DIALOG_UP = false;
                }
            });

            SoundManager.getInstance(getActivity()).playSounds(R.raw.popup_enter);
        }
    };
    /**
     * Set when a tile starts PlayActivity and cleared in onResume.
     */
    boolean singlePlayerOpen = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments holding "position", or getArguments returns
        // null here.
        position = getArguments().getInt("position");
        if (position == 0) {
            view = inflater.inflate(R.layout.page_multiplayer, container, false);
            view.findViewById(R.id.cards6).setOnClickListener(onItemClick);
            view.findViewById(R.id.cards6).setSoundEffectsEnabled(false);
            view.findViewById(R.id.cards18).setOnClickListener(onItemClick);
            view.findViewById(R.id.cards18).setSoundEffectsEnabled(false);
            view.findViewById(R.id.cards30).setOnClickListener(onItemClick);
            view.findViewById(R.id.cards30).setSoundEffectsEnabled(false);
            view.findViewById(R.id.cards50).setOnClickListener(onItemClick);
            view.findViewById(R.id.cards50).setSoundEffectsEnabled(false);
            view.findViewById(R.id.unlock18).setOnClickListener(onLockClick);
            view.findViewById(R.id.unlock18).setSoundEffectsEnabled(false);
            view.findViewById(R.id.unlock30).setOnClickListener(onLockClick);
            view.findViewById(R.id.unlock30).setSoundEffectsEnabled(false);
            view.findViewById(R.id.unlock50).setOnClickListener(onLockClick);
            view.findViewById(R.id.unlock50).setSoundEffectsEnabled(false);
            // Preference flags keyed by board size hide the buy button of each size already
            // unlocked.
            if (PreferencesManager.getInstance(getActivity()).getBooleanValue("18", false)) {
                view.findViewById(R.id.unlock18).setVisibility(View.GONE);
            }
            if (PreferencesManager.getInstance(getActivity()).getBooleanValue("30", false)) {
                view.findViewById(R.id.unlock30).setVisibility(View.GONE);
            }
            if (PreferencesManager.getInstance(getActivity()).getBooleanValue("50", false)) {
                view.findViewById(R.id.unlock50).setVisibility(View.GONE);
            }
        } else {
            view = inflater.inflate(R.layout.page_home_2, container, false);
            gridContainer = (RelativeLayout) view.findViewById(R.id.gridContainer);
            pageRoot = (RelativeLayout) view.findViewById(R.id.pageRoot);
            // check if postion is locked or no
            if (Game.getInstance().stages.get(position - 1).isLocked(getContext())) {
                // getIdentifier looks the drawable up by name at run time and gives 0 if it does
                // not exist.
                int idMask = getResources().getIdentifier("lock_popup", "drawable", getActivity().getPackageName());
                pageRoot.setBackgroundResource(idMask);

                gridContainer.setVisibility(View.GONE);
                numOfStarsNeed = (TextView) view.findViewById(R.id.numOfStarsNeed);
                lockInfo = (LinearLayout) view.findViewById(R.id.lockInfo);
                lockInfo.setVisibility(View.VISIBLE);
                numOfStarsNeed.setText(String.valueOf(Game.getInstance().stages.get(position - 1).getNeedToUnlock()));
                numOfStarsNeed.setTypeface(HomeActivity.typeface);
                // The stored colour is prefixed with '#', so it must be plain hex digits for
                // parseColor to accept it.
                numOfStarsNeed.setTextColor(Color.parseColor("#" + Settings.getInstance(getActivity()).getValue("unlockAtStarsColor")));
                view.setSoundEffectsEnabled(false);
                // Tapping anywhere on a locked page blinks the star count; the counters are not
                // reset here, so a tap during a blink continues the running count rather than
                // restarting it.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!animationStarted) {
                            SoundManager.getInstance(getActivity()).playSounds(R.raw.level_locked);
                        }
                        setCurrentViewForBlink(numOfStarsNeed);
                        checkIsRunnableInitialize();
                        // Removing any pending run before posting keeps a single blink loop
                        // however often the page is tapped.
                        customHandler.removeCallbacks(updateTimerThread);
                        customHandler.post(updateTimerThread);
                        animationStarted = true;
                    }
                });
            } else {
                int idMask = getResources().getIdentifier("bg_home_popup", "drawable", getActivity().getPackageName());
                pageRoot.setBackgroundResource(idMask);
                gridContainer.setVisibility(View.VISIBLE);
                listLayout = (LinearLayout) view.findViewById(R.id.listLayout);
                layoutInflater = LayoutInflater.from(getActivity());
                stage = Game.getInstance().stages.get(position - 1);


                // Each child row of listLayout receives three tiles with slot index i*3+j, so the
                // second row's middle tile is slot 4; every child must be a LinearLayout.
                for (int i = 0; i < listLayout.getChildCount(); i++) {
                    LinearLayout tmpList = (LinearLayout) listLayout.getChildAt(i);

                    for (int j = 0; j < 3; j++) {
                        itemGridHome = (RelativeLayout) layoutInflater.inflate(R.layout.item_grid_home, null);
                        // Zero width with weight 1 splits each row into three equal columns.
                        itemParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        itemGridHome.setLayoutParams(itemParams);
                        bindItem(itemGridHome, (i * 3) + j);
                        tmpList.addView(itemGridHome);
                    }
                }

            }
        }
        return view;
    }

    /**
     * Turns a slot into a global game number assuming 15 games per stage: stage index 2, slot 0
     * gives 1 + 15 = 16, read from games.get(15). The parameter hides the field of the same name.
     */
    public void bindItem(RelativeLayout holder, int position) {
        int number = (position + 1) + ((stage.getIndex() - 1) * 15);

        oneGame = Game.getInstance().games.get(number - 1);
        idMask = 0;
        // A locked tile shows only the lock drawable, with its number and stars hidden.
        if (oneGame.isLocked()) {
            holder.findViewById(R.id.gameNumberTextView).setVisibility(View.GONE);
            holder.findViewById(R.id.starts).setVisibility(View.GONE);
            idMask = getResources().getIdentifier("level_lock", "drawable", getActivity().getPackageName());
        } else {

            ((TextView) holder.findViewById(R.id.gameNumberTextView)).setText(String.valueOf(number));
            if (oneGame.isLevelPast()) {
                idMask = getResources().getIdentifier("level_past", "drawable", getActivity().getPackageName());
                // Star image picked by name from the stars earned, so 2 stars loads
                // "level_star_2".
                idStar = getResources().getIdentifier("level_star_" + oneGame.getStarsEarned(), "drawable", getActivity().getPackageName());
                ((TextView) holder.findViewById(R.id.gameNumberTextView)).setTextColor(Color.parseColor("#" + Settings.getInstance(getActivity()).getValue("levelPassedColor")));
            } else {
                idMask = getResources().getIdentifier("level_unlock", "drawable", getActivity().getPackageName());
                idStar = getResources().getIdentifier("level_star_" + oneGame.getStarsEarned(), "drawable", getActivity().getPackageName());
                ((TextView) holder.findViewById(R.id.gameNumberTextView)).setTextColor(Color.parseColor("#" + Settings.getInstance(getActivity()).getValue("levelLockedColor")));
            }
            holder.findViewById(R.id.gameNumberTextView).setVisibility(View.VISIBLE);
            holder.findViewById(R.id.starts).setVisibility(View.VISIBLE);
        }

        ((ImageView) holder.findViewById(R.id.starts)).setImageResource(idStar);
        holder.findViewById(R.id.itemRoot).setBackgroundResource(idMask);
        // The game travels on the view's tag because the field oneGame is overwritten by every
        // later bindItem call before any tap.
        holder.findViewById(R.id.itemRoot).setTag(oneGame);
        holder.findViewById(R.id.itemRoot).setSoundEffectsEnabled(false);
        holder.findViewById(R.id.itemRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneGame tmpGame = (OneGame) v.getTag();
                // The lock state is read again at tap time, from the game on the tag.
                if (!tmpGame.isLocked()) {
                    if (Game.IS_DIALOG_UP || openedMultiplayer || singlePlayerOpen) {
                        return;
                    }

                    singlePlayerOpen = true;
                    // The selection is stored in Game before the launch so that PlayActivity can
                    // read it.
                    Game.getInstance().selectedStageindex = stage.getIndex();
                    Game.getInstance().selectedGame = (OneGame) v.getTag();
                    Intent i = new Intent(getActivity(), PlayActivity.class);
                    ((HomeActivity) getActivity()).startActivityForResult(i, 1);
                    SoundManager.getInstance(getActivity()).playSounds(R.raw.click);
                    UIAplication.isPause = false;
                } else {
                    // Blink the item
                    if(!animationStarted || v != currentViewForBlink) {
                        SoundManager.getInstance(getActivity()).playSounds(R.raw.level_locked);
                    }

                    // Passing the new view first restores the old one to visible, so switching
                    // tiles mid blink never leaves a tile hidden.
                    setCurrentViewForBlink(v);
                    checkIsRunnableInitialize();
                    customHandler.removeCallbacks(updateTimerThread);
                    // Counters are reset so a repeat tap always restarts a full blink of four
                    // visible phases.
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
     * Makes the outgoing blink target visible before replacing it.
     */
    public void setCurrentViewForBlink(View currentViewForBlink) {
        if(this.currentViewForBlink != null) {
            this.currentViewForBlink.setVisibility(View.VISIBLE);
        }

        this.currentViewForBlink = currentViewForBlink;
    }

    /**
     * The Handler and Runnable are built once, on the first locked tap.
     */
    public void checkIsRunnableInitialize() {
        if (customHandler == null) {
            initRunnable();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", mIndex);
    }

    @Override
    public void onPause() {
        // Stops the blink loop while paused; a view stopped mid blink is shown again, and the next
        // tap plays the locked sound and blinks afresh.
        if (customHandler != null)
            customHandler.removeCallbacks(updateTimerThread);
        if (currentViewForBlink != null)
            currentViewForBlink.setVisibility(View.VISIBLE);
        numOfBlink = 0;
        blink = false;
        // Cleared so the next locked tap plays its sound again.
        animationStarted = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the screen this page opened, its taps work again.
        openedMultiplayer = false;
        singlePlayerOpen = false;
    }
    private Runnable updateTimerThread;
    boolean animationStarted = false;
    /**
     * Each run flips visibility and reposts itself 250 ms later, counting visible phases: runs at
     * 0, 250 … 1750 ms give invisible/visible four times, and the eighth run, at 1750 ms, reaches
     * 4, ends visible and stops.
     */
    public void initRunnable() {
        numOfBlink = 0;
        blink = false;

        // A Handler built with no arguments uses the calling thread's Looper; it is first called
        // from a click, so runs happen on the main thread.
        customHandler = new Handler();
        // Blink animation
        updateTimerThread = new Runnable() {
            public void run() {
                if (blink) {
                    numOfBlink++;
                    currentViewForBlink.setVisibility(View.VISIBLE);
                } else {
                    currentViewForBlink.setVisibility(View.INVISIBLE);
                }
                blink = !blink;

                if (numOfBlink < 4) {
                    customHandler.postDelayed(this, 250);
                } else {
                    numOfBlink = 0;
                    animationStarted = false;
                }
            }
        };
    }
}
