/*
 * Lays a full-screen loading overlay, a cropped splash image with a horizontal progress bar, over
 * the first child of an activity's content view. It removes the overlay either when a 7-second
 * countdown ends or when the CMS reports whether a start interstitial is available. showLoading
 * builds the views and starts the timer, whose ticks fill the bar. hideLoading then animates the
 * bar to its end, optionally shows the interstitial and fades the overlay, and clearAll detaches
 * it. The singleton's isShowing and isHiding flags stop a second show or hide from running until
 * clearAll resets both.
 */
package com.norbetro.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.norbetro.R;

public class LoadingManager {

    /**
     * Display size in pixels, written by getScreenSizeInInches at each show. It is used to scale
     * the splash bitmap and to place the progress bar measured from the screen bottom.
     */
    public static float WIDTH;
    public static float HEIGHT;
    private static LoadingManager mLoadingManagerInstance;
    /**
     * Tag set on the overlay container so clearAll can check that the container is still inside
     * the root view before removing it.
     */
    private final String TAG = "loading_manager_tag";
    private RelativeLayout loadingContainerR;
    private ViewGroup activityRootView;
    private ImageView loadingBackGroundPreview;
    private ProgressBar progressBar;
    private Bitmap bmp;
    private int pStatus = 0;
    private double inches;
    private float scale;
    /**
     * Countdown length in ms, which is also the progress bar's max, so progress counts elapsed
     * milliseconds. It advances by loadingTick (20 ms) per tick, about 350 ticks in all.
     */
    private int loadingDuration = 7000;
    private int loadingTick = 20;
    private Activity activity;
    /**
     * isShowing is set when an overlay is built and isHiding when a hide starts. clearAll clears
     * both, and until then showLoading and hideLoading ignore repeat calls.
     */
    private boolean isHiding = false;
    private boolean isShowing = false;
    private boolean isShowLoadingAfterCMSRestartEnabled = false;
    private String cmsStartInterstitialActionID;
    private CountDownTimer loadingTimer;

    private LoadingManager() {
        isHiding = false;
        isShowing = false;
        isShowLoadingAfterCMSRestartEnabled = false;
    }

    public static LoadingManager getInstance() {
        if (mLoadingManagerInstance == null)
            mLoadingManagerInstance = new LoadingManager();
        return mLoadingManagerInstance;
    }

    /**
     * Shows the overlay after a CMS restart only when the caller enables it; the flag is stored
     * either way.
     */
    public void cmsStarted(final Activity activity, String cmsStartInterstitialActionID, boolean isShowLoadingAfterCMSRestartEnabled) {
        this.isShowLoadingAfterCMSRestartEnabled = isShowLoadingAfterCMSRestartEnabled;
        if (this.isShowLoadingAfterCMSRestartEnabled)
            showLoading(activity, cmsStartInterstitialActionID);
    }

    public void onCreate(final Activity activity, String cmsStartInterstitialActionID) {
        showLoading(activity, cmsStartInterstitialActionID);
    }

    /**
     * Stores the activity and action id even when nothing is built, so a later hide uses the
     * newest ones. Without network the overlay is skipped and CMSMain.loadingHidden is reported at
     * once. With network but an overlay already showing, nothing else happens.
     */
    private void showLoading(final Activity activity, String cmsStartInterstitialActionID) {
        this.activity = activity;
        this.cmsStartInterstitialActionID = cmsStartInterstitialActionID;
        if (CMSHelperFunctions.isNetworkAvailable(activity) && !isShowing) {
            isShowing = true;
            // Must run before dipToPixels below, since it sets the scale multiplier and the WIDTH
            // and HEIGHT used here.
            getScreenSizeInInches(activity);
            loadingContainerR = new RelativeLayout(activity);
            loadingContainerR.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // setOnClickListener makes a view clickable even with a null listener, so the overlay
            // consumes touches instead of passing them to the views beneath.
            loadingContainerR.setOnClickListener(null);
            loadingContainerR.setOnTouchListener(null);
            loadingContainerR.setTag(TAG);

            loadingBackGroundPreview = new ImageView(activity);
            loadingBackGroundPreview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingBackGroundPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadingBackGroundPreview.setOnClickListener(null);
            loadingBackGroundPreview.setOnTouchListener(null);

            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // 30 dp bottom gap, multiplied by scale. It is final because the posted Runnable below
            // reuses it.
            final int marginBottomInPixels = dipToPixels(activity, 30);
            progressBarParams.setMargins(0, 0, 0, marginBottomInPixels);

            progressBar.setLayoutParams(progressBarParams);
            int paddingLeftRightInPixels = dipToPixels(activity, 20);
            progressBar.setPadding(paddingLeftRightInPixels, 0, paddingLeftRightInPixels, 0);
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.loading_style_horizontal));
            progressBar.setOnClickListener(null);
            progressBar.setOnTouchListener(null);

            loadingContainerR.addView(loadingBackGroundPreview);
            loadingContainerR.addView(progressBar);

            // Added as the last child of the content view's first child, so it draws above that
            // layout's other children. That child must be a ViewGroup for the cast to hold.
            activityRootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            activityRootView.addView(loadingContainerR);

            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after layout, when getHeight is real. y is measured from
                    // the full display height: a 40 px bar with a 90 px gap on a 1920 px screen
                    // gives 1920 - 40 - 90 = 1790.
                    progressBar.setY(HEIGHT - progressBar.getHeight() - marginBottomInPixels);
                }
            });

            CMSMain.loadingStarted();

            if (loadingBackGroundPreview != null) {
                // Prefers a drawable named loading_splash, then android_v. getIdentifier returns 0
                // when a name does not exist, so the code falls to the next option and finally to
                // a black background.
                if (activity != null && activity.getResources().getIdentifier("loading_splash", "drawable", activity.getPackageName()) != 0) {
                    loadResourceToImageView("loading_splash");
                } else if (activity != null && activity.getResources().getIdentifier("android_v", "drawable", activity.getPackageName()) != 0) {
                    loadResourceToImageView("android_v");
                } else {
                    loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#000000"));
                }
            }

            startAnimationOfProgress();
        } else if (!CMSHelperFunctions.isNetworkAvailable(activity)) {
            CMSMain.loadingHidden();
        }
    }

    private void loadResourceToImageView(String name) {
        // decodeResource yields null when the resource cannot be decoded, which falls through to
        // the black background.
        bmp = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
        if (bmp != null) {
            float scaleX = WIDTH / bmp.getWidth();
            float scaleY = HEIGHT / bmp.getHeight();
            // Takes the larger ratio so the bitmap covers the whole screen. A 540x1200 image on
            // 1080x1920 gives scaleX 2 and scaleY 1.6, so it becomes 1080x2400 and CENTER_CROP
            // trims the extra height.
            float finalScale = Math.max(scaleX, scaleY);
            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * finalScale), (int) (bmp.getHeight() * finalScale), true);
            loadingBackGroundPreview.setImageBitmap(bmp);
        } else {
            loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    private void startAnimationOfProgress() {
        if (progressBar != null && loadingContainerR != null) {
            // The bar's max becomes loadingDuration, replacing the 100 set when the bar was built.
            progressBar.setMax(loadingDuration);
            pStatus = 0;

            loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Counts ticks rather than using millisUntilFinished; the <= check keeps the
                    // bar within its max.
                    pStatus += loadingTick;
                    if (pStatus <= loadingDuration) {
                        if (progressBar != null) {
                            progressBar.setProgress(pStatus);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Ends the overlay without an interstitial if no other hide has begun.
                    // hideLoading cancels this timer, so this fires only when the full 7 s passes
                    // first.
                    if (!isHiding) {
                        hideLoading(false);
                    }
                }
            };
            loadingTimer.start();
        }
    }

    /**
     * Hides the overlay and, once the bar is full, shows the start interstitial for the stored
     * action id.
     */
    public void startInterstitialAvaiableForActionID() {
        hideLoading(true);
    }

    /**
     * Hides the overlay without showing an interstitial, the same path the timer's end takes.
     */
    public void startInterstitialUnavaiableForActionID() {
        hideLoading(false);
    }

    /**
     * Only a call while the overlay shows and no hide is running has any effect. The timer is
     * cancelled so its onFinish cannot start another hide. The bar then runs from its current
     * value to max in 300 ms before the overlay goes.
     */
    private void hideLoading(final boolean isInterstitialLoaded) {
        if (isShowing && !isHiding) {
            isHiding = true;
            if (loadingTimer != null) loadingTimer.cancel();
            if (progressBar != null) {
                final int progress = progressBar.getProgress();
                final ValueAnimator animator = ValueAnimator.ofInt(progress, progressBar.getMax());
                animator.setDuration(300);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Listeners are removed first so this end handler runs only once for this
                        // animator.
                        animator.removeAllListeners();
                        if (isInterstitialLoaded) {
                            // The interstitial is requested right away and the overlay starts
                            // fading 500 ms later. loadingHidden below is reported in both
                            // branches as soon as the bar reaches max, before the fade ends.
                            CMSMain.showStartInterstitialForActionID(activity, cmsStartInterstitialActionID);
                            new CountDownTimer(500, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    animateLoadingContainer();
                                }
                            }.start();
                        } else {
                            animateLoadingContainer();
                        }
                        CMSMain.loadingHidden();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int currentValue = (Integer) animation.getAnimatedValue();
                        // Each animation frame writes the interpolated value into the bar, for
                        // example from 4200 up to 7000 across 300 ms.
                        progressBar.setProgress(currentValue);
                    }
                });
                animator.start();
            } else {
                // With no progress bar there is nothing to animate, so the fade starts straight
                // away.
                animateLoadingContainer();
            }
        }
    }

    private void animateLoadingContainer() {
        if (loadingContainerR != null) {
            // Fades to transparent over 300 ms. Both end and cancel reach clearAll, so the flags
            // are reset even when the fade is interrupted.
            loadingContainerR.animate().alpha(0f).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener stays on the view's ViewPropertyAnimator, so it is cleared to
                    // keep later animate() calls on this view from running clearAll again.
                    loadingContainerR.animate().setListener(null);
                    clearAll();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    clearAll();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    /**
     * Hides the container, frees the splash bitmap and detaches the container. It resets isHiding
     * and isShowing last, after which showLoading can build a new overlay.
     */
    private void clearAll() {
        loadingContainerR.setOnClickListener(null);
        loadingContainerR.setOnTouchListener(null);
        loadingContainerR.setVisibility(View.GONE);
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        // Looks the root up again if it was lost. The view is removed only when a view carrying
        // TAG is still found in it.
        if (activityRootView == null)
            activityRootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (activity != null && activityRootView != null && activityRootView.findViewWithTag(TAG) != null) {
            activityRootView.removeView(loadingContainerR);
        }
        isHiding = false;
        isShowing = false;
    }

    /**
     * Despite the void return it stores its results in fields: WIDTH and HEIGHT from the default
     * display, and scale from the screen diagonal.
     */
    public void getScreenSizeInInches(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        Display display = wm.getDefaultDisplay();

        WIDTH = display.getWidth(); // deprecated
        HEIGHT = display.getHeight(); // deprecated


        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Diagonal inches are diagonal pixels over dpi: 1080x1920 at 480 dpi gives sqrt(4852800) ≈
        // 2203, and 2203 / 480 ≈ 4.6.
        inches = Math.sqrt((metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels)) / metrics.densityDpi;
        scale = metrics.density;

        // Over 9 inches scale is density times 2, over 6 it is density times 1.5, otherwise it is
        // 1. For example, 1600x2560 at 320 dpi is about 9.4 inches, so density 2 becomes 4.
        if (inches > 9) {
            scale *= 2;
        } else if (inches > 6) {
            scale *= 1.5;
        } else {
            scale = 1f;
        }
    }

    private int dipToPixels(Context context, float dipValue) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels and then multiplies by scale. On a phone with scale 1 and density
        // 3, 30 dp gives 90 px; in the 9.4-inch example above, 30 dp becomes 60 px times 4, which
        // is 240 px.
        return Math.round(scale * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, displayMetrics));
    }
}
