package com.obnomex.epaper.gui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps a row of a PagedLinearLayoutManager page by page: a page's first item to the row's start.
 */
public class PageSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager lm, @NonNull View targetView) {
        return new int[] {lm.getDecoratedLeft(targetView) - lm.getPaddingLeft(), 0};
    }

    /** The first item of the page that most of the row shows. */
    @Override
    public View findSnapView(RecyclerView.LayoutManager lm) {
        PagedLinearLayoutManager plm = (PagedLinearLayoutManager) lm;
        int first = plm.findFirstVisibleItemPosition();
        View firstView = plm.findViewByPosition(first);
        if (firstView == null) {
            return null;
        }
        int perPage = plm.getItemsPerPage();
        int itemWidth = plm.getDecoratedMeasuredWidth(firstView);
        int scrolledIntoPage = (first % perPage) * itemWidth + plm.getPaddingLeft() - plm.getDecoratedLeft(firstView);
        int page = first / perPage + (scrolledIntoPage * 2 > perPage * itemWidth ? 1 : 0);
        return plm.findViewByPosition(Math.min(page * perPage, plm.getItemCount() - 1));
    }

    /** A fling moves to the next or the previous page. */
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager lm, int velocityX, int velocityY) {
        PagedLinearLayoutManager plm = (PagedLinearLayoutManager) lm;
        int first = plm.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        int perPage = plm.getItemsPerPage();
        int page = first / perPage + (velocityX > 0 ? 1 : 0);
        return Math.min(page * perPage, plm.getItemCount() - 1);
    }
}
