/*
 * Shows the signed-in user's wallet (name, masked card number, balance, expiry, ZIP and
 * auto-recharge amount) and lets the user clear the card, open the card update screen or pick a
 * new recharge amount. onCreateView finds the views, builds three request managers whose delegates
 * write results back into those views, starts a wallet info request and registers for
 * "WALLET_UPDATE" notifications that trigger a reload. The card buttons are made unclickable while
 * a request runs and clickable again when its delegate answers. The recharge value is kept both in
 * currERecharge and in the shared Session wallet object.
 */
package com.garrovik.mobileapp.gui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.util.Log;
import com.synerex.libs.ctrl.utils.gui.DialogAlert;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.WalletInfoGson;
import com.garrovik.mobileapp.webservice.RechargeAmountManager;
import com.garrovik.mobileapp.webservice.Session;
import com.garrovik.mobileapp.webservice.WalletInfoManager;
import com.garrovik.mobileapp.webservice.WalletSetupManager;

import java.util.HashMap;
import java.util.Locale;

public class WalletFragment extends Fragment {

    /**
     * The card number from the server is appended as the last group, so "1234" becomes
     * "XXXX-XXXX-XXXX-1234".
     */
    private static final String CARD_NUMBER_FORMAT = "XXXX-XXXX-XXXX-%s";

    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;

    private Session session;
    private MainActivity activity;
    private LinearLayout fragmentView;
    private LinearLayout mainLayout;
    private LinearLayout additionalMainLyt;

    private TextView firstLastNameTxtv;
    private TextView cardNumberTxtv;
    private TextView balanceTxtv;
    private TextView expirationTxtv;
    private TextView zipTxtv;
    private TextView rechargeAmountTxtv;
    private Button clearCardBtn;
    private Button updateCreditCardBtn;

    /**
     * The managers live on the fragment, not the view, so the null guards in initManagers keep the
     * same instances if the view is recreated; their delegates read the view fields, which
     * initControls reassigns each time.
     */
    private WalletInfoManager walletInfoManager;
    private WalletSetupManager walletSetupManager;
    private RechargeAmountManager rechargeAmountManager;

    private ProgressDialog progressDialog;
    private LayoutInflater inlfater;
    private DialogAlert dialogAlert;

    private LinearLayout rechargeAmountLyt;
    private View.OnClickListener rechargeAmountClickListener;

    /**
     * Receives the amount picked in the recharge popup and sends it to the server.
     */
    private RechargeAmountPopup.Delegate rechargeDelegate;
    /**
     * The recharge option last chosen in the popup, or the one matching the stored amount when the
     * popup opens; null if the stored amount matches nothing or no wallet is loaded.
     */
    private ERecharge currERecharge;

    private WalletConfirmFragment walletConfirmFragment;

    private ObserverHandler observerHandler;
    private ObserverHandler.Observer observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast throws ClassCastException if the host activity is not a MainActivity;
        // initControls needs this reference for the shared layouts.
        activity = (MainActivity) getActivity();
        session = Session.getInstance();
        inlfater = inflater;
        fragmentView = (LinearLayout) inflater.inflate(R.layout.wallet_tab, container, false);

        // Order matters: the managers' delegates write to views found by initControls, and
        // refreshData does nothing until initManagers has created walletInfoManager.
        initControls();
        initManagers();
        refreshData();
        initObserver();

        return fragmentView;
    }

    private void initObserver() {

        // The null guard stops a second registration; onDestroyView clears the field so the next
        // view registers again.
        if (observerHandler == null) {
            observer = new ObserverHandler.Observer() {
                @Override
                public void update(String status) {
                    // Other notifications are ignored; the match ignores case, so "wallet_update"
                    // also reloads.
                    if (status != null && status.compareToIgnoreCase("WALLET_UPDATE") == 0) {
                        refreshData();
                    }
                }
            };

            observerHandler = ObserverHandler.getInstance();
            observerHandler.addObserver(observer);
        }

    }

    private void initManagers() {

        // Handles the clear card request started by clearCardBtn; both paths dismiss the progress
        // dialog shown there, and a success reloads the wallet, which unblocks the buttons when it
        // answers.
        if (walletSetupManager == null) {
            walletSetupManager = new WalletSetupManager(activity);
            walletSetupManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerError(String err, String tag) {
                    if (null != err && err.length() > 0) {
                        Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
                    }
                    setUnBlockControls();
                    progressDialog.dismiss();
                }

                @Override
                public void managerResult(HashMap<String, Object> container) {
                    refreshData();
                    progressDialog.dismiss();
                }
            });
        }

        if (walletInfoManager == null) {
            walletInfoManager = new WalletInfoManager(activity);
            walletInfoManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> container) {
                    if (container != null && !container.isEmpty()) {
                        if (container.containsKey("wallet")) {
                            WalletInfoGson walletInfoGson = (WalletInfoGson) container.get("wallet");

                            if (walletInfoGson != null) {
                                // Masks the card number in place on the received object before it
                                // is shown.
                                if (!walletInfoGson.cardNumber.isEmpty()) {
                                    walletInfoGson.cardNumber =
                                            String.format(CARD_NUMBER_FORMAT, walletInfoGson.cardNumber);
                                }

                                String name = "";

                                // Example: firstname "Ana" and lastname null give "Ana"; firstname
                                // null and lastname "Lee" give " Lee"; both null give "" and the
                                // "name not available" text is shown instead.
                                if (walletInfoGson.firstname != null) {
                                    name += walletInfoGson.firstname;
                                }

                                if (walletInfoGson.lastname != null) {
                                    name += " " + walletInfoGson.lastname;
                                }

                                if (!name.isEmpty()) {
                                    firstLastNameTxtv.setText(name);
                                } else if (WalletFragment.this.activity != null) {
                                    firstLastNameTxtv.setText(WalletFragment.this.activity.getString(R.string.name_is_not_available));
                                }

                                cardNumberTxtv.setText(walletInfoGson.cardNumber);
                                // Balance arrives in cents: 1250 becomes 12.5 and shows "$12.50";
                                // Locale.US keeps the dot as decimal separator.
                                balanceTxtv.setText(String.format(Locale.US, "$%.2f", walletInfoGson.balance / 100.));
                                expirationTxtv.setText(walletInfoGson.expiration);
                                zipTxtv.setText(walletInfoGson.zip);

                                // Recharge amount is also in cents, so 2000 shows as "$20.00".
                                setRechargeAmount((float)(walletInfoGson.rechargeAmount / 100.));

                                // The recharge row opens the popup only after a wallet response
                                // with data has arrived.
                                rechargeAmountLyt.setOnClickListener(rechargeAmountClickListener);
                            }
                        }
                    }
                    setUnBlockControls();
                }

                @Override
                public void managerError(String err, String tag) {
                    if (err != null && err.length() > 0) {
                        Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
                    }
                    setUnBlockControls();
                }
            });
        }

        if (rechargeAmountManager == null) {
            rechargeAmountManager = new RechargeAmountManager(activity);
            // Shows the chosen amount and stores it in cents on the session wallet; once a
            // recharge is picked in the popup, onChange replaces this delegate with its own, so
            // later results go there instead.
            rechargeAmountManager.setDelegate(new RequestManager.Delegate() {

                @Override
                public void managerResult(HashMap<String, Object> container) {

                    if (currERecharge != null) {
                        WalletFragment.this.setRechargeAmount(currERecharge.getAmount());
                        if (session.walletInfoGson != null) {
                            session.walletInfoGson.rechargeAmount = currERecharge.getAmount() * 100;
                        }
                    }

                    dialogAlert.create("Done.", true, false);
                    setUnBlockControls();
                }

                @Override
                public void managerError(String err, String tag) {
                    if (err != null && err.length() > 0) {
                        Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
                    }
                    setUnBlockControls();
                }
            });
        }
    }

    private void setRechargeAmount(float amount) {

        // The async callbacks that call this can run while the fragment has no context; then
        // nothing is shown.
        if (getContext() == null) {
            return;
        }

        // The amount is truncated before the check, so anything below 1, such as 0.75, shows the
        // "disable wallet" text instead of a price.
        if ((int) amount == 0) {
            rechargeAmountTxtv.setText(getContext().getString(R.string.disable_wallet));
        } else {
            rechargeAmountTxtv.setText(String.format(Locale.US,
                    "$%.2f", amount));
        }
    }

    /**
     * Only the two card buttons are blocked; refreshData calls this before each wallet info
     * request, and every delegate path calls setUnBlockControls.
     */
    private void setBlockControls() {
        updateCreditCardBtn.setClickable(false);
        clearCardBtn.setClickable(false);
    }

    private void setUnBlockControls() {
        updateCreditCardBtn.setClickable(true);
        clearCardBtn.setClickable(true);
    }

    private void initControls() {

        firstLastNameTxtv = fragmentView.findViewById(R.id.first_last_name_txtv);
        cardNumberTxtv = fragmentView.findViewById(R.id.card_number_txtv);
        balanceTxtv = fragmentView.findViewById(R.id.balance_txtv);
        expirationTxtv = (TextView) fragmentView.findViewById(R.id.expiration_txtv);
        zipTxtv = fragmentView.findViewById(R.id.zip_txtv);
        rechargeAmountTxtv = fragmentView.findViewById(R.id.recharge_amount_txtv);

        updateCreditCardBtn = fragmentView.findViewById(R.id.update_credit_card_btn);
        clearCardBtn = fragmentView.findViewById(R.id.clear_credit_card_btn);

        View walletSettingsSectionCaption = fragmentView.findViewById(R.id.wallet_settings_sect_caption);
        rechargeAmountLyt = fragmentView.findViewById(R.id.recharge_amount_lyt);

        View rechargeSelectorContainerLayout = fragmentView.findViewById(R.id.recharge_selector_container);

        // The host activity owns these two layouts; showWalletConfirmFragment swaps which one is
        // visible.
        additionalMainLyt = activity.getAdditionalMainLayout();
        mainLayout = activity.getMainLayout();

        updateCreditCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWalletConfirmFragment();
            }
        });

        clearCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indeterminate and not cancelable, so it stays until the clear card delegate
                // dismisses it.
                progressDialog = ProgressDialog.show(getContext(), "Credit Card", "Removing...", false, false);
                walletSetupManager.clear_card();
            }
        });

        // With wallets disabled the recharge selector and its section caption are hidden.
        rechargeSelectorContainerLayout.setVisibility(session.walletsDisabled ? View.GONE : View.VISIBLE);
        walletSettingsSectionCaption.setVisibility(session.walletsDisabled ? View.GONE : View.VISIBLE);

        if (rechargeAmountClickListener == null) {
            rechargeAmountClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    currERecharge = null;

                    if (session.walletInfoGson != null) {
                        // The stored amount is in hundredths, so 2000 is looked up as 20.
                        currERecharge =
                                ERecharge.getByAmount(session.walletInfoGson.rechargeAmount / 100);
                    }

                    RechargeAmountPopup rechargeAmountPopup = new RechargeAmountPopup(activity);
                    rechargeAmountPopup.show(v, currERecharge);
                    // rechargeDelegate is created later in this same method, but clicks only
                    // happen after initControls returns, so it is set by then.
                    rechargeAmountPopup.setDelegate(rechargeDelegate);
                }
            };
        }

        if (rechargeDelegate == null) {
            rechargeDelegate = new RechargeAmountPopup.Delegate() {

                @Override
                public void onChange(ERecharge rechargeValue) {
                    // Nothing is sent if no wallet has been loaded into the session or no option
                    // was picked.
                    if (rechargeAmountManager != null
                            && session.walletInfoGson != null
                            && rechargeValue != null) {

                        currERecharge = rechargeValue;

                        HashMap<String, String> amountRechargeCharger = new HashMap<>();
                        amountRechargeCharger.put("wallet_id", Integer.toString(session.walletInfoGson.walletId));
                        // Amounts go to the server in cents: an option of 20 is sent as "2000"
                        // along with the session's wallet id.
                        amountRechargeCharger.put("amount", Integer.toString(rechargeValue.getAmount() * 100));

                        // Card buttons stay unclickable until the wallet info reload answers, or
                        // until this request fails.
                        setBlockControls();
                        rechargeAmountManager.setDelegate(new RequestManager.Delegate() {
                            @Override
                            public void managerResult(HashMap<String, Object> container) {
                                // Success only reloads the wallet; the buttons are unblocked when
                                // that reload answers.
                                refreshData();
                            }

                            @Override
                            public void managerError(String err, String tag) {
                                if (err != null && err.length() > 0) {
                                    Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
                                }
                                setUnBlockControls();
                            }
                        });
                        rechargeAmountManager.request(amountRechargeCharger);
                    }
                }

                @Override
                public void onCancel() {
                    Log.i("onCancel");
                }
            };
        }

        if (dialogAlert == null) {
            dialogAlert = new DialogAlert(activity);
            dialogAlert.setPositiveText("Ok");
        }
    }

    /**
     * Also called by the observer and the clear card delegate; before initManagers it does
     * nothing.
     */
    public void refreshData() {
        if (walletInfoManager != null) {
            setBlockControls();
            walletInfoManager.request();
        }
    }

    private void showWalletConfirmFragment() {
        // The chosen fragment is placed in the additional layout, which is shown while the main
        // layout is hidden; with wallets disabled the setup screen is used instead of the confirm
        // screen.
        additionalMainLyt.setVisibility(View.VISIBLE);

        if (session.walletsDisabled) {
            replaceFragmentInMain(new WalletSetupFragment());
        } else {
            replaceFragmentInMain(new WalletConfirmFragment());
        }

        mainLayout.setVisibility(View.GONE);
    }

    private void replaceFragmentInMain(Fragment fragment) {
        // Looked up lazily once from the activity, since the target container belongs to the
        // activity's layout.
        if (fragmentManager == null) {
            fragmentManager = activity.getSupportFragmentManager();
        }

        if (fragment != null && fragmentManager != null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            // The transaction is not added to the back stack, so it replaces whatever fragment
            // that container held.
            fragmentTransaction.replace(R.id.additional_main_lyt, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the observer stops notifications from reloading into views that no longer
        // exist; clearing both fields lets initObserver register again for the next view.
        if (observerHandler != null && observer != null) {
            observerHandler.removeObserver(observer);
        }
        observerHandler = null;
        observer = null;
    }
}
