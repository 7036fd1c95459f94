/*
 * Swaps fragments inside this fragment's own child container and pops that child back stack, so
 * nested navigation stays separate from the activity's.
 */
package com.synerex.libs.ctrl.utils.gui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class BaseContainerFragment extends Fragment {

    // public method

    public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        if(addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.replace(containerViewId, fragment);
        ft.commit();

        // Runs the commit immediately, so the new fragment is in place when this method returns.
        getChildFragmentManager().executePendingTransactions();
    }

    public boolean popFragment() {
        boolean isPop = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPop = true;
            getChildFragmentManager().popBackStack();
        }
        return isPop;
    }
}
