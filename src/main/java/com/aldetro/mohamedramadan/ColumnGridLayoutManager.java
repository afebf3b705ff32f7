/*
 * Grid layout manager that, when dynamic columns are enabled in ThemeUtils, raises the requested
 * column count to suit the RecyclerView's actual width. setSpanCount records the requested count
 * in spanCount, and each recomputation starts from it and applies the result through
 * super.setSpanCount, so the request is never overwritten. The count is computed on attach, and if
 * the view has no width yet a one-shot layout listener recomputes it after layout.
 */
package com.aldetro.mohamedramadan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so a detached view is not kept alive; cleared on detach, after which computeSpanCount
     * returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("all")
        // Suppress lint error for using deprecated method.
        @Override
        public final void onGlobalLayout() {
            // Removes itself first, so each registration runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }

    public ColumnGridLayoutManager(Context context, int cols) {
        super(context, cols);
    }

    protected final int computeSpanCount(int cols) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return cols;
        }
        int w = recyclerView.getWidth();
        // Zero width means not laid out yet; the requested count is used until the listener
        // retries after layout.
        if (w == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return cols;
        }
        final Context context = recyclerView.getContext();
        if (ThemeUtils.isDynamicColumns(context)) {
            // try up to 9 extra columns and keep the count whose width is closest to the base column width
            int selCols = cols;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Example: cols 2 and base width 600 give 300; with w 1000, two columns differ by 200,
            // three by 33 and four by 50, which rises, so 3 is returned.
            int column_width = ThemeUtils.getBaseGridWidth(context) / cols;
            for (int i = 0; i < 9; i++) {
                int candCols = cols + i;
                int delta = Math.abs((w / candCols) - column_width);
                if (delta < minDiff) {
                    selCols = candCols;
                    minDiff = delta;
                } else if (delta > prevDiff) {
                    return selCols;
                }
                prevDiff = delta;
            }
            return selCols;
        }
        return cols;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
