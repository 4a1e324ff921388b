/*
 * Draws one dot per page for a PagedLinearLayoutManager. After being attached it gets setPages
 * calls from the manager, which rebuild the dots only when the page count changes and then fade
 * every dot but the current one.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.obnomex.epaper.R;

/**
 * One dot a page of a PagedLinearLayoutManager's row; the current page's dot is opaque, the
 * others faint.
 */
public class PageControlLayout extends LinearLayout {

    public PageControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void attachToLayoutManager(PagedLinearLayoutManager layoutManager) {
        // Only stores this view in the manager, which then posts page updates to it after layouts
        // and idle scrolls.
        layoutManager.setPageControl(this);
    }

    void setPages(int count, int current) {
        if (getChildCount() != count) {
            removeAllViews();
            // 8 dp in pixels: at density 2 each dot is 16 px with 8 px margins on every side.
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < count; i++) {
                View dot = new View(getContext());
                dot.setBackgroundResource(R.drawable.page_dot);
                LayoutParams lp = new LayoutParams(size, size);
                lp.setMargins(size / 2, size / 2, size / 2, size / 2);
                addView(dot, lp);
            }
        }
        for (int i = 0; i < count; i++) {
            // A current index outside 0..count-1 leaves every dot faint.
            getChildAt(i).setAlpha(i == current ? 1f : 0.3f);
        }
    }
}
