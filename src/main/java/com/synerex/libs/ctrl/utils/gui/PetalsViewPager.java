package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The main circular pager, whose pages carry the side labels ("petals").
 */
public class PetalsViewPager extends ViewPager {

    /**
     * Only hands on to ViewPager.
     */
    public PetalsViewPager(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout XML inflation uses.
     */
    public PetalsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
