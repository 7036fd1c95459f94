/*
 * Asks the user to confirm a wallet recharge, showing the amount from the current Session, or a
 * fixed minimum when no amount is known. The host must be a MainActivity, which supplies the main
 * layout, the additional main layout and the fragment manager. Agree swaps this fragment in
 * additional_main_lyt for a WalletSetupFragment. Cancel brings the main layout back, hides the
 * additional layout, removes this fragment and clears that layout's views.
 */
package com.garrovik.mobileapp.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.webservice.Session;

public class WalletConfirmFragment extends Fragment {

    private MainActivity activity;
    private LayoutInflater inlfater;
    private LinearLayout fragmentView;
    private Button cancelBtn;
    private Button agreeBtn;
    private LinearLayout mainLayout;
    private LinearLayout additionalMainLyt;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private WalletSetupFragment walletSetupFragment;
    private TextView rechargedMsgTxtv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (MainActivity) getActivity();
        Session session = Session.getInstance();

        inlfater = inflater;

        fragmentView = (LinearLayout) inflater
                .inflate(R.layout.wallet_confirm_fragment, container, false);

        // initControls runs only after activity is assigned, because it reads both layouts from
        // it.
        initControls();

        // -1 stands for "no amount" when there is no session or wallet info. Amounts are in cents
        // and integer division drops the remainder, so 2599 becomes "$ 25"; zero or a negative
        // amount falls back to the minimum text.
        int recharge = -1;
        if (session != null && session.walletInfoGson != null)
            recharge = session.walletInfoGson.rechargeAmount;
        String txt = getString(R.string.wallet_sum_confirm_txt);
        if (recharge > 0) {
            recharge = recharge / 100;
            txt = String.format("$ %d", recharge) + " " + txt;
        } else
            txt = "Minimum $ 25 " + txt;

        rechargedMsgTxtv.setText(txt);

        return fragmentView;
    }

    private void initControls() {
        cancelBtn = fragmentView.findViewById(R.id.confirmation_cancel_btn);
        agreeBtn = fragmentView.findViewById(R.id.confirmation_agree_btn);
        rechargedMsgTxtv = fragmentView.findViewById(R.id.recharged_msg_txtv);

        additionalMainLyt = activity.getAdditionalMainLayout();
        mainLayout = activity.getMainLayout();

        // One WalletSetupFragment is created per instance and reused on every agree tap.
        if (walletSetupFragment == null) {
            walletSetupFragment = new WalletSetupFragment();
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainLayout.setVisibility(LinearLayout.VISIBLE);
                additionalMainLyt.setVisibility(LinearLayout.GONE);
                // The views are switched back first; the removal is then committed as a
                // transaction and all child views are cleared.
                removeFragmentInMain(WalletConfirmFragment.this);
                additionalMainLyt.removeAllViews();
            }
        });

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                replaceFragmentInMain(walletSetupFragment);
            }
        });
    }

    /**
     * The fragment manager is fetched from the activity on first use and cached for both helpers,
     * and each call opens and commits a fresh transaction.
     */
    private void replaceFragmentInMain(Fragment fragment) {
        if (fragmentManager == null) {
            this.fragmentManager = activity.getSupportFragmentManager();
        }

        if (fragment != null && fragmentManager != null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.additional_main_lyt, fragment);
            fragmentTransaction.commit();
        }
    }

    private void removeFragmentInMain(Fragment fragment) {
        if (fragmentManager == null) {
            this.fragmentManager = activity.getSupportFragmentManager();
        }

        if (fragment != null && fragmentManager != null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }
}
