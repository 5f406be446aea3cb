/*
 * Scales each pager page by its distance from the centre, never below 0.8.
 */
package com.telvinex.gfpb;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Draws the side pages smaller than the centre one.
 */
public class ViewPagerScaleTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.8f;

    @Override
    public void transformPage(View page, float position) {
        // Position 0 gives 1, position 0.5 gives 0.9, and position 1 or beyond gives 0.8.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
