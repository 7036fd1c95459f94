/*
 * Deprecated screen that shows a fixed list of passbook entries. On view creation it inflates the
 * passbook layout and binds a PassbookAdapter filled from PassbookFragmentHost.getDemoData(true),
 * so no server request is made.
 */
package com.garrovik.mobileapp.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garrovik.mobileapp.R;

@Deprecated
public class PermitFragment extends Fragment {
  private MainActivity activity;
  private LinearLayout fragmentView;
  private ListView listv;
  private PassbookAdapter passbookAdapter;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The cast assumes the host is MainActivity and throws ClassCastException otherwise.
    activity = (MainActivity) getActivity();
    fragmentView = (LinearLayout) inflater.inflate(R.layout.passbook_layout, container, false);
    initControls();

    return fragmentView;
  }//onCreateView

  private void initControls() {
    listv = fragmentView.findViewById(R.id.listv);
    passbookAdapter = new PassbookAdapter(activity, R.layout.passbook_list_item);
    passbookAdapter.setItems(PassbookFragmentHost.getDemoData(true));
    listv.setAdapter(passbookAdapter);
  }//initControls
}//PermitFragment
