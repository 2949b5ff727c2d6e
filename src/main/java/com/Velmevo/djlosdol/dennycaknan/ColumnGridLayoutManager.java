/*
 * A grid layout manager that, once its RecyclerView has a width, may raise the column count on
 * wide screens toward columns about as wide as the screen divided by the requested count. The
 * requested count is kept in spanCount, while the computed count goes only to super. A zero width
 * defers the computation to a one-shot global layout listener.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The reference is weak so the manager does not keep a detached RecyclerView alive. It is
     * reset to empty on detach, after which computeSpanCount returns the requested count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so older devices
            // use the older name. Removing the listener first makes it fire only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Calls super directly so the computed count does not overwrite the stored requested
            // spanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

    protected final int computeSpanCount(int span) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return span;
        // A zero width means layout has not happened yet, so the listener retries after the next
        // layout pass.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return span;
        }
        // NOTE: The width must be non-zero at this point
        Context context = recyclerView.getContext();
        if (ScreenUtils.isWideScreen(context)) {
            int viewWidth = recyclerView.getWidth();
            int targetWidth = ScreenUtils.getScreenWidth(context) / span;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpan = span;
            int previousDiff = Integer.MAX_VALUE;
            // Try up to 9 span counts, stopping once the column width moves away from the target again
            for (int step = 0; step < 9; step++) {
                int candidate = span + step;
                // Example: a 1200 px screen with span 3 gives a target of 400. With a 1000 px
                // view, candidate 3 gives 333 (diff 67) and candidate 4 gives 250 (diff 150),
                // which is worse than the previous diff, so 3 is returned.
                int diff = Math.abs(viewWidth / candidate - targetWidth);
                if (diff < bestDiff) {
                    bestSpan = candidate;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpan;
                }
                previousDiff = diff;
            }
            return bestSpan;
        }
        return span;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        int newSpanCount = computeSpanCount(spanCount);
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept so the next attach recomputes from the count last asked for, not the constructor
        // value. The wider counts computed here go to super, so each attach starts from the same
        // count.
        this.spanCount = spanCount;
    }
}
