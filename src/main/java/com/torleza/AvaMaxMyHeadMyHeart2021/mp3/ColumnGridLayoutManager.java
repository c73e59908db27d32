/*
 * A grid layout manager that, on tablets, can raise its column count so each column's width comes
 * close to the screen width divided by the requested count. When the manager is attached, the
 * count is recomputed against the RecyclerView's width; if the view has not been measured yet, a
 * one-shot global layout listener retries after layout. The spanCount field mirrors the last value
 * passed to setSpanCount and serves as the starting point for each computation.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept in step by the setSpanCount override, so each recomputation starts from the last count
     * that was set.
     */
    protected int spanCount;  // desired column spans
    /**
     * Weak, and cleared on detach, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spans) {
        super(context, spans);
    }

    /**
     * Waits for the first layout that gives the RecyclerView a width, then applies the recomputed
     * span count.
     */
    protected final class WidthLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public WidthLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            /*
             * Remove us as a listener so we don't keep on getting called.
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager grid = (GridLayoutManager)recyclerView.getLayoutManager();
            // If the width is still 0, computeSpanCount registers a fresh listener, because this
            // one has already been removed.
            int spans = computeSpanCount(spanCount);
            grid.setSpanCount(spans);
        }
    }

    /**
     * Returns the requested count unchanged when there is no view, when the view has no width yet,
     * or when the device is not a tablet. The count must be positive because the screen width is
     * divided by it.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        }
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new WidthLayoutListener(recycler));
            return spanCount;
        }
        int newSpanCount = spanCount;
        Context context = recycler.getContext();
        if (DeviceScreenUtils.isTablet(context)) {
            // Pick the span count whose column width comes closest to the screen width divided by the desired spans.
            int recyclerWidth = recycler.getWidth();
            int screenWidth = DeviceScreenUtils.getScreenWidth(context);
            // Example: screen 1200, spanCount 2, so the ideal is 600. With a recycler width of
            // 1000, 2 spans give 500 (delta 100) and 3 spans give 333 (delta 267), which is
            // larger, so the loop stops and keeps 2.
            int idealColumnWidth = screenWidth / spanCount;
            int minDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            int i = 0;
            // Tries spanCount through spanCount + 8, so the result is never below the requested
            // count.
            while (i < 9) {
                int spans = spanCount + i;
                int columnWidth = recyclerWidth / spans;
                int delta = columnWidth - idealColumnWidth;
                delta = Math.abs(delta);
                if (delta < minDelta) {
                    minDelta = delta;
                    newSpanCount = spans;
                } else if (delta > lastDelta) {
                    break;
                }
                lastDelta = delta;
                ++i;
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerRef = new WeakReference<>(recycler);
        // The view is attached from here on, so the width check can run; this may also schedule
        // the layout listener.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded after super, so later recomputations start from the value actually applied.
        this.spanCount = spanCount;
    }
}
