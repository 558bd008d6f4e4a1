/*
 * Feeds a RecyclerView from a list of plain objects in which NativeAdItem markers become CMS
 * native ad rows and EmptyItem markers become rows with rate, share and more-apps buttons. Content
 * rows are left to subclasses through the getItem, createViewHolder and bind hooks. Holders are
 * styled once at creation from Settings values whose keys start with nativeType, using
 * UIAplication.getColor. At bind time an ad row asks the CMS for an ad, fills and registers its
 * views and reports it used; if none is available the row's marker is replaced with EmptyItem a
 * moment later and the row is redrawn as a placeholder.
 */
package com.norbetro.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.norbetro.R;
import com.norbetro.UIAplication;
import com.norbetro.customComponents.AutoResizeTextView;
import com.norbetro.models.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class AdapterWithNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type that represents non-ad item
     */
    private final int ITEM = 0;

    /**
     * View type that represents ad item
     */
    private final int AD = 1;

    /**
     * View type for the placeholder row with rate, share and more-apps buttons; it takes the place
     * of an ad row when no native ad is available.
     */
    private final int EMPTY = 2;

    private Activity mActivity;

    /**
     * Image options shared by both ad image loads: RGB_565 bitmaps, sampled down by integer
     * factors, cached on disk but not in memory.
     */
    private DisplayImageOptions options;

    /**
     * Mixed rows: NativeAdItem and EmptyItem markers are detected by instanceof and any other
     * object is a content row. Ad rows may be replaced in place by EmptyItem.
     */
    ArrayList<Object> mData;

    /**
     * Layout inflated for ad rows; it must contain every view id NativeAdViewHolder looks up.
     */
    private int nativeResId;

    /**
     * Prefix for Settings keys; a prefix X makes the title color key XTitleColor.
     */
    private String nativeType;

    /**
     * adapter constructor
     */
    AdapterWithNative(Activity activity, int nativeResId, String nativeType, ArrayList<Object> myData) {
        this.mActivity = activity;
        this.mData = myData;

        this.nativeResId = nativeResId;
        this.nativeType = nativeType;

        options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true).cacheInMemory(false).build();

    }

    @Override
    public int getItemViewType(int position) {

        // Markers are checked before the getItem hook, so a subclass overriding getItem only
        // decides the type of content rows.
        return mData.get(position) instanceof NativeAdItem ? AD : mData.get(position) instanceof EmptyItem ? EMPTY : getItem(position);
    }

    /**
     * Hook for content rows; the base returns ITEM. Any value other than AD or EMPTY is routed to
     * createViewHolder and bind.
     */
    public int getItem(int position) {

        return ITEM;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder;

        //here we inflate the layout matching the view type
        if (viewType == AD) {
            View v = inflater.inflate(nativeResId, parent, false);
            viewHolder = new NativeAdViewHolder(v);
        } else if (viewType == EMPTY) {
            viewHolder = new EmptyHolder(inflater.inflate(R.layout.empty_item_home, parent, false));
        } else {
            viewHolder = createViewHolder(inflater, parent, viewType);
        }

        return viewHolder;
    }


    /**
     * Subclasses must override this for content rows; the base returns null.
     */
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {


        if (getItemViewType(position) == AD) {
            //when user scroll to native ad item position we insert data into its view

            final CMSAd mCmsAd = CMSMain.getNativeAdForActionID(mActivity, mActivity.getString(R.string.cms_native));

            if (mCmsAd != null) {

                final NativeAdViewHolder vh2 = (NativeAdViewHolder) viewHolder;

                // Views collected here become the clickable ad areas once passed to
                // registerViewForInteraction.
                List<View> mViews = new ArrayList<>();

                vh2.adTitleT.setText(formatTitleText(mCmsAd.getName()));


                vh2.adButton.setText(mCmsAd.getCallToAction());

                // Runs only when the holder has an icon view.
                if (vh2.adIconI != null) {

                    // Each image callback toggles its own progress overlay: shown with the image
                    // hidden on start, hidden on failure or cancel, and the image made visible
                    // again only on success.
                    ImageLoader.getInstance().displayImage(mCmsAd.iconLink(), vh2.adIconI, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                            vh2.progressIconR.setVisibility(View.VISIBLE);
                            vh2.adIconI.setVisibility(View.INVISIBLE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            vh2.progressIconR.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            vh2.progressIconR.setVisibility(View.GONE);
                            vh2.adIconI.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {


                            vh2.progressIconR.setVisibility(View.GONE);
                        }
                    });
                    mViews.add(vh2.adIconI);
                }

                if (vh2.adImageI != null) {


                    ImageLoader.getInstance().displayImage(mCmsAd.splashHorizontalLink(), vh2.adImageI, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                            vh2.progressImageR.setVisibility(View.VISIBLE);

                            vh2.adImageI.setVisibility(View.INVISIBLE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            vh2.progressImageR.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            vh2.progressImageR.setVisibility(View.GONE);

                            vh2.adImageI.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            vh2.progressImageR.setVisibility(View.GONE);

                        }
                    });
                    mViews.add(vh2.adImageI);
                }

                // Cleared first because holders are recycled, so a previous ad's view would
                // otherwise stay next to the new one.
                vh2.mustViewR.removeAllViews();
                final View mustView = mCmsAd.mustIncludeView(mActivity);

                mViews.add(vh2.adTitleT);
                mViews.add(vh2.adButton);

                // Registered after the list is complete so the title and button are clickable
                // along with any image views added above.
                mCmsAd.registerViewForInteraction(mActivity, vh2.adContainerR, mViews);

                vh2.mustViewLabelR.setVisibility(View.VISIBLE);

                if (mustView != null) {
                    vh2.mustViewR.addView(mustView);
                }

                // Reports the ad as used once its views are filled and registered.
                CMSMain.nativeAdUsed(mActivity, mCmsAd.getAdID());

            } else {
                // No ad available: the marker is swapped for an EmptyItem so the row rebinds as
                // the placeholder.
                setEmptyItemAtPosition(position);
            }

        } else if (getItemViewType(position) == EMPTY) {
            EmptyHolder emptyHolder = (EmptyHolder) viewHolder;
            // Listeners are set on every bind, replacing those left from the holder's previous
            // position.
            emptyHolder.rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    rateApp(mActivity);
                }
            });
            emptyHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares a text/plain store link to this package through a chooser titled with
                    // share_title_text.
                    ShareCompat.IntentBuilder.from(mActivity)
                            .setText("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName())
                            .setType("text/plain")
                            .setSubject(mActivity.getString(R.string.app_name))
                            .setChooserTitle(R.string.share_title_text)
                            .startChooser();
                }
            });

            emptyHolder.moreApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreApps(mActivity);
                }
            });
        } else {
            // Content rows go to the subclass bind hook.
            bind(viewHolder, position);
        }
    }


    public void bind(RecyclerView.ViewHolder viewHolder, int position) {
        //here we can bind our content to our other views - constant or dynamic
    }

    /**
     * Holder for a native ad item
     */
    class NativeAdViewHolder extends RecyclerView.ViewHolder {

        ImageView adIconI;
        RelativeLayout progressIconR;

        AutoResizeTextView adTitleT;
        AutoResizeTextView adButton;

        ImageView adImageI;
        RelativeLayout progressImageR;

        RelativeLayout mustViewR;

        RelativeLayout mustViewLabelR;

        ConstraintLayout adContainerR;

        /**
         * Looks up the ad views and styles them once per holder from Settings keys prefixed with
         * nativeType, so colors are not recomputed on each bind. The call-to-action gets a
         * rectangle drawable with 5 dp rounded corners when CtaRadius is YES and a 3 dp stroke
         * when CtaStroke is YES.
         */
        NativeAdViewHolder(View v) {
            super(v);

            adTitleT = (AutoResizeTextView) itemView.findViewById(R.id.txtNativeAdTitle);
            adButton = (AutoResizeTextView) itemView.findViewById(R.id.txtNativeAdButtonTitle);

            adImageI = (ImageView) itemView.findViewById(R.id.imgNativeAd);

            mustViewR = (RelativeLayout) itemView.findViewById(R.id.rlMustViewHolder);

            mustViewLabelR = (RelativeLayout) itemView.findViewById(R.id.rlMustViewAdLabelHolder);

            adContainerR = (ConstraintLayout) itemView.findViewById(R.id.nativeItemRoot);

            progressImageR = (RelativeLayout) itemView.findViewById(R.id.progressImage);


            //---------------------------------------
            adContainerR.setBackgroundColor(UIAplication.getColor(mActivity, nativeType + "BgdColor"));

            adTitleT.setTextColor(UIAplication.getColor(mActivity, nativeType + "TitleColor"));

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);

            if (Settings.getInstance(mActivity).getValue(nativeType + "CtaRadius").equalsIgnoreCase("YES")) {
                float radius = convertDpToPixel(5, mActivity);
                // Eight values because GradientDrawable takes an x and a y radius for each of the
                // four corners.
                shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            }
            shape.setColor(UIAplication.getColor(mActivity, nativeType + "CtaBgdColor"));

            if (Settings.getInstance(mActivity).getValue(nativeType + "CtaStroke").equalsIgnoreCase("YES")) {
                int strokeSize = (int) convertDpToPixel(3, mActivity);
                shape.setStroke(strokeSize, UIAplication.getColor(mActivity, nativeType + "CtaStrokeColor"));
            }

            adButton.setTextColor(UIAplication.getColor(mActivity, nativeType + "CtaTextColor"));

            adButton.setBackgroundDrawable(shape);

            //-------------------------------------------------------------

        }

    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; 5 dp at 480 dpi gives 15 px and 3 dp gives 9
     * px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * This method helps us to format native ad title text so it looks neat and not ugly ^^
     */

    public static String formatTitleText(String titleText) {
        String s = titleText;
        // Titles over 20 characters are cut to 20 plus an ellipsis, so a 25-character name becomes
        // 21 characters; null and empty titles are returned unchanged.
        if (titleText != null && !titleText.equalsIgnoreCase("") && titleText.length() > 20) {
            s = titleText.subSequence(0, 20) + "\u2026";
        }

        return s;
    }


    private void setEmptyItemAtPosition(final int position) {


        // Posted with a 50 ms delay instead of run at once, so the list change and
        // notifyItemChanged happen outside the bind pass that asked for them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The list may have shrunk during the delay; a stale position is ignored.
                if (position < mData.size()) {
                    mData.set(position, new EmptyItem());
                    notifyItemChanged(position);
                }
            }
        }, 50);

    }

    public class EmptyHolder extends RecyclerView.ViewHolder {

        TextView rate;
        TextView share;
        TextView moreApps;

        /**
         * Styles the three buttons once per holder with the same nativeType keys as the ad
         * call-to-action, then gives all three the same rounded or stroked drawable.
         */
        EmptyHolder(View itemView) {
            super(itemView);
            rate = (TextView) itemView.findViewById(R.id.rate);
            share = (TextView) itemView.findViewById(R.id.share);
            moreApps = (TextView) itemView.findViewById(R.id.moreApps);

            rate.setBackgroundColor(UIAplication.getColor(mActivity, nativeType + "BgdColor"));

            rate.setTextColor(UIAplication.getColor(mActivity, nativeType + "CtaTextColor"));

            share.setBackgroundColor(UIAplication.getColor(mActivity, nativeType + "BgdColor"));

            share.setTextColor(UIAplication.getColor(mActivity, nativeType + "CtaTextColor"));

            moreApps.setBackgroundColor(UIAplication.getColor(mActivity, nativeType + "BgdColor"));

            moreApps.setTextColor(UIAplication.getColor(mActivity, nativeType + "CtaTextColor"));

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);

            if (Settings.getInstance(mActivity).getValue(nativeType + "CtaRadius").equalsIgnoreCase("YES")) {
                float radius = convertDpToPixel(5, mActivity);
                shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            }
            shape.setColor(UIAplication.getColor(mActivity, nativeType + "CtaBgdColor"));

            if (Settings.getInstance(mActivity).getValue(nativeType + "CtaStroke").equalsIgnoreCase("YES")) {
                int strokeSize = (int) convertDpToPixel(3, mActivity);
                shape.setStroke(strokeSize, UIAplication.getColor(mActivity, nativeType + "CtaStrokeColor"));
            }

            rate.setBackgroundDrawable(shape);
            share.setBackgroundDrawable(shape);
            moreApps.setBackgroundDrawable(shape);
        }

    }

    /**
     * Tries the store app's market URI first; if no activity handles it, falls back to the web
     * URL, and shows the rating_error toast if that also fails.
     */
    private void rateApp(Activity activity) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            try {
                activity.startActivity(rateIntent);
            } catch (Exception exception) {
                Toast.makeText(activity, activity.getString(R.string.rating_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same fallback as rateApp for a publisher search using moreAppsChannel; the intent is reused
     * with its data replaced, and gp_error is shown if neither opens.
     */
    private void moreApps(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("market://search?q=pub:" + activity.getResources().getString(R.string.moreAppsChannel)));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + activity.getResources().getString(R.string.moreAppsChannel)));
                activity.startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(activity, activity.getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stateless marker placed in mData where an ad row should appear.
     */
    public static class NativeAdItem {

    }

    /**
     * Stateless marker for the placeholder row, put in by setEmptyItemAtPosition or by whoever
     * builds mData.
     */
    public static class EmptyItem {

    }
}
