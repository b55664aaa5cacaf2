/*
 * Adjusts a grid's column count so each column's width comes close to a reference width divided by
 * the requested count. The requested count is kept in a field, and the adapted count is applied
 * through the superclass on attach, or once the first layout gives the view a width.
 */
package com.seldefen.family;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the layout manager does not keep a detached view alive; it is cleared on detach and
     * set again on attach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Without a view, or when Util does not adapt columns, the requested count is returned
     * unchanged.
     */
    protected final int computeSpanCount(int _spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return _spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recompute once the width is known
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            SpanCountListener onGlobalLayoutListener = new SpanCountListener(recyclerView);
            vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
            return _spanCount;
        }
        Context context = recyclerView.getContext();
        if (Util.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            // With a reference width of 720, a request for 2 columns and a view 1080 wide, the
            // target is 360; 2 columns give 540 (off by 180), 3 give 360 (off by 0), 4 give 270
            // (off by 90), so 3 is chosen.
            int targetColumnWidth = Util.getReferenceWidth(context) / _spanCount;

            int newSpanCount = _spanCount;
            int minDifference = Integer.MAX_VALUE;

            int lastDifference = Integer.MAX_VALUE;
            final int MAX_DELTA_IN_SPAN_COUNT = 9;
            // Tries the requested count and up to 8 more columns, stopping at the first count
            // whose difference grows, since wider grids only drift further from the target.
            for (int delta = 0; delta < MAX_DELTA_IN_SPAN_COUNT; ++delta) {
                int spanCount = _spanCount + delta;

                int columnWidth = width / spanCount;
                int difference = Math.abs(columnWidth - targetColumnWidth);
                if (difference < minDifference) {
                    minDifference = difference;
                    newSpanCount = spanCount;
                } else if (difference > lastDifference) {
                    return newSpanCount;
                }
                lastDifference = difference;
            }
            return newSpanCount;
        } else {
            return _spanCount;
        }
    }

    protected int spanCount;

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Goes through super so the field keeps the requested count rather than the adapted one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field tracks the requested count, which recomputations start from. They apply
        // their adapted count through super, so it never becomes the start of the next one.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Callback method to be invoked when the global layout state or the visibility of views
         * within the view tree changes
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
