/*
 * Shows the level-complete dialog: it displays the points and time, animates the star rating, and
 * counts the coin total up from zero. The retry and next buttons record the choice in flag and
 * then dismiss the dialog. onCreate binds the views, applies colors from settings and starts both
 * animations through initRunnable, which also starts the coin counter. Each onStart checks a
 * settings switch and, if it is on, fills an optional native ad block from the CMS library, hiding
 * the block when no ad comes back.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.norbetro.HomeActivity;
import com.norbetro.R;
import com.norbetro.UIAplication;
import com.norbetro.adapters.AdapterWithNative;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class DialogSuccess extends Dialog {


    Activity activity;
    int points;
    String time;
    int numOfStars;
    TextView pointsEarned, timeSpent;
    ImageView starsEarned, retryButton, nextButton;
    /**
     * Index of the star frame drawn next; starts at -1 so one silent frame passes before the first
     * star sound, and is reset to 0 when the animation ends.
     */
    int numOfBlink;
    boolean blink;

    /**
     * Last half-second tick on which a frame was drawn, so the constantly reposted star runnable
     * advances at most once per 500 ms.
     */
    int previousTick;
    private Handler customHandler;
    private Runnable updateTimerThread;
    Handler coinsHandler;
    Runnable coinsRunnable;
    /**
     * Coins added per coin-runnable pass, and the fractional running total whose truncated value
     * is shown in pointsEarned.
     */
    float moneyPer, currentDisplayOfCoins;
    /**
     * counter grows by 10 per pass until it exceeds numberOfLoops, so the count takes about
     * numberOfLoops / 10 passes.
     */
    int counter, numberOfLoops;

    RelativeLayout adContainerR;
    ImageView adImageI;
    AutoResizeTextView adTitleT, adButton;
    RelativeLayout mustViewR, mustViewLabelR;
    RelativeLayout progressImageR;
    DisplayImageOptions options;

    /**
     * Settings key whose value YES switches the native ad on; also the prefix of every ad color
     * and style key.
     */
    static final  String nativeType="nativesLevelSolved";


    public DialogSuccess(Activity context, int points, String time, int numOfStars) {
        super(context, R.style.Dialog);
        this.activity = context;
        this.points = points;
        this.time = time;
        this.numOfStars = numOfStars;
    }



    /**
     * Outer ad block, shown once an ad is filled in and hidden when the CMS returns none; left
     * untouched when the setting is off.
     */
    RelativeLayout nativeAdCL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_success);
        pointsEarned = (TextView) findViewById(R.id.pointsEarned);
        pointsEarned.setTypeface(HomeActivity.typeface);
        timeSpent = (TextView) findViewById(R.id.timeSpent);
        timeSpent.setTypeface(HomeActivity.typeface);
        pointsEarned.setText(String.valueOf(points));
        timeSpent.setText(time);
        starsEarned = (ImageView) findViewById(R.id.starsEarned);
        retryButton = (ImageView) findViewById(R.id.retryButton);
        retryButton.setOnClickListener(click);
        retryButton.setSoundEffectsEnabled(false);
        nextButton = (ImageView) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(click);
        nextButton.setSoundEffectsEnabled(false);



        // Native ad
        nativeAdCL = (RelativeLayout) findViewById(R.id.nativeAdCL);
        adContainerR = (RelativeLayout) findViewById(R.id.nativeItemRoot);
        mustViewR = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
        mustViewLabelR = (RelativeLayout) findViewById(R.id.rlMustViewAdLabelHolder);
        adImageI = (ImageView) findViewById(R.id.imgNativeAd);
        adTitleT = (AutoResizeTextView) findViewById(R.id.txtNativeAdTitle);
        adButton = (AutoResizeTextView) findViewById(R.id.txtNativeAdButtonTitle);
        progressImageR = (RelativeLayout) findViewById(R.id.progressImage);

        // Ad images are decoded in RGB_565 with power-of-two downsampling and cached on disk only,
        // never in memory.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .build();



        initSettings();

        // initRunnable also starts the coin count, so coins and stars animate together; the star
        // runnable itself only starts with the post below.
        initRunnable();
        // Zero delay queues the first star frame for the main looper's next pass, after onCreate
        // returns.
        customHandler.postDelayed(updateTimerThread, 0);

    }

    @Override
    protected void onStart() {

        super.onStart();


        // The null check covers a missing setting, and only the exact value YES loads an ad;
        // onStart runs on every show, so the ad is requested again each time.
        if(Settings.getInstance(activity).getValue(nativeType)!=null && Settings.getInstance(activity).getValue(nativeType).equals("YES")){
            CMSAd cmsAd=CMSMain.getNativeAdForActionID(activity, activity.getString(R.string.cms_native));
            refreshNative(cmsAd);

        }



    }

    View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.retryButton:
                    // 1 means retry and 2 means next; any other view would leave flag unchanged,
                    // but only these two buttons use this listener.
                    flag = 1;
                    break;

                case R.id.nextButton:
                    flag = 2;
                    break;


            }
            DialogSuccess.this.dismiss();
        }
    };

    /**
     * Each stored color must be hex digits without the leading #, since Color.parseColor throws
     * IllegalArgumentException on anything it cannot parse.
     */
    public void initSettings() {
        ((TextView) findViewById(R.id.pointsEarned)).setTextColor(Color.parseColor("#" + Settings.getInstance(activity).getValue("earnedCoinsColor")));
        ((TextView) findViewById(R.id.timeSpent)).setTextColor(Color.parseColor("#" + Settings.getInstance(activity).getValue("solvedTimeColor")));

    }


    /**
     * Rebuilds both animations only while customHandler is still null, that is, before
     * initRunnable has run.
     */
    public void checkIsRunnableInitialize() {
        if (customHandler == null)
            initRunnable();
    }

    public void initRunnable() {
        numOfBlink = -1;
        blink = false;
        previousTick = 0;
        customHandler = new Handler();
        updateTimerThread = new Runnable() {

            public void run() {

                // Integer division by 500 turns uptime into half-second ticks; for example, 1234
                // ms and 1499 ms both give tick 2.
                int tick = (int) (SystemClock.uptimeMillis() / 500);
                if (previousTick != tick) {


                    // Sounds play for frames 1 to 3 only; frames -1 and 0 are silent.
                    switch (numOfBlink) {

                        case 1:
                            SoundManager.getInstance(activity).playSounds(R.raw.star1);
                            break;
                        case 2:
                            SoundManager.getInstance(activity).playSounds(R.raw.star2);
                            break;
                        case 3:
                            SoundManager.getInstance(activity).playSounds(R.raw.star3);
                            break;
                    }

                    // The drawable is looked up by name in this package, using the frame number
                    // capped at numOfStars.
                    starsEarned.setImageResource(activity.getResources().getIdentifier("solved_stars_" + (numOfBlink <= numOfStars ? numOfBlink : numOfStars), "drawable", activity.getPackageName()));
                    numOfBlink++;
                    previousTick = tick;
                }

                // The runnable reposts itself with no delay, polling the clock until the frame
                // passes numOfStars; with 2 stars the frames run -1, 0, 1, 2, then numOfBlink
                // reaches 3 and is reset to 0.
                if (numOfBlink <= numOfStars)
                    customHandler.postDelayed(this, 0);
                else
                    numOfBlink = 0;


            }
        };
        initRunnableForCoins();

    }

    public void initRunnableForCoins() {
        currentDisplayOfCoins = 0;
        counter = 0;
        // Example: 3 stars give 375 and 150 points give moneyPer 4.0; pass 37 shows 148 and pass
        // 38 ends with the exact 150.
        numberOfLoops = numOfStars * 1000 / 8;
        // Scaled by 10 because counter steps by 10, so the per-pass increments add up to about
        // points.
        moneyPer = (10f * points) / numberOfLoops;
        coinsHandler = new Handler();
        coinsRunnable = new Runnable() {

            public void run() {

                counter += 10;
                currentDisplayOfCoins += moneyPer;
                pointsEarned.setText(String.valueOf((int) (currentDisplayOfCoins)));
                // post without delay runs once per looper pass, so the count's speed depends on
                // main-thread load rather than on a fixed interval.
                if (counter <= numberOfLoops)
                    coinsHandler.post(this);
                else {
                    // The last pass writes the exact points, hiding float rounding, and stops the
                    // coin sound; with zero stars numberOfLoops is 0, so this happens on the first
                    // pass.
                    pointsEarned.setText(String.valueOf(points));
                    SoundManager.getInstance(activity).stopSounds(R.raw.adding_coins);
                }

            }
        };
        coinsHandler.post(coinsRunnable);
        // The looping coin sound starts only for a positive score, but stopSounds runs at the end
        // either way.
        if (points > 0)
            SoundManager.getInstance(activity).playSoundsWithLoop(R.raw.adding_coins);

    }

    /**
     * Which button closed the dialog: 0 until a button is pressed, 1 for retry, 2 for next.
     */
    public int flag;

    private void refreshNative(CMSAd mCmsAd) {

        // A null ad hides the whole ad block.
        if (mCmsAd != null) {

            adTitleT.setText(AdapterWithNative.formatTitleText(mCmsAd.getName()));
            adButton.setText(mCmsAd.getCallToAction());
            adContainerR.setBackgroundColor(UIAplication.getColor(activity, nativeType + "BgdColor"));
            adTitleT.setTextColor(UIAplication.getColor(activity, nativeType + "TitleColor"));


            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);

            // Both style switches call equalsIgnoreCase on settings values keyed from nativeType,
            // so those keys must hold a value.
            if (Settings.getInstance(activity).getValue(nativeType+"CtaRadius").equalsIgnoreCase("YES")) {
                float radius = AdapterWithNative.convertDpToPixel(5, activity);
                // Eight values give the x and y radii of the four corners, all 5 dp.
                shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            }


            shape.setColor(UIAplication.getColor(activity, nativeType + "CtaBgdColor"));

            if (Settings.getInstance(activity).getValue(nativeType+"CtaStroke").equalsIgnoreCase("YES")) {
                int stroke = (int) AdapterWithNative.convertDpToPixel(3, activity); //3dp
                shape.setStroke(stroke, UIAplication.getColor(activity, nativeType + "CtaStrokeColor"));
            }

            adButton.setTextColor(UIAplication.getColor(activity, nativeType + "CtaTextColor"));


            adButton.setBackgroundDrawable(shape);


                /* content image  */
            ImageLoader.getInstance().displayImage(mCmsAd.splashHorizontalLink(), adImageI, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The image stays invisible until loading completes; on failure or cancel only
                    // the spinner is hidden, which leaves the image area blank.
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

                /*mustView */

            mustViewR.removeAllViews();
            // mustViewR is emptied just before this, so a repeated onStart replaces the required
            // view instead of stacking another copy.
            View mustView = mCmsAd.mustIncludeView(activity);
            List<View> mViews = new ArrayList<>();
            mViews.add(adTitleT);
            mViews.add(adButton);
            mViews.add(adImageI);


            // Title, button and image are registered as the interactive parts of the ad inside
            // adContainerR.
            mCmsAd.registerViewForInteraction(activity, adContainerR, mViews);

            mustViewLabelR.setVisibility(View.VISIBLE);
            if (mustView != null) {
                mustViewR.addView(mustView);
            }
            // The ad ID is reported as used only after its views are set up, and then the block is
            // shown.
            CMSMain.nativeAdUsed(activity, mCmsAd.getAdID());
            nativeAdCL.setVisibility(View.VISIBLE);


        } else {
            nativeAdCL.setVisibility(View.GONE);
        }




    }

}
