/*
 * Serves a fixed fragment list to a ViewPager and makes it loop. The listener installed by the
 * constructor watches page selection and, when an edge page is reached, jumps without animation to
 * the matching inner page. Only inner positions reach the delegate. destroy detaches the listener
 * and drops the pager, list and delegate.
 */
package com.synerex.libs.ctrl.utils.gui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class CircularPagerAdapter extends FragmentPagerAdapter {

    // variables

    private List<Fragment> fragmentList;
    private ViewPager viewPager;
    private Delegate delegate;


    // constructor

    public CircularPagerAdapter(FragmentManager fm, ViewPager viewPager, List<Fragment> fragmentList) {
        super(fm);

        // With no pager or an empty list the fields stay null, so getCount reports 0 and no
        // listener is installed.
        if(viewPager == null || fragmentList == null || fragmentList.isEmpty()) {
            return;
        }

        this.fragmentList = fragmentList;
        this.viewPager = viewPager;

        // Removes every listener already on the pager, not only ones added earlier by this class.
        this.viewPager.clearOnPageChangeListeners();
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int count = getCount();
                // the first and last pages are wrap-around copies: jump to the real page
                if (position == 0) {
                    // Example with 5 pages: selecting 0 jumps to 3 and selecting 4 jumps to 1, so
                    // the delegate only ever hears positions 1 through 3.
                    CircularPagerAdapter.this.viewPager.setCurrentItem(count - 2, false);
                } else if (position == count - 1) {
                    CircularPagerAdapter.this.viewPager.setCurrentItem(1, false);
                } else {
                    if(delegate != null) {
                        delegate.onPageSelected(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    // FragmentPagerAdapter override

    @Override
    public Fragment getItem(int position) {
        return fragmentList == null ? new Fragment() : fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList != null ? fragmentList.size() : 0;
    }

    // get / set

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void destroy() {
        delegate = null;
        if(viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        viewPager = null;
        fragmentList = null;
    }

    // inner class

    public interface Delegate {
        void onPageSelected(int position);
    }
}
