package com.zalsabex.kids;

import android.content.Context;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A device whose smallest width is 600dp or more (sw600dp) counts as a tablet.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width in pixels that the default number of grid columns should fill.
     */
    static int getTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_target_width);
    }
}
