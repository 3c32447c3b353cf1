/*
 * Checks how ColumnGridLayoutManager sets its span count from the width the RecyclerView is laid
 * out at. spans builds an activity, attaches a grid of the given width with 3 columns, and reads
 * the count once before and once after the main looper runs layout. Under default qualifiers the
 * count stays 3 at any width. Under sw600dp tablet qualifiers it changes only after layout, and it
 * is read again after the grid is detached and re-added.
 */
package com.zalsabex.kids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Kept in a field so a test can detach and re-add the same grid after spans returns.
     */
    private RecyclerView grid;

    /** Attaches a grid of the given width with 3 default columns; returns {before layout, after}. */
    private int[] spans(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        int before = manager.getSpanCount();
        // Idling the main looper performs the pending measure and layout; before this the manager
        // still holds the count it was built with.
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, manager.getSpanCount()};
    }

    // The players' tests cover the comment's tablet example (1200 wide: 4 columns).
    @Test
    public void phoneKeepsTheDefaultCountEvenWhenWide() {
        assertEquals(3, spans(1200)[1]);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp")
    public void tabletKeepsTheCountUntilLaidOutAndTriesNineCandidates() {
        // 3600 / 11 = 327 still improves on 3600 / 10 = 360 at the last candidate, 3 + 8.
        int[] counts = spans(3600);
        assertEquals(3, counts[0]);
        assertEquals(11, counts[1]);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp")
    public void tabletReattachedStartsAgainFromTheDefaultCount() {
        assertEquals(4, spans(1200)[1]);
        ViewGroup root = (ViewGroup) grid.getParent();
        root.removeView(grid);
        root.addView(grid, new FrameLayout.LayoutParams(1200, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
