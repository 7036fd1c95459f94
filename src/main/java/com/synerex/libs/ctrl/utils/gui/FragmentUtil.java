/*
 * Replaces the fragment in an activity's container through the activity's support fragment
 * manager, which is captured once at construction.
 */
package com.synerex.libs.ctrl.utils.gui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtil {

    // variables

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    // constructor

    public FragmentUtil(FragmentActivity fragmentActivity) {
        // A null activity fails here at construction rather than at the first replace.
        if(fragmentActivity == null) {
            throw new NullPointerException("Fragment Activity can't be null");
        }

        if(fragmentManager == null) {
            fragmentManager = fragmentActivity.getSupportFragmentManager();
        }
    }

    // public method

    public void replaceFragment(int layoutId, Fragment fragment) {

        // After destroy, or with a null fragment, the call does nothing.
        if(fragment != null && fragmentManager != null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(layoutId, fragment);
            // The commit is scheduled rather than run at once, so the fragment is not yet attached
            // when this returns.
            fragmentTransaction.commit();
        }
    }

    public void destroy() {
        fragmentManager = null;
        fragmentTransaction = null;
    }

}
