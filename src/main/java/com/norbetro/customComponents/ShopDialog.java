/*
 * Shows a shop dialog where the player earns coins from a reward video or a timed daily reward,
 * and spends coins to unlock three multiplayer options. The coin balance is one integer stored
 * under "coins_earned" through PreferencesManager. Each action reads it fresh and writes it back.
 * Unlocks are boolean flags "18", "30" and "50", which checkVisibility reads to hide buttons
 * already bought. Daily reward state comes from DRManager: the dialog registers as its observer in
 * onStart and unregisters in onStop, and in between onTimeTick and onTimeFinish keep the countdown
 * text and the reward button in step.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.kovacnicaCmsLibrary.CMSMain;
import com.norbetro.HomeActivity;
import com.norbetro.R;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Settings;

public class ShopDialog extends Dialog implements DRObserver {
    /**
     * Kept as an Activity, but the unlock listener casts it to HomeActivity, so the dialog must be
     * opened from a HomeActivity or a successful unlock throws ClassCastException.
     */
    Activity mContext;
    LinearLayout reward;
    RelativeLayout video;
    TextView oneMoveTextView;
    TextView timeLeft;
    TextView rewardExpected;
    LinearLayout multiplayer18;
    LinearLayout multiplayer30;
    LinearLayout multiplayer50;
    ImageView back;

    public ShopDialog(Activity context) {
        super(context, R.style.Dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shop);
        video = (RelativeLayout) findViewById(R.id.video);
        // Ad readiness is checked once, at creation. INVISIBLE keeps the video button's layout
        // space, and the button is never shown again while this dialog lives.
        if (!CMSMain.isADreadyForActionID(mContext, mContext.getString(R.string.cms_video_reward))) {
            video.setVisibility(View.INVISIBLE);
        }
        video.setSoundEffectsEnabled(false);
        video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The 100 coins are added as soon as the show call returns true. Because the
                // balance is reread here, earlier changes are kept; for example, 250 becomes 350.
                if (CMSMain.showVideoRewardlForActionID(mContext, mContext.getString(R.string.cms_video_reward))) {
                    int numOfCoins = PreferencesManager.getInstance(getContext()).getIntValue("coins_earned", 0);
                    numOfCoins += 100;
                    PreferencesManager.getInstance(getContext()).setIntValue("coins_earned", numOfCoins);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.video_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        multiplayer18 = (LinearLayout) findViewById(R.id.multiplayer18);
        multiplayer30 = (LinearLayout) findViewById(R.id.multiplayer30);
        multiplayer50 = (LinearLayout) findViewById(R.id.multiplayer50);
        // All three unlock buttons share one listener, which tells them apart by view id.
        multiplayer18.setOnClickListener(multiplayerUnlockClick);
        multiplayer18.setSoundEffectsEnabled(false);
        multiplayer30.setOnClickListener(multiplayerUnlockClick);
        multiplayer30.setSoundEffectsEnabled(false);
        multiplayer50.setOnClickListener(multiplayerUnlockClick);
        multiplayer50.setSoundEffectsEnabled(false);
        // Must come after the three findViewById calls above, because checkVisibility dereferences
        // those fields.
        checkVisibility();
        oneMoveTextView = (TextView) findViewById(R.id.oneMoveTextView);
        timeLeft = (TextView) findViewById(R.id.timeLeft);
        rewardExpected = (TextView) findViewById(R.id.rewardExpected);
        reward = (LinearLayout) findViewById(R.id.reward);
        back = (ImageView) findViewById(R.id.back);
        back.setSoundEffectsEnabled(false);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        initSettings();
        // Sets the reward button's starting state once. From then on, the DRManager callbacks keep
        // it current.
        if (DRManager.getInstance().isDailyRewardAvailable(getContext())) {
            reward.setBackgroundResource(mContext.getResources().getIdentifier("collect_btn", "drawable", mContext.getPackageName()));
            timeLeft.setVisibility(View.INVISIBLE);
        } else {
            reward.setBackgroundResource(mContext.getResources().getIdentifier("reward_btn", "drawable", mContext.getPackageName()));
            timeLeft.setVisibility(View.VISIBLE);
        }
        reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Availability is checked again on each tap, so a tap while the countdown is
                // showing does nothing.
                if (DRManager.getInstance().isDailyRewardAvailable(getContext())) {
                    int currentCoins = PreferencesManager.getInstance(mContext).getIntValue("coins_earned", 0);
                    // The reward amount is parsed from a string resource, and Integer.valueOf
                    // throws if that resource is not an integer. For example, a reward of 50 on a
                    // balance of 120 stores 170.
                    PreferencesManager.getInstance(mContext).setIntValue("coins_earned", Integer.valueOf(mContext.getString(R.string.daily_reward)) + currentCoins);
                    // Records the collection with a cooldown length, in minutes, taken from a
                    // resource, which restarts the countdown that onTimeTick displays.
                    DRManager.getInstance().rewardCollected(getContext(), Integer.valueOf(getContext().getString(R.string.dailyRewardTimeInMinutes)));
                    reward.setBackgroundResource(mContext.getResources().getIdentifier("reward_btn", "drawable", mContext.getPackageName()));
                    timeLeft.setVisibility(View.VISIBLE);
                    timeLeft.invalidate();
                    SoundManager.getInstance(mContext).playSounds(R.raw.click);
                }
            }
        });
    }


    /**
     * Colors are stored in Settings as hex without the leading "#", which is prepended here.
     * Color.parseColor throws IllegalArgumentException if a stored value is malformed, so a bad
     * setting fails the whole dialog's creation.
     */
    public void initSettings() {
        ((TextView) findViewById(R.id.oneMoveTextView)).setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("watchVideoCoinsColor")));
        ((TextView) findViewById(R.id.oneMoveTextView)).setTypeface(HomeActivity.typeface);

        ((AutoResizeTextView) findViewById(R.id.numCoins18)).setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("multiplayerPriceColor")));
        ((AutoResizeTextView) findViewById(R.id.numCoins18)).setTypeface(HomeActivity.typeface);

        ((AutoResizeTextView) findViewById(R.id.numCoins30)).setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("multiplayerPriceColor")));
        ((AutoResizeTextView) findViewById(R.id.numCoins30)).setTypeface(HomeActivity.typeface);

        ((AutoResizeTextView) findViewById(R.id.numCoins50)).setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("multiplayerPriceColor")));
        ((AutoResizeTextView) findViewById(R.id.numCoins50)).setTypeface(HomeActivity.typeface);

        ((AutoResizeTextView) findViewById(R.id.timeLeft)).setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("shopRewardColor")));
        ((AutoResizeTextView) findViewById(R.id.timeLeft)).setTypeface(HomeActivity.typeface);

        ((AutoResizeTextView) findViewById(R.id.rewardExpected)).setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("shopRewardColor")));
        ((AutoResizeTextView) findViewById(R.id.rewardExpected)).setTypeface(HomeActivity.typeface);
    }

    View.OnClickListener multiplayerUnlockClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The balance is read once per click and compared against the price of whichever
            // button was tapped.
            int numOfCoins = PreferencesManager.getInstance(getContext()).getIntValue("coins_earned", 0);
            switch (v.getId()) {
                case R.id.multiplayer18:
                    // Prices come from string resources. For example, a balance of 40 against a
                    // price of 30 leaves 10, sets flag "30" and refreshes the home screen.
                    if (numOfCoins >= Integer.valueOf(getContext().getString(R.string.need_to_unlock_18_multiplayer))) {
                        numOfCoins -= Integer.valueOf(getContext().getString(R.string.need_to_unlock_18_multiplayer));
                        PreferencesManager.getInstance(getContext()).setIntValue("coins_earned", numOfCoins);
                        // The flag is written after the debit, so the balance and the unlock are
                        // saved as two separate preference writes.
                        PreferencesManager.getInstance(getContext()).setBooleanValue("18", true);
                        ((HomeActivity) mContext).updateActivity();
                    } else {
                        // When coins are short, nothing is stored; only a message is shown.
                        Toast.makeText(mContext, mContext.getString(R.string.no_enough_coins_message), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.multiplayer30:
                    if (numOfCoins >= Integer.valueOf(getContext().getString(R.string.need_to_unlock_30_multiplayer))) {
                        numOfCoins -= Integer.valueOf(getContext().getString(R.string.need_to_unlock_30_multiplayer));
                        PreferencesManager.getInstance(getContext()).setIntValue("coins_earned", numOfCoins);
                        PreferencesManager.getInstance(getContext()).setBooleanValue("30", true);
                        ((HomeActivity) mContext).updateActivity();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_enough_coins_message), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.multiplayer50:
                    if (numOfCoins >= Integer.valueOf(getContext().getString(R.string.need_to_unlock_50_multiplayer))) {
                        numOfCoins -= Integer.valueOf(getContext().getString(R.string.need_to_unlock_50_multiplayer));
                        PreferencesManager.getInstance(getContext()).setIntValue("coins_earned", numOfCoins);
                        PreferencesManager.getInstance(getContext()).setBooleanValue("50", true);
                        ((HomeActivity) mContext).updateActivity();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_enough_coins_message), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Runs on every click, failed or not, so any button whose flag is now true disappears
            // right away.
            checkVisibility();
            SoundManager.getInstance(mContext).playSounds(R.raw.click);
        }
    };

    /**
     * Visibility only ever changes to GONE, never back. Once a flag is true, its button stays
     * hidden each time the dialog is built.
     */
    public void checkVisibility() {
        if (PreferencesManager.getInstance(getContext()).getBooleanValue("18", false)) {
            multiplayer18.setVisibility(View.GONE);
        }
        if (PreferencesManager.getInstance(getContext()).getBooleanValue("30", false)) {
            multiplayer30.setVisibility(View.GONE);
        }
        if (PreferencesManager.getInstance(getContext()).getBooleanValue("50", false)) {
            multiplayer50.setVisibility(View.GONE);
        }
    }


    @Override
    public void onTimeTick(long millis) {
        // While the reward is unavailable, the remaining milliseconds are formatted by
        // HomeActivity.convert. When a tick arrives after the reward has become available, the
        // button switches to the collect state without waiting for onTimeFinish.
        if (!DRManager.getInstance().isDailyRewardAvailable(getContext())) {
            timeLeft.setText(HomeActivity.convert(millis));
        } else {
            reward.setBackgroundResource(mContext.getResources().getIdentifier("collect_btn", "drawable", mContext.getPackageName()));
            timeLeft.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTimeFinish() {
        // Puts the reward button in the same collect state that onCreate chooses when the reward
        // is available.
        reward.setBackgroundResource(mContext.getResources().getIdentifier("collect_btn", "drawable", mContext.getPackageName()));
        timeLeft.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        // Registers this dialog for tick and finish callbacks each time it becomes visible. It
        // relies on the fields set in onCreate, which runs before onStart.
        DRManager.getInstance().onResume(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregisters so that callbacks stop touching the views once the dialog is no longer
        // shown.
        DRManager.getInstance().onStop(this);
        super.onStop();
    }
}
