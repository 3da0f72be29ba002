/*
 * Grid layout manager that, on large screens, raises the requested column count so each column in
 * the attached RecyclerView comes close to the width it would have if the requested count spanned
 * the whole screen. The requested count is kept separately from the span count in use, and the
 * span count is recomputed on attach. When the view has no width yet, the recomputation is put off
 * until its first global layout.
 */
package com.valterio.laguindia.fulloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * Weak so the manager does not keep a detached view alive; while it is empty, computeSpanCount
     * returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested column count. The recomputations below set the span count through
        // super, so computeSpanCount always starts from the request.
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    final protected int computeSpanCount(int value) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return value;

        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return value;

        } else {
            final Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                // Tries up to nine counts, from the requested one upward, and stops once the
                // difference grows. Example: requested 2, screen 1200 gives an ideal of 600; for a
                // view width of 1800, 2 columns differ by 300, 3 by 0, and 4 by 150, so it stops
                // and returns 3. The count must be positive, since it divides the screen width.
                final int maxValue = value + 9;
                final int width = recyclerView.getWidth();
                final int idealItemWidth = ScreenUtils.getScreenWidth(context) / value;

                int bestValue = value;
                int lastDiff = Integer.MAX_VALUE;
                int bestDiff = Integer.MAX_VALUE;

                for (int i = value; i < maxValue; i++) {
                    final int diff = Math.abs((width / i) - idealItemWidth);
                    if (diff < bestDiff) {
                        bestValue = i;
                        bestDiff = diff;
                    } else if (diff > lastDiff) {
                        break;
                    }
                    lastDiff = diff;
                }
                return bestValue;

            } else {
                return value;
            }
        }
    }

    final protected class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            // Removed on its first call, so the recomputation runs once; before Jelly Bean the
            // method had its older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The qualified super call applies the result without replacing columnCount, so later
            // recomputations still start from the requested count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
