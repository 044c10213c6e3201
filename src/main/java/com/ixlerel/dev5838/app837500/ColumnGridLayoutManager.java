/*
 * Keeps a grid's column width close to a reference width by recomputing the span from the
 * requested span and the RecyclerView's current width, when flexible columns are enabled. The
 * requested span stays in the spanCount field through the setSpanCount override, while the
 * computed span goes to GridLayoutManager directly through super.setSpanCount. The span is
 * recomputed on attach to a window. If the view has no width yet, a one-time layout listener
 * repeats the computation after the next layout pass.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the view weakly and is cleared on detach. While it is empty, calculateSpanCount
     * returns the requested span unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Filled by the setSpanCount override, which GridLayoutManager's constructor calls. Adding an
     * initializer would overwrite that value once super() returns. The span computed from it is
     * set on the GridLayoutManager alone, so every recomputation starts from this requested span.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries spans from the requested one up to eight more and stops once the difference starts to
     * grow, so the result is never below the request. Example: requested 2, width 1080, reference
     * width 720 gives a target of 360. Span 2 gives 540 (diff 180), span 3 gives 360 (diff 0),
     * span 4 gives 270 (diff 90, larger than before), so the loop stops and returns 3.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Before the first layout the width is 0, so the requested span is used until the
            // listener recomputes.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DeviceUtils.useFlexibleColumns(context)) {
            // pick the span count whose column width comes closest to the reference column width
            int totalSpace = recyclerView.getWidth();
            final int referenceColumnWidth = DeviceUtils.getReferenceWidth(context) / spanCount;
            int spanCountMin = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int currentSpanCount = spanCount + i;
                int diff = Math.abs((totalSpace / currentSpanCount) - referenceColumnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    spanCountMin = currentSpanCount;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return spanCountMin;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the stored requested span, not from the span set by an earlier calculation.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself before recomputing, so it runs only once per registration. Below Jelly Bean
     * only the older removeGlobalOnLayoutListener method exists.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The qualified super call sets GridLayoutManager's span directly, so the requested
            // span stored in spanCount stays unchanged.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
