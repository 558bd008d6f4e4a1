/*
 * Shows one of two drawables and turns between them with a half-turn about the vertical axis. A
 * tap goes through onClick, which asks the listener, reports the click and calls setFlipped with
 * the opposite side. setFlipped updates isFlipped at once, then either swaps the drawable directly
 * or posts a ValueAnimator whose update callback rotates the view and swaps the drawable at the
 * midpoint. The drawable and flippedDrawable fields hold the two sides, and currentDrawable picks
 * between them from isFlipped, so every place that shows an image reads the same flag.
 */
package com.norbetro.customComponents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * A card: shows its drawable (the back) or, once flipped, its flipped drawable (the face). A tap
 * flips it while flipping is enabled, it is not disabled for good, and the listener agrees.
 */
public class FlipImageView extends ImageView implements View.OnClickListener {

    /**
     * Callbacks from the card; enableClickEvent is asked on each tap, and a false answer drops the
     * tap before onClick or any flip.
     */
    public interface OnFlipListener {
        boolean enableClickEvent(FlipImageView view);

        void onClick(FlipImageView view);

        void onFlipStart(FlipImageView view);

        void onFlipEnd(FlipImageView view);
    }

    private OnFlipListener listener;
    private Activity activity;
    private Drawable drawable;
    private Drawable flippedDrawable;
    private boolean isFlipped;
    private boolean isFlippingEnabled = true;
    /**
     * Checked together with isFlippingEnabled in onClick; either one blocks taps, while setFlipped
     * called directly still turns the card.
     */
    private boolean foreverDisableFlipping;
    /**
     * Animation length in milliseconds, passed to ValueAnimator.setDuration.
     */
    private int duration = 200;
    private Interpolator interpolator;

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps never flip the card.
        if (isFlippingEnabled && !foreverDisableFlipping && listener != null && listener.enableClickEvent(this)) {
            listener.onClick(this);
            setFlipped(!isFlipped, true);
        }
    }

    /**
     * The new side is known at once; the flip itself starts on the next frame, and the drawable
     * changes half way, when the card stands edge on.
     */
    public void setFlipped(boolean flipped, boolean animated) {
        // Asking for the side already held does nothing and fires no listener callbacks.
        if (flipped == isFlipped) {
            return;
        }
        isFlipped = flipped;
        if (!animated) {
            setImageDrawable(currentDrawable());
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Per-animation flag, so the drawable is set once, on the first frame at or past the
            // midpoint.
            boolean swapped;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (value >= 0.5f && !swapped) {
                    swapped = true;
                    setImageDrawable(currentDrawable());
                }
                // Worked through: 0.25 gives 45 degrees, 0.5 gives -90 (edge on, just after the
                // swap), 0.75 gives -45 and 1 gives 0, so the second half turns back from the far
                // side to flat.
                setRotationY(value < 0.5f ? value * 180 : (value - 1) * 180);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onFlipStart(FlipImageView.this);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets the rotation and re-reads isFlipped, so the shown drawable matches the
                // flag even if it changed while this animation ran.
                setRotationY(0);
                setImageDrawable(currentDrawable());
                if (listener != null) {
                    listener.onFlipEnd(FlipImageView.this);
                }
            }
        });
        // Starts on a later pass of the view's message queue; isFlipped already holds the new side
        // before onFlipStart is called.
        post(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }

    private Drawable currentDrawable() {
        return isFlipped ? flippedDrawable : drawable;
    }

    /**
     * A new back shows at once on a card that lies face down.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (!isFlipped && resId != 0) {
            drawable = getDrawable();
        }
    }

    public boolean isFlipped() {
        return isFlipped;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (!isFlipped) {
            setImageDrawable(drawable);
        }
    }

    public void setFlippedDrawable(Drawable flippedDrawable) {
        this.flippedDrawable = flippedDrawable;
        if (isFlipped) {
            setImageDrawable(flippedDrawable);
        }
    }

    public void setOnFlipListener(OnFlipListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setIsFlippingEnabled(boolean isFlippingEnabled) {
        this.isFlippingEnabled = isFlippingEnabled;
    }

    public boolean isForeverDisableFlipping() {
        return foreverDisableFlipping;
    }

    public void setForeverDisableFlipping(boolean foreverDisableFlipping) {
        this.foreverDisableFlipping = foreverDisableFlipping;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
