/*
 * Fragment page chosen by "position": 0 shows multiplayer board sizes and buy buttons, and any
 * higher value shows stage position-1, either locked as a star-count panel or open as a
 * three-column RecyclerView filled by HomeGridAdapter. Board taps store a Level in Game and start
 * MultiPlayerActivity through HomeActivity, while buy taps open ShopDialog guarded by the static
 * Game.IS_DIALOG_UP. The locked panel blinks its star count with a Handler loop created on the
 * first tap that toggles once per 250 ms of uptime; onPause halts it and onResume re-enables board
 * taps.
 */
package com.norbetro.customComponents;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetro.HomeActivity;
import com.norbetro.MultiPlayerActivity;
import com.norbetro.R;
import com.norbetro.UIAplication;
import com.norbetro.adapters.HomeGridAdapter;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.models.Game;
import com.norbetro.models.Level;
import com.norbetro.models.OneGame;
import com.norbetro.models.Settings;

/**
 * Older form of the page that uses a RecyclerView adapter for the stage grid; the multiplayer and
 * lock handling matches the other page without its sounds and with fewer reentry guards.
 */
@Deprecated
public class StagePreview2 extends Fragment {
    int position;
    RelativeLayout gridContainer;
    GridLayoutManager gridLayoutManager;
    View currentViewForBlink;
    boolean blink;
    private Handler customHandler;
    private Runnable updateTimerThread;
    TextView numOfStarsNeed;
    LinearLayout lockInfo;
    RelativeLayout pageRoot;
    RecyclerView gridLayout;
    int numOfBlink, mIndex, previousTick;
    View view;
    /**
     * Set on a multiplayer launch and cleared in onResume.
     */
    boolean openedMultiplayer = false;
    View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A launch already made from this page ignores further taps until it resumes.
            if (openedMultiplayer) {
                return;
            }
            // Board id to grid size, column first: cards50 gives a 5 × 10 level; any other id
            // leaves selectedLevel as it was.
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
            Intent i = new Intent(getActivity(), MultiPlayerActivity.class);
            ((HomeActivity) getActivity()).startActivityForResult(i, 1);
            UIAplication.isPause = false;
        }
    };

    /**
     * Returns the Level of the first game in Game.games whose row and column match, or null when
     * none does.
     */
    public Level findLevelWith(int col, int row) {
        for (OneGame og : Game.getInstance().games) {
            if (og.getMyLevel().getRow() == row && og.getMyLevel().getCol() == col) {
                return og.getMyLevel();
            }
        }
        return null;
    }
    View.OnClickListener onLockClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the shared dialog flag guards this listener; the launch flag is not checked.
            if (Game.IS_DIALOG_UP) {
                return;
            }
            Game.IS_DIALOG_UP = true;
            final ShopDialog dialog = new ShopDialog(getActivity());
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Keeps a failure in updateActivity, such as a detached fragment's null
                    // activity, from skipping the flag reset.
                    try {
                        ((HomeActivity) getActivity()).updateActivity();
                    } catch (Exception e) {
                    }
                    Game.IS_DIALOG_UP = false;
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        position = getArguments().getInt("position");
        if (position == 0) {
            view = inflater.inflate(R.layout.page_multiplayer, container, false);
            view.findViewById(R.id.cards6).setOnClickListener(onItemClick);
            view.findViewById(R.id.cards18).setOnClickListener(onItemClick);
            view.findViewById(R.id.cards30).setOnClickListener(onItemClick);
            view.findViewById(R.id.cards50).setOnClickListener(onItemClick);
            view.findViewById(R.id.unlock18).setOnClickListener(onLockClick);
            view.findViewById(R.id.unlock30).setOnClickListener(onLockClick);
            view.findViewById(R.id.unlock50).setOnClickListener(onLockClick);
            // Sizes already unlocked, stored as boolean preferences keyed "18", "30" and "50",
            // lose their buy button.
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

            view = inflater.inflate(R.layout.page_home, container, false);
            gridContainer = (RelativeLayout) view.findViewById(R.id.gridContainer);
            pageRoot = (RelativeLayout) view.findViewById(R.id.pageRoot);
            // check if postion is locked or no
            if (Game.getInstance().stages.get(position - 1).isLocked(getContext())) {
                int idMask = getResources().getIdentifier("lock_popup", "drawable", getActivity().getPackageName());
                pageRoot.setBackgroundResource(idMask);

                gridContainer.setVisibility(View.GONE);
                numOfStarsNeed = (TextView) view.findViewById(R.id.numOfStarsNeed);
                lockInfo = (LinearLayout) view.findViewById(R.id.lockInfo);
                lockInfo.setVisibility(View.VISIBLE);
                // Stars the player still needs before this stage opens, as reported by the stage.
                numOfStarsNeed.setText(String.valueOf(Game.getInstance().stages.get(position - 1).getNeedToUnlock()));
                numOfStarsNeed.setTypeface(HomeActivity.typeface);
                numOfStarsNeed.setTextColor(Color.parseColor("#" + Settings.getInstance(getActivity()).getValue("unlockAtStarsColor")));
                // The counters are not reset per tap, so a tap during a blink continues its count.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A pending run is removed first, so taps during a blink keep one loop.
                        currentViewForBlink = numOfStarsNeed;
                        checkIsRunnableInitialize();
                        customHandler.removeCallbacks(updateTimerThread);
                        // A zero delay queues the first run right after the current message.
                        customHandler.postDelayed(updateTimerThread, 0);
                    }
                });
            } else {
                int idMask = getResources().getIdentifier("bg_home_popup", "drawable", getActivity().getPackageName());
                pageRoot.setBackgroundResource(idMask);
                gridContainer.setVisibility(View.VISIBLE);
                gridLayout = (RecyclerView) view.findViewById(R.id.gridLayout);
                gridLayout.setAdapter(new HomeGridAdapter(getActivity(), Game.getInstance().stages.get(position - 1)));
                // Three columns; setHasFixedSize tells the RecyclerView that adapter changes do
                // not alter its own size.
                gridLayoutManager = new GridLayoutManager(getActivity(), 3);
                gridLayout.setLayoutManager(gridLayoutManager);
                gridLayout.setHasFixedSize(true);
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        if (customHandler != null)
            customHandler.removeCallbacks(updateTimerThread);
        // A view stopped mid blink is shown again, and the next tap blinks afresh.
        if (currentViewForBlink != null)
            currentViewForBlink.setVisibility(View.VISIBLE);
        numOfBlink = 0;
        blink = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        openedMultiplayer = false;
    }

    /**
     * Builds the Handler and Runnable once, on first use.
     */
    public void checkIsRunnableInitialize() {
        if (customHandler == null) {
            initRunnable();
        }
    }

    /**
     * previousTick starts at 0, which differs from any real tick, so the first run toggles at
     * once.
     */
    public void initRunnable() {
        numOfBlink = 0;
        blink = false;
        previousTick = 0;
        customHandler = new Handler();
        // Blink animation
        updateTimerThread = new Runnable() {
            public void run() {
                // Toggle visibility once per 250 ms tick of the uptime clock
                long millis = SystemClock.uptimeMillis();
                // The tick is the uptime in whole 250 ms steps, for example 1,000,600 ms gives
                // tick 4002, which changes at 1,000,750 ms; the runnable reposts with no delay and
                // toggles only when the tick changes.
                int tick = (int) (millis / 250);
                if (previousTick != tick) {
                    if (blink) {
                        numOfBlink++;
                        currentViewForBlink.setVisibility(View.VISIBLE);
                    } else {
                        currentViewForBlink.setVisibility(View.INVISIBLE);
                    }
                    blink = !blink;
                    previousTick = tick;
                }

                // Four visible phases take eight toggles, about 1.75 to 2 s depending on where in
                // a tick the first run fell.
                if (numOfBlink < 4) {
                    customHandler.postDelayed(this, 0);
                } else {
                    // Only the count is reset; blink is already false after the last visible
                    // phase, so the next tap starts by hiding the view.
                    numOfBlink = 0;
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores mIndex under "index" for a later restore.
        outState.putInt("index", mIndex);
    }
}
