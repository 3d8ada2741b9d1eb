package com.privibex.populer.nolemot;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * Automatically grids child items in columns.
 * When the RecyclerView has no width yet, the span count is recomputed after layout.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the last count given to setSpanCount, so it can serve as the base for recomputing.
     */
    protected int spanCount;
    // recyclerViewRef prevents leaking the RecyclerView through this layout manager
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * spanCount must be positive, because it divides both the screen width and the parent width.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView parent = this.recyclerViewRef.get();
        if (parent != null) {
            if (parent.getWidth() == 0) {
                // Wait until the width of the parent is a valid pixel count, i.e. > 0
                ViewTreeObserver vto = parent.getViewTreeObserver();
                // A listener is added on each call while the width is 0. Each one removes itself
                // on its first layout callback.
                vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(parent));
                return spanCount;
            } else {
                Context context = parent.getContext();
                if (ScreenUtils.isLandscape(context)) {
                    int parentWidth = parent.getWidth();
                    // In landscape, counts from spanCount to spanCount + 8 are tried, and the one
                    // whose column width is closest to screenWidth / spanCount wins. Example:
                    // screen 1920, spanCount 3, ideal 640. With parent 1600, 3 columns give 533
                    // (off by 107) and 4 give 400 (off by 240). The gap grew, so 3 is returned.
                    final int idealWidth = ScreenUtils.getScreenWidth(context) / spanCount;

                    int delta = Integer.MAX_VALUE;
                    int bestSpanCount = spanCount;
                    int prevDelta = Integer.MAX_VALUE;
                    for (int i = 0; i < 9; i++) {
                        int testSpanCount = spanCount + i;
                        int columnWidth = parentWidth / testSpanCount;
                        int gap = Math.abs(columnWidth - idealWidth);
                        if (gap < delta) {
                            // this count narrowed the gap, i.e. decreased the difference
                            // between actual width and ideal width
                            bestSpanCount = testSpanCount;
                            delta = gap;
                        } else if (gap > prevDelta) {
                            return bestSpanCount;
                        }
                        prevDelta = gap;
                    }
                    return bestSpanCount;
                } else {
                    return spanCount;
                }
            }
        }
        return spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Store reference to RecyclerView for calculating Grid column width (measurement)
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Clear reference to RecyclerView for calculating Grid column width (measurement)
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Helper class to finish span count computations once parent view size becomes available
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView parent = this.recyclerView;
            // Before API 16 the removal method was removeGlobalOnLayoutListener. It is removed
            // first so the recomputation runs once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The adjusted count is applied to the RecyclerView's current layout manager, which
            // must be a GridLayoutManager for the cast to succeed.
            int adjustedSpanCount = computeSpanCount(spanCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(adjustedSpanCount);
        }
    }
}
