/*
 * Hosts three tabs (settings, profile and wallet) whose toggle buttons swap the matching child
 * fragment into one container. All three buttons share one listener that forwards to
 * setCheckedTab. That method keeps the chosen button checked and disabled, tracks it in
 * lastTabBtn, and replaces the shown fragment through the child fragment manager. New child
 * fragments are made each time the view is built, and the settings tab opens first.
 */
package com.garrovik.mobileapp.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrovik.mobileapp.R;

public class SettingsFragmentTabHost extends Fragment {

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private LinearLayout fragmentView;
    private LayoutInflater inlfater;
    private ToggleButton settingsTabBtn, profileTabBtn, walletTabBtn;
    private SettingsFragment settingsFragment;
    private ProfileFragment profileFragment;
    private WalletFragment walletFragment;
    private Fragment lastTabFragment;
    private CompoundButton lastTabBtn;
    private CompoundButton.OnCheckedChangeListener tabButtonListener;

    public View onCreateView(LayoutInflater inlfater, ViewGroup container, Bundle savedInstanceState) {

        this.inlfater = inlfater;
        fragmentView = (LinearLayout) inlfater.inflate(R.layout.settings_fragment_tab_host, container, false);

        initControls();

        return fragmentView;
    }

    private void initControls() {

        settingsTabBtn = fragmentView.findViewById(R.id.settings_tab_btn);
        profileTabBtn = fragmentView.findViewById(R.id.profile_tab_btn);
        walletTabBtn = fragmentView.findViewById(R.id.wallet_tab_btn);

        if (tabButtonListener == null) {
            tabButtonListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setCheckedTab(buttonView, isChecked);
                }
            };
        }

        settingsTabBtn.setOnCheckedChangeListener(tabButtonListener);
        profileTabBtn.setOnCheckedChangeListener(tabButtonListener);
        walletTabBtn.setOnCheckedChangeListener(tabButtonListener);

        // New instances are made on every view build, so tabs never reuse fragment objects from an
        // earlier view.
        settingsFragment = new SettingsFragment();
        profileFragment = new ProfileFragment();
        walletFragment = new WalletFragment();

        // Opens the settings tab first. lastTabBtn is cleared, as a rebuilt view would leave it on
        // the old view's button, so that button is checked directly without going through another
        // tab.
        lastTabBtn = null;
        setCheckedTab(settingsTabBtn, true);
    }

    private void setCheckedTab(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {

            // Disabling the shown tab's button stops a second tap from unchecking it, which would
            // leave no tab checked.
            buttonView.setEnabled(false);

            // lastTabBtn is null only on the call from initControls. setChecked(true) then checks
            // the button, and if that changes its state the listener re-enters this method before
            // lastTabBtn is set.
            if (lastTabBtn == null) {
                buttonView.setChecked(true);
            } else {
                // Unchecking the old tab fires the listener with false, which this method ignores.
                // Example: settings is shown and wallet is tapped, so wallet is disabled, settings
                // is unchecked and re-enabled, lastTabBtn becomes wallet and walletFragment
                // replaces the settings fragment.
                lastTabBtn.setChecked(false);
                lastTabBtn.setEnabled(true);
            }

            lastTabBtn = buttonView;

            lastTabFragment = getControlFragment(buttonView);

            replaceFragment(lastTabFragment);
        }
    }

    private void replaceFragment(Fragment control) {

        if (fragmentManager == null) {
            fragmentManager = getChildFragmentManager();
        }

        if (control != null && fragmentManager != null) {

            fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.settings_fragment_layout, control);

            // commitAllowingStateLoss lets the swap run even after the host's state was saved, at
            // the risk that it is lost if that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returns null for an id outside the three tabs, and replaceFragment then does nothing.
     */
    private Fragment getControlFragment(View view) {

        switch (view.getId()) {
            case R.id.settings_tab_btn:
                return settingsFragment;
            case R.id.profile_tab_btn:
                return profileFragment;
            case R.id.wallet_tab_btn:
                return walletFragment;
        }
        return null;
    }
}
