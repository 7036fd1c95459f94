/*
 * Lets a caller pick the starting tab by index or by tag, then re-runs the tab host's attach step
 * so that choice is applied right away.
 */
package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

public class FragmentTabHostInit extends FragmentTabHost {

    public FragmentTabHostInit(Context context) {
        super(context);
    }

    public FragmentTabHostInit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void initFragmentTab(int selectedPage) {
        setCurrentTab(selectedPage);
        // Called directly after the tab change rather than waiting for the window to call it.
        onAttachedToWindow();
    }

    public void initFragmentTab(String tag) {
        setCurrentTabByTag(tag);
        onAttachedToWindow();
    }
}
