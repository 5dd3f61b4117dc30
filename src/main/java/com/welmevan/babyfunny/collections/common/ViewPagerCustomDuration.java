package com.welmevan.babyfunny.collections.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page changes scroll over a set time. ViewPager keeps its Scroller in the
 * private field "mScroller"; it is replaced here by one that uses the set duration. If the field
 * can't be replaced, the pager keeps its own scroll timing.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private FixedDurationScroller scroller;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        replaceScroller();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    private void replaceScroller() {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedDurationScroller fixed = new FixedDurationScroller(getContext());
            field.set(this, fixed);
            scroller = fixed;
        } catch (Exception e) {
            scroller = null;
        }
    }

    /**
     * Sets how long, in ms, a smooth page change takes.
     */
    public void setScrollDuration(int ms) {
        if (scroller != null) {
            scroller.duration = ms;
        }
    }

    /**
     * Uses the set duration (ViewPager's own one until a duration is set) and ViewPager's quintic
     * ease-out.
     */
    private static class FixedDurationScroller extends Scroller {
        int duration = 0;

        FixedDurationScroller(Context context) {
            super(context, t -> {
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            });
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration > 0 ? this.duration : duration);
        }
    }
}
