package com.telvinex.gfpb.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.telvinex.gfpb.InfiniteViewPagerAdapter;

/**
 * A pager that loops: it starts far from both ends, at a multiple of the adapter's real count, so
 * page 0 shows first and either way can be swiped for a long time.
 */
public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof InfiniteViewPagerAdapter) {
            int realCount = ((InfiniteViewPagerAdapter) adapter).getRealCount();
            // An empty adapter keeps the default position and avoids a modulo by zero.
            if (realCount > 0) {
                int middle = adapter.getCount() / 2;
                // Rounds the middle down to a multiple of the real count so the first shown item
                // is page 0: a count of 1000 with 3 real pages gives 500 - 500 % 3 = 498. It jumps
                // there without animation.
                setCurrentItem(middle - middle % realCount, false);
            }
        }
    }
}
