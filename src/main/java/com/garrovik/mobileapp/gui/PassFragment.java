/*
 * Lists passbook items from PassbookFragmentHost.getDemoData(false) and shows a BarcodePopup for
 * the pass that is tapped.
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
import com.garrovik.mobileapp.data.PassbookItem;

import java.util.List;

public class PassFragment extends Fragment {
    
    private MainActivity activity;
    private LinearLayout fragmentView;
    private PassbookAdapter passbookAdapter;

    private ListView listv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cast to MainActivity, so the host must be one. It is the context for the adapter and the
        // popups.
        this.activity = (MainActivity)getActivity();
        this.fragmentView =  (LinearLayout)inflater.inflate(R.layout.passbook_layout, container, false);

        initControls();

        return this.fragmentView;
    }

    private void initControls() {

        this.listv = fragmentView.findViewById(R.id.listv);
        this.passbookAdapter = new PassbookAdapter(activity, R.layout.passbook_list_item);

        // Kept final so the click listener reads the same list the adapter shows, which keeps
        // click positions in step with list indexes.
        final List<PassbookItem> itemTest = PassbookFragmentHost.getDemoData(false);
        this.passbookAdapter.setItems(itemTest);
        this.listv.setAdapter(this.passbookAdapter);
        this.passbookAdapter.setOnItemClickListener(new PassbookAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (itemTest != null) {
                    final PassbookItem item = itemTest.get(position);
                    if (item != null) {
                        // A new popup is made for each tap and shown over the fragment's view with
                        // the tapped item.
                        BarcodePopup popup = new BarcodePopup(activity);
                        popup.show(fragmentView, item);
                    }
                }
            }
        });
    }

}
