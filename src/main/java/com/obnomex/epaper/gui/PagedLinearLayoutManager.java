package com.obnomex.epaper.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal row whose pages are as many whole items as fit in its width; tells its
 * PageControlLayout the page count and the current page after each layout and scroll.
 */
public class PagedLinearLayoutManager extends LinearLayoutManager {

    private PageControlLayout mPageControl;

    /** Used by app:layoutManager in a layout. */
    public PagedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(HORIZONTAL);
    }

    void setPageControl(PageControlLayout pageControl) {
        mPageControl = pageControl;
    }

    public int getItemsPerPage() {
        View child = getChildAt(0);
        int itemWidth = child == null ? 0 : getDecoratedMeasuredWidth(child);
        return itemWidth <= 0 ? 1 : Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / itemWidth);
    }

    public int getPageCount() {
        return (getItemCount() + getItemsPerPage() - 1) / getItemsPerPage();
    }

    /** The page of the last item fully shown. */
    public int getCurrentPage() {
        return Math.max(0, findLastCompletelyVisibleItemPosition()) / getItemsPerPage();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        updatePageControl();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            updatePageControl();
        }
    }

    private void updatePageControl() {
        if (mPageControl != null) {
            // posted: not changed during this layout pass
            mPageControl.post(new Runnable() {
                @Override
                public void run() {
                    mPageControl.setPages(getPageCount(), getCurrentPage());
                }
            });
        }
    }
}
