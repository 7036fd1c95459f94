package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The main pager. A map on a page draws into a SurfaceView or TextureView, which does not report
 * that it scrolls, so the pager would take every horizontal drag from it; here such views keep
 * their drags and the user changes page by swiping the side labels ("petals").
 */
public class PetalsViewPager extends ViewPager {

    public PetalsViewPager(Context context) {
        super(context);
    }

    public PetalsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (checkV && (v instanceof SurfaceView || v instanceof TextureView)) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
