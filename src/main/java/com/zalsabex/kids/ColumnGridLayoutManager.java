/*
 * Grid layout manager that sets its column count from the width of the RecyclerView it is attached
 * to. On attach it keeps a weak reference to the view and recomputes the count. If the view has
 * not been measured yet (width 0), it registers a one-shot global layout listener that recomputes
 * once layout happens. On tablets it searches counts at and above the constructor's count for the
 * column width closest to a target width; on other devices it keeps the constructor's count.
 */
package com.zalsabex.kids;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /** The count given at construction; each recompute starts from it, not from its last result. */
    private final int defaultSpanCount;
    /**
     * A weak reference, so a detached view is not kept alive; it holds null outside the
     * attach-to-detach window.
     */
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(final int defaultSpanCount) {
        int spans = defaultSpanCount;

        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spans;
        }

        // An unmeasured view would give zero-width columns, so the count is deferred to the layout
        // listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spans; // keep the old span count
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {
            // On tablets, compute the number of columns based on column size.
            final int windowWidth = recyclerView.getWidth();
            // For example, a target width of 1200 with a default of 3 gives 400-pixel columns. At
            // a width of 1600, 3 spans give a diff of 133 and 4 spans give 0; 5 spans give 80,
            // which is larger than the previous diff, so the method returns 4.
            final int targetColumnSize = DisplayUtils
                    .getTargetWidth(context) / defaultSpanCount;

            int minDiff = Integer.MAX_VALUE;
            int prevDiff = minDiff;
            int prevSpanCount = spans;

            // At most nine candidates are tried, from default to default+8, and the loop stops as
            // soon as the diff starts to grow.
            for (int i = 0; i < 9; ++i) {
                int spanCount = defaultSpanCount + i;
                int columnSize = windowWidth / spanCount;
                int diff = Math.abs(columnSize - targetColumnSize);

                if (diff < minDiff) {
                    minDiff = diff;
                    prevSpanCount = spanCount;
                } else if (diff > prevDiff) {
                    return prevSpanCount;
                }
                prevDiff = diff;
            }

            spans = prevSpanCount;
        } else {
            // Otherwise use the given span count.
            spans = defaultSpanCount;
        }

        return spans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The count is recomputed on each attach, since the new view's width may differ.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that later computeSpanCount calls return the default count.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so that it runs only once; the older removal
            // method is needed below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
