/*
 * Fits the text into the view's content box after every layout: starting from the size the view
 * was created with, it lays the text out wrapped at the content width and drops the size one pixel
 * at a time until the height fits or the size reaches 8.
 */
package com.norbetro.customComponents;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its box.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Upper bound in pixels, read once in the constructor; every pass starts from here, so the
     * text can grow back when the box gets bigger.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > 8 && new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getHeight() > height) {
            size -= 1;
            paint.setTextSize(size);
        }
        // setTextSize requests another layout; that pass computes the same size and stops here.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
