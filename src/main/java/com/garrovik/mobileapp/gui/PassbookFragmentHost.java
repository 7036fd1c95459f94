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
import com.garrovik.mobileapp.data.PassbookItem;

import java.util.List;

/**
 * Main purpose of this fragment is to hold pass and permit passbooks
 * 
 * It provides two togglable buttons for switching pass and permit passbooks.
 * 
 * One or another appears here hot place of this fragment
 * 
 * @see {@link PassFragment}, {@link PermitFragment}, {@link Fragment}
 * 
 */
public class PassbookFragmentHost extends Fragment {

	private LinearLayout fragmentView;
	private Fragment lastTabFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	private ToggleButton passFragmentBtn, permitFragmentBtn;
	private CompoundButton lastTabBtn;
	private CompoundButton.OnCheckedChangeListener tabButtonListener;

	private PermitFragment permitFragment;
	private PassFragment passFragment;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = (LinearLayout) inflater.inflate(
				R.layout.passbook_fragment_host, container, false);

		initControls();

		return fragmentView;
	}

	private void initControls() {
		passFragmentBtn = (ToggleButton) fragmentView
				.findViewById(R.id.pass_tab_btn);

		permitFragmentBtn = (ToggleButton) fragmentView
				.findViewById(R.id.permit_tab_btn);

		// The listener is created once and reused if the controls are initialised again for the
		// same fragment instance.
		if (null == tabButtonListener) {
			tabButtonListener = new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					setCheckedTab(buttonView, isChecked);
				}
			};
		}

		passFragmentBtn.setOnCheckedChangeListener(tabButtonListener);
		permitFragmentBtn.setOnCheckedChangeListener(tabButtonListener);
		passFragment = new PassFragment();
		permitFragment = new PermitFragment();
		// Selects the pass tab at startup, which also puts the pass fragment in the container;
		// a rebuilt view must not uncheck the old view's button instead.
		lastTabBtn = null;
		setCheckedTab(passFragmentBtn, true);
	}

	/**
	 * Only a checked event acts; the uncheck of the previous tab fires back into here with false
	 * and is ignored.
	 */
	private void setCheckedTab(CompoundButton tabBtn, boolean isChecked) {
		if (isChecked) {
			// The active tab is disabled so it cannot be unchecked by tapping it again, leaving
			// exactly one tab selected.
			tabBtn.setEnabled(false);
			if (null == lastTabBtn) {
				// On the first call the previous tab is null, so the button is checked directly;
				// this fires the listener again, but the button is already disabled.
				tabBtn.setChecked(true);
			} else {
				lastTabBtn.setChecked(false);
				lastTabBtn.setEnabled(true);
			}

			lastTabBtn = tabBtn;
			lastTabFragment = getControlFragment(tabBtn);
			replaceFragment(lastTabFragment);
		}
	}

	/**
	 * The child fragment manager is fetched lazily on first use; a null fragment, from an unknown
	 * button id, leaves the container unchanged.
	 */
	private void replaceFragment(Fragment fragment) {
		if (null == fragmentManager) {
			fragmentManager = getChildFragmentManager();
		}

		if (null != fragment && null != fragmentManager) {
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_layout, fragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Maps a tab button id to its fragment; any other id yields null.
	 */
	private Fragment getControlFragment(View tabBtn) {
		int id = tabBtn.getId();
		Fragment fragment = null;

		if (id == R.id.pass_tab_btn) {
			fragment = passFragment;
		} else if (id == R.id.permit_tab_btn) {
			fragment = permitFragment;
		}

		return fragment;
	}

	static public List<PassbookItem> getDemoData(boolean isPass) {
		return null;
	}
}
