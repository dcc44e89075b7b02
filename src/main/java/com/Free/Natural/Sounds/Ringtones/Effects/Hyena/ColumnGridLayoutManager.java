/*
 * Raises the grid's span count, when DisplayUtils reports adaptive columns as enabled, so that
 * each column's width comes close to a reference column width. On attach, it stores a weak
 * reference to the RecyclerView and recomputes the count, always starting from the constructor's
 * value. If the view has no width yet, a one-shot SpanCountUpdater waits for the next global
 * layout and applies the count then. After detaching, the reference is cleared and
 * computeSpanCount returns its input unchanged.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive. It starts empty, so
     * computeSpanCount returns its input before the first attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last span count set.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor. Each recomputation starts from it, so the count
     * does not grow with every recomputation.
     */
    private final int givenSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        givenSpanCount = spanCount;
    }

    /**
     * Tries span counts from spanCount up to spanCount + 8, so it never returns fewer columns than
     * given. The target width is the reference width divided by spanCount. Example: view width
     * 2160, reference 1080 and spanCount 2 give a target of 540. Counts 2, 3 and 4 give widths
     * 1080, 720 and 540 (diffs 540, 180, 0). Count 5 gives 432 (diff 108, worse than the
     * previous), so the loop stops and returns 4.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is known.
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // Registered on every call made before layout. Each updater removes itself after its
            // first callback.
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveColumnsEnabled(context)) {
            int width = recyclerView.getWidth();
            int decidedWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int decidedSpanCount = spanCount;
            int minDiff = Integer.MAX_VALUE;
            final int upperIterationCount = 9;
            int previousDiff = minDiff;
            // Pick the span count whose column width is closest to the reference column width.
            for (int offset = 0; offset < upperIterationCount; offset++) {
                int currentSpanCount = spanCount + offset;
                int currentWidth = width / currentSpanCount;
                int diff = Math.abs(currentWidth - decidedWidth);
                // The strict comparison keeps the smaller count on ties. The else branch stops the
                // search once the difference starts growing again after passing the target.
                if (diff < minDiff) {
                    minDiff = diff;
                    decidedSpanCount = currentSpanCount;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
            return decidedSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        int spanCount = computeSpanCount(givenSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView view;

        public SpanCountUpdater(RecyclerView view) {
            this.view = view;
        }

        /**
         * Removes itself before recomputing so it fires once. If the width is still zero,
         * computeSpanCount registers a fresh updater.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older platforms use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)view.getLayoutManager()).setSpanCount(computeSpanCount(givenSpanCount));
        }
    }
}
