/*
 * Shows the end-of-round dialog: it marks the round winner, draws each player's stars from
 * drawables named by their count, and makes the winner's stars blink while the dialog is visible.
 * Blinking comes from a Handler runnable created once in onCreate and started in onStart. The
 * runnable reposts itself every 250 ms and is removed on each exit path: both click listeners, the
 * back press and onStop. lastGame decides whether a next-round button or a finished-round panel
 * with home and retry is shown. onStart also fills the ad block through refreshNative when the
 * nativesRoundFinished setting is "YES".
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.norbetro.R;
import com.norbetro.UIAplication;
import com.norbetro.adapters.AdapterWithNative;
import com.norbetro.models.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class DialogPlayerWinRound extends Dialog {
    Activity mContext;
    /**
     * Set to 2 by home and 1 by retry; the next-round button and a back press leave it untouched,
     * so it stays 0 unless one of those two was tapped.
     */
    public int flag;
    int player1Stars;
    int player2Stars;

    boolean lastGame;
    boolean isPlayer1Win;
    final static String nativeType = "nativesRoundFinished";



    /**
     * Star counts select drawables by name, so each must match a player_one_star_N or
     * player_two_star_N resource; the winner's count minus one must match one too, because the
     * blink shows it.
     */
    public DialogPlayerWinRound(Activity context, boolean isPlayer1Win, int player1Stars, int player2Stars, boolean lastGame) {
        super(context, R.style.Dialog);
        this.mContext = context;
        this.isPlayer1Win = isPlayer1Win;
        this.player1Stars = player1Stars;
        this.player2Stars = player2Stars;
        this.lastGame = lastGame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_player_won_round);
        // Resource names are built at runtime, e.g. isPlayer1Win true with player1Stars 3 resolves
        // player_one_won and player_one_star_3 through getIdentifier.
        findViewById(R.id.whoWon).setBackgroundResource(mContext.getResources().getIdentifier(
                 "player_" + ((isPlayer1Win) ? "one" : "two") + "_won", "drawable", mContext.getPackageName()));
        ((ImageView) findViewById(R.id.stars1)).setImageResource(mContext.getResources().getIdentifier(
                "player_one_star_" + player1Stars, "drawable", mContext.getPackageName()));
        ((ImageView) findViewById(R.id.stars2)).setImageResource(mContext.getResources().getIdentifier(
                "player_two_star_" + player2Stars, "drawable", mContext.getPackageName()));

        findViewById(R.id.nextRoundButton).setOnClickListener(click);
        findViewById(R.id.nextRoundButton).setSoundEffectsEnabled(false);
        // The two containers are exclusive: a last game shows the finished-round panel, and any
        // other game shows the next-round button.
        findViewById(R.id.nextRoundContainer).setVisibility((lastGame) ? View.GONE : View.VISIBLE);
        findViewById(R.id.roundFinishedContainer).setVisibility((lastGame) ? View.VISIBLE : View.GONE);

        findViewById(R.id.homeBtn).setOnClickListener(click2);
        findViewById(R.id.homeBtn).setSoundEffectsEnabled(false);

        findViewById(R.id.retryButton).setOnClickListener(click2);
        findViewById(R.id.retryButton).setSoundEffectsEnabled(false);

        nativeAdCL = (RelativeLayout) findViewById(R.id.nativeAdCL);
        adContainerR = (RelativeLayout) findViewById(R.id.nativeItemRoot);
        mustViewR = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
        mustViewLabelR = (RelativeLayout) findViewById(R.id.rlMustViewAdLabelHolder);
        adImageI = (ImageView) findViewById(R.id.imgNativeAd);
        adTitleT = (AutoResizeTextView) findViewById(R.id.txtNativeAdTitle);
        adButton = (AutoResizeTextView) findViewById(R.id.txtNativeAdButtonTitle);
        progressImageR = (RelativeLayout) findViewById(R.id.progressImage);

        // No alpha channel, whole-number downsampling, and caching on disk only, which keeps
        // bitmap memory low.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .build();
        // The winner's star ImageView is the only view the runnable changes.
        currentViewForBlink = (isPlayer1Win)?findViewById(R.id.stars1):findViewById(R.id.stars2);
        // Must run before onStart posts the runnable and before onStop removes it, so that both
        // fields are set by then.
        checkIsRunnableInitialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts blinking each time the dialog shows, also after a dismiss that was not its own;
        // the runnable reposts itself every 250 ms until a click, back press or onStop removes it.
        customHandler.postDelayed(updateTimerThread, 0);
        // The null check keeps equals from throwing when the key is absent; the match against
        // "YES" is case-sensitive.
        if (Settings.getInstance(mContext).getValue(nativeType) != null &&
                Settings.getInstance(mContext).getValue(nativeType).equals("YES")) {
            refreshNative( CMSMain.getNativeAdForActionID(mContext, mContext.getString(R.string.cms_native)));
        }
    }

    RelativeLayout nativeAdCL, adContainerR, mustViewR, mustViewLabelR;
    ImageView adImageI;
    AutoResizeTextView adButton;
    AutoResizeTextView adTitleT;
    DisplayImageOptions options;
    RelativeLayout progressImageR;

    View currentViewForBlink;
    /**
     * Created during onCreate on the UI thread, so the runnable it posts can change views
     * directly.
     */
    private Handler customHandler;
    private Runnable updateTimerThread;

    int numOfBlink;
    /**
     * When false, the next run shows the reduced star count; when true, it shows the full count.
     */
    boolean blink;

    /**
     * Used by home and retry; any other id still stops blinking and dismisses with flag unchanged.
     */
    View.OnClickListener click2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.homeBtn:
                    flag=2;
                    break;
                case R.id.retryButton:
                    flag=1;
                    break;
            }

            // Removing the callbacks before dismiss stops the runnable from reposting itself after
            // the dialog closes.
            if (customHandler != null) {
                customHandler.removeCallbacks(updateTimerThread);
            }

            dismiss();
        }
    };
    /**
     * Next-round button: stops blinking and closes without setting flag.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (customHandler != null) {
                customHandler.removeCallbacks(updateTimerThread);
            }

            dismiss();
        }
    };

    /**
     * Guards against building a second Handler and Runnable, which would reset the blink state and
     * leave the old runnable unreachable by removeCallbacks.
     */
    public void checkIsRunnableInitialize(){
        if(customHandler==null){
            initRunnable();
        }
    }

    /**
     * Trace for a winner with 3 stars: the first run, posted at 0 ms with blink false, shows
     * star_2; 250 ms later it shows star_3 and numOfBlink becomes 1; then star_2 again, so the
     * image toggles every 250 ms until the callbacks are removed.
     */
    public void initRunnable() {
        numOfBlink = 0;
        blink = false;
        customHandler = new Handler();
        updateTimerThread = new Runnable() {
            @Override
            public void run() {
                // Alternate the winner's star image between the full and one-less count
                if (blink) {
                    numOfBlink++;

                    if (isPlayer1Win) {
                        ((ImageView) currentViewForBlink)
                                .setImageResource(mContext.getResources().getIdentifier(
                                        "player_one_star_" + player1Stars, "drawable", mContext.getPackageName()));
                    } else {
                        ((ImageView) currentViewForBlink)
                                .setImageResource(mContext.getResources().getIdentifier(
                                        "player_two_star_" + player2Stars, "drawable", mContext.getPackageName()));
                    }
                } else {
                    if(isPlayer1Win){
                        ((ImageView) currentViewForBlink)
                                .setImageResource(mContext.getResources().getIdentifier(
                                        "player_one_star_" + (player1Stars - 1), "drawable", mContext.getPackageName()));
                    }else{
                        ((ImageView) currentViewForBlink)
                                .setImageResource(mContext.getResources().getIdentifier(
                                        "player_two_star_" + (player2Stars - 1), "drawable", mContext.getPackageName()));
                    }
                }
                blink = !blink;
                // Posting this same instance is what lets removeCallbacks(updateTimerThread) stop
                // the loop.
                customHandler.postDelayed(this, 250);
            }
        };
    }

    /**
     * However the dialog goes, the blink loop stops with it.
     */
    @Override
    protected void onStop() {
        customHandler.removeCallbacks(updateTimerThread);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Stops blinking; super then cancels and dismisses the dialog without touching flag.
        if (customHandler != null) {
            customHandler.removeCallbacks(updateTimerThread);
        }
        super.onBackPressed();
    }

    /**
     * Same fill as the failed-level dialog, but read from the nativesRoundFinished keys; here the
     * required-view label is shown whenever an ad is present, whether or not it supplies a
     * required view.
     */
    private void refreshNative(CMSAd mCmsAd) {
        if (mCmsAd != null) {
            adTitleT.setText(AdapterWithNative.formatTitleText(mCmsAd.getName()));
            adButton.setText(mCmsAd.getCallToAction());

            adContainerR.setBackgroundColor(UIAplication.getColor(mContext,"nativesRoundFinishedBgdColor"));
            adTitleT.setTextColor(UIAplication.getColor(mContext,"nativesRoundFinishedTitleColor"));
            GradientDrawable gradient = new GradientDrawable();
            gradient.setShape(GradientDrawable.RECTANGLE);

            // Both the radius and stroke settings must exist, because equalsIgnoreCase is called
            // on the returned value.
            if(Settings.getInstance(mContext).getValue("nativesRoundFinishedCtaRadius").equalsIgnoreCase("YES")){
                float radius = AdapterWithNative.convertDpToPixel(5 , mContext);
                gradient.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
            }

            gradient.setColor(UIAplication.getColor(mContext,"nativesRoundFinishedCtaBgdColor"));

            if(Settings.getInstance(mContext).getValue("nativesRoundFinishedCtaStroke").equalsIgnoreCase("YES")){
                int stroke = (int) AdapterWithNative.convertDpToPixel(3, mContext);
                gradient.setStroke(stroke, UIAplication.getColor(mContext,"nativesRoundFinishedCtaStrokeColor"));
            }

            adButton.setTextColor(UIAplication.getColor(mContext,"nativesRoundFinishedCtaTextColor"));
            adButton.setBackgroundDrawable(gradient);
            // The spinner covers the invisible image until loading completes; failure or cancel
            // only hides the spinner.
            ImageLoader.getInstance().displayImage(mCmsAd.splashHorizontalLink(), adImageI, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressImageR.setVisibility(View.VISIBLE);
                    adImageI.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressImageR.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressImageR.setVisibility(View.GONE);
                    adImageI.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressImageR.setVisibility(View.GONE);
                }
            });
            // Cleared because onStart can run this on every show, which would otherwise stack the
            // required views.
            mustViewR.removeAllViews();
            View mustView = mCmsAd.mustIncludeView(mContext);
            List<View> list = new ArrayList<View>();
            list.add(adTitleT);
            list.add(adButton);
            list.add(adImageI);
            mCmsAd.registerViewForInteraction(mContext, adContainerR, list);

            mustViewLabelR.setVisibility(View.VISIBLE);
            if (mustView != null) {
                mustViewR.addView(mustView);
            }
            CMSMain.nativeAdUsed(mContext, mCmsAd.getAdID());

            nativeAdCL.setVisibility(View.VISIBLE);
        } else {
            nativeAdCL.setVisibility(View.GONE);
        }
    }
}
