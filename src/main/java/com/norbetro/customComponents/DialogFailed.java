/*
 * Shows the failed-level dialog: four tappable views each store a result code in the public flag
 * and dismiss, and two of them first pay for extra moves from the coins_earned balance held by
 * PreferencesManager. onCreate binds the views, font, text colours and image options once. onStart
 * runs on every show and, when the nativesLevelFailed setting is "YES", fills the ad block through
 * refreshNative using those bound views. flag is never reset here, so a back press leaves its
 * previous value, which is 0 at first.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.norbetro.R;
import com.norbetro.UIAplication;
import com.norbetro.adapters.AdapterWithNative;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class DialogFailed extends Dialog {
    Activity mContext;
    /**
     * Result code set by the click listener: 1 for retry, 2 for home, 3 after paying for one_move,
     * 4 after paying for two_move.
     */
    public int flag;
    /**
     * Settings key that switches the ad block on; its value must equal "YES" exactly, since the
     * match is case-sensitive.
     */
    final static String nativeType = "nativesLevelFailed";

    TextView oneMoveTextView;
    TextView twoMoveTextView;

    RelativeLayout one_move;
    RelativeLayout two_move;


    ImageView retryButton;
    ImageView homeButton;


    public DialogFailed(Activity context) {
        super(context, R.style.Dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_failed);

        oneMoveTextView = (TextView) findViewById(R.id.oneMoveTextView);
        twoMoveTextView = (TextView) findViewById(R.id.twoMoveTextView);

        // createFromAsset throws if the asset file is missing, so this name must match the bundled
        // font file exactly.
        Typeface myTypeface = Typeface.createFromAsset(mContext.getAssets(), "HelveticaRoundedLT-Bold.otf");
        oneMoveTextView.setTypeface(myTypeface);
        twoMoveTextView.setTypeface(myTypeface);

        one_move = (RelativeLayout)findViewById(R.id.one_move);
        one_move.setOnClickListener(click);
        // System click sounds are off on all four views; SoundManager plays the click itself, and
        // only when a purchase succeeds.
        one_move.setSoundEffectsEnabled(false);


        two_move = (RelativeLayout)findViewById(R.id.two_move);
        two_move.setOnClickListener(click);
        two_move.setSoundEffectsEnabled(false);


        retryButton=(ImageView) findViewById(R.id.retryButton);
        retryButton.setOnClickListener(click);
        retryButton.setSoundEffectsEnabled(false);

        homeButton=(ImageView) findViewById(R.id.homeButton);
        homeButton.setOnClickListener(click);
        homeButton.setSoundEffectsEnabled(false);

        nativeAdCL = (RelativeLayout) findViewById(R.id.nativeAdCL);
        adContainerR = (RelativeLayout) findViewById(R.id.nativeItemRoot);
        mustViewR = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
        mustViewLabelR = (RelativeLayout) findViewById(R.id.rlMustViewAdLabelHolder);
        adImageI = (ImageView) findViewById(R.id.imgNativeAd);
        adTitleT = (AutoResizeTextView) findViewById(R.id.txtNativeAdTitle);
        adButton = (AutoResizeTextView) findViewById(R.id.txtNativeAdButtonTitle);
        progressImageR = (RelativeLayout) findViewById(R.id.progressImage);

        // RGB_565 drops the alpha channel to halve bitmap memory, IN_SAMPLE_INT downsamples by a
        // whole-number factor, and images are cached on disk but not in memory.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .build();
        initSettings();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart follows onCreate on every show, so the bound views already exist here; the null
        // check keeps equals from throwing when the key is absent.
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

    /**
     * Each colour setting must be hex digits without the leading '#', e.g. FF8800 becomes #FF8800;
     * a missing value yields "#null", and Color.parseColor then throws IllegalArgumentException.
     */
    public void initSettings() {
        TextView oneMove = (TextView) findViewById(R.id.oneMoveTextView);
        oneMove.setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("priceForOneMoveColor")));

        TextView twoMove = (TextView) findViewById(R.id.twoMoveTextView);
        twoMove.setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("priceForFiveMovesColor")));

    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.one_move:
                    // Worked example: with 50 coins stored and R.string.extra_move at 10, the
                    // balance becomes 40, flag becomes 3 and the dialog closes; with 5 coins a
                    // toast appears, and the early return keeps the dialog open with flag
                    // unchanged.
                    int coins =  PreferencesManager
                            .getInstance(mContext)
                            .getIntValue("coins_earned", 0);
                    // The price comes from a string resource, so it must parse as a decimal int or
                    // Integer.valueOf throws NumberFormatException.
                    int oneMoveCoins = Integer.valueOf(mContext.getString(R.string.extra_move));
                    if(coins >= oneMoveCoins){
                        PreferencesManager
                                .getInstance(mContext)
                                .setIntValue("coins_earned", coins -oneMoveCoins);
                        flag = 3;
                        SoundManager.getInstance(mContext).playSounds(R.raw.click);
                    }else{
                        Toast.makeText(mContext, mContext.getString(R.string.no_enough_coins_message), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case R.id.two_move:
                    int coinsTwo = PreferencesManager
                            .getInstance(mContext)
                            .getIntValue("coins_earned", 0);
                    // Same purchase flow as one_move, priced by R.string.extra_5_move and ending
                    // with flag 4.
                    int twoMoveCoins = Integer.valueOf(mContext.getString(R.string.extra_5_move));
                    if(coinsTwo >= twoMoveCoins){
                        PreferencesManager
                                .getInstance(mContext)
                                .setIntValue("coins_earned", coinsTwo -twoMoveCoins);
                        flag = 4;
                        SoundManager.getInstance(mContext).playSounds(R.raw.click);
                    }else{
                        Toast.makeText(mContext, mContext.getString(R.string.no_enough_coins_message), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case R.id.retryButton:
                    flag=1;
                    break;
                case R.id.homeButton:
                    flag=2;
                    break;
            }
            // Reached by retry, home, successful purchases and any unmatched id (with flag
            // untouched); only a failed purchase skips it through return.
            dismiss();
        }
    };

    /**
     * Fills and shows the ad block from one ad, or hides it when the ad is null. The
     * call-to-action background is a new rectangle on each call, with 5 dp corners and a 3 dp
     * stroke added only when their settings read "YES" in any letter case; both settings must
     * exist, since equalsIgnoreCase is called on the returned value.
     */
    private void refreshNative(CMSAd mCmsAd) {
        if (mCmsAd != null) {
            adTitleT.setText(AdapterWithNative.formatTitleText(mCmsAd.getName()));
            adButton.setText(mCmsAd.getCallToAction());

            adContainerR.setBackgroundColor(UIAplication.getColor(mContext,"nativesLevelFailedBgdColor"));
            adTitleT.setTextColor(UIAplication.getColor(mContext,"nativesLevelFailedTitleColor"));
            GradientDrawable gradient = new GradientDrawable();
            gradient.setShape(GradientDrawable.RECTANGLE);

            if(Settings.getInstance(mContext).getValue("nativesLevelFailedCtaRadius").equalsIgnoreCase("YES")){
                float radius = AdapterWithNative.convertDpToPixel(5 , mContext);
                gradient.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
            }

            gradient.setColor(UIAplication.getColor(mContext,"nativesLevelFailedCtaBgdColor"));

            if(Settings.getInstance(mContext).getValue("nativesLevelFailedCtaStroke").equalsIgnoreCase("YES")){
                // The pixel width is truncated to an int, e.g. 3 dp at density 2.75 gives 8.25 and
                // so 8.
                int stroke = (int) AdapterWithNative.convertDpToPixel(3, mContext);
                gradient.setStroke(stroke, UIAplication.getColor(mContext,"nativesLevelFailedCtaStrokeColor"));
            }

            adButton.setTextColor(UIAplication.getColor(mContext,"nativesLevelFailedCtaTextColor"));
            adButton.setBackgroundDrawable(gradient);
            // Loading is asynchronous: the spinner shows and the image is hidden with INVISIBLE,
            // keeping its layout space, until completion reveals it; failure or cancel only
            // removes the spinner, leaving the image area blank.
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
            // Cleared first because onStart can call this on every show; without it the required
            // view would be added again each time.
            mustViewR.removeAllViews();
            View mustView = mCmsAd.mustIncludeView(mContext);
            List<View> list = new ArrayList<View>();
            list.add(adTitleT);
            list.add(adButton);
            list.add(adImageI);
            mCmsAd.registerViewForInteraction(mContext, adContainerR, list);
            // The label holder is shown only when the ad supplies a required view.
            if (mustView != null) {
                mustViewLabelR.setVisibility(View.VISIBLE);
                mustViewR.addView(mustView);
            } else {
                mustViewLabelR.setVisibility(View.GONE);
            }
            CMSMain.nativeAdUsed(mContext, mCmsAd.getAdID());
            nativeAdCL.setVisibility(View.VISIBLE);
        } else {
            nativeAdCL.setVisibility(View.GONE);
        }
    }
}
