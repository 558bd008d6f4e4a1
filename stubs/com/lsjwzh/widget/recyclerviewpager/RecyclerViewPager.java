/*
 * Replacement for the RecyclerViewPager library, which is not served here: a RecyclerView that
 * settles on whole pages (the support library's PagerSnapHelper snaps) and tells its listeners
 * when the page changes.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final ArrayList<OnPageChangedListener> listeners = new ArrayList<>();
    private int position = NO_POSITION;

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    public int getCurrentPosition() {
        View page = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        return page == null ? NO_POSITION : getChildAdapterPosition(page);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        int current = getCurrentPosition();
        if (state == SCROLL_STATE_IDLE && current != position) {
            for (OnPageChangedListener listener : listeners) {
                listener.OnPageChanged(position, current);
            }
            position = current;
        }
    }
}
