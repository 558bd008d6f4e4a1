/*
 * Sets up a horizontal RecyclerViewPager whose pages are narrower than the screen, so neighbouring
 * pages show at the sides. On each scroll and layout change it sets side pages' scaleX to
 * smallScale and scaleY to 1. The constructor calls setScale first because the side padding is a
 * fraction of SCREEN_WIDTH. SCREEN_WIDTH, SCREEN_HEIGHT and scale are static, so each new
 * controller overwrites the values every other user reads.
 */
package com.norbetro.helpers;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

public class RecycleViewController {
    RecyclerViewPager recyclerView;
    /**
     * Screen size in pixels from Display.getSize, written by setScale.
     */
    public static int SCREEN_WIDTH, SCREEN_HEIGHT;
    public static float scale;

    public void setScale(Context mContext){
        // density measures scale
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // compute scale
        double inches = Math.sqrt((metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels)) / metrics.densityDpi;
        // Starts at density and is multiplied by 2 above 9 diagonal inches or by 1.5 above 6.
        // Smaller screens keep plain density, for example 3 on a 4.6-inch 480 dpi phone.
        scale = metrics.density;
        if(inches > 9){
            scale *= 2;
        } else if(inches > 6) {
            scale *= 1.5;
        }

        //get screen measures in px
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        SCREEN_WIDTH = size.x;
        SCREEN_HEIGHT = size.y;
    }

    public RecycleViewController(RecyclerViewPager rv, final Context mContext) {
        setScale(mContext);
        // Each side gets 0.140625 of the screen width: 151.875 on a 1080 px screen, cast to 151
        // px.
        final float sidePadding = 0.140625f;
        final float smallScale = 0.98f;
        recyclerView = rv;
        LinearLayoutManager layout = new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layout);
        recyclerView.setPadding((int)(SCREEN_WIDTH * sidePadding),0,(int)(SCREEN_WIDTH * sidePadding),0);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(true);
        // Opens on the item at position 1 rather than the first item.
        recyclerView.scrollToPosition(1);

        recyclerView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {

            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A list with no child has nothing to scale. Every visible child ends with scaleX
                // smallScale and scaleY 1, whichever branch it takes.
                int childCount = recyclerView.getChildCount();
                if (childCount == 0) {
                    return;
                }
                // The first child's width stands for all children. padding is the left edge a
                // child of that width has when centred, for example (1080 - 778) / 2 = 151.
                int width = recyclerView.getChildAt(0).getWidth();
                int padding = (recyclerView.getWidth() - width) / 2;
                float f;
                for (int j = 0; j < childCount; j++) {
                    View v = recyclerView.getChildAt(j);
                    // Children whose left edge is at or left of the centred slot take this branch;
                    // the rest take the else branch.
                    if (v.getLeft() <= padding) {
                        if (v.getLeft() >= padding - v.getWidth()) {
                            f = (padding - v.getLeft()) * 1.0f / v.getWidth();
                        }
                        v.setScaleY(1);
                        v.setScaleX(smallScale);
                    } else {
                        if (v.getLeft() <= recyclerView.getWidth() - padding) {
                            f = (recyclerView.getWidth() - padding - v.getLeft()) * 1.0f / v.getWidth();
                        }
                        v.setScaleY(1);
                        v.setScaleX(smallScale);
                    }
                }
            }
        });

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View myView;
                // With fewer than three children laid out, the non-current page is the second
                // child when the pager is at position 0 and the first child otherwise.
                if(recyclerView.getChildCount()<3){
                    if(recyclerView.getChildAt(1)!= null){
                        if(recyclerView.getCurrentPosition()==0){
                            myView = recyclerView.getChildAt(1);myView.setScaleY(1);myView.setScaleX(smallScale);

                        }else{
                            myView = recyclerView.getChildAt(0);myView.setScaleY(1);myView.setScaleX(smallScale);
                        }
                    }

                }
                else{
                    // With three or more children, the first and third are treated as side pages,
                    // and the middle child is left as it is.
                    if(recyclerView.getChildAt(0)!= null){
                        myView = recyclerView.getChildAt(0);myView.setScaleY(1);myView.setScaleX(smallScale);

                    }
                    if(recyclerView.getChildAt(2)!= null){
                        myView = recyclerView.getChildAt(2);myView.setScaleY(1);myView.setScaleX(smallScale);

                    }
                }
            }
        });
    }
}
