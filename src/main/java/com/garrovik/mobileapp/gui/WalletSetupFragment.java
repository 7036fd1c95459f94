/*
 * Collects a cardholder's name, card number, billing zip and expiry month/year, checks them, and
 * sends them through WalletSetupManager. The form is shown inside the activity's additional layout
 * while the main layout is hidden, and destroy swaps them back. Expiry state lives in
 * monthExpiration/yearExpiration: the picker dialog writes it, and isValidFields and
 * getExpirationDate read it. A dismiss delegate has to be set before onCreateView, because
 * initControls reads it when choosing which controls to show. The static helpers (zip prompt, Luhn
 * check, update broadcast) work without an instance and share only the Session singleton.
 */
package com.garrovik.mobileapp.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.synerex.libs.ctrl.utils.gui.ProgressDialogUtils;
import com.synerex.libs.sys.utils.ObserverHandler;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.webservice.Session;
import com.garrovik.mobileapp.webservice.WalletInfoManager;
import com.garrovik.mobileapp.webservice.WalletSetupManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;

public class WalletSetupFragment extends Fragment {

////////////////////////////////////////////////////////////////////////////////
// Consts
////////////////////////////////////////////////////////////////////////////////

    public static final String FIELDS_REQUIRED = "All fields are required. Please fill out them.";

    /**
     * Bundle argument key. Its int value is mapped through ParkingZone.EPaymentSource.get and is
     * only ever compared against WALLET.
     */
    public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
    /**
     * Pattern used by dateFormatter for the "expiration" parameter, e.g. March 2027 becomes
     * "03/2027". Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static final String EXPIRATION_FORMAT_SHORT = "MM/yyyy";

////////////////////////////////////////////////////////////////////////////////
// Members & subclasses
////////////////////////////////////////////////////////////////////////////////

    interface OnDismissCallback {
        /**
         * Called at the end of destroy, and only when destroy actually tears the screen down.
         * Whether a callback is set also changes which controls initControls shows.
         */
        void onDismiss();
    }

////////////////////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings({"FieldCanBeLocal", "unused,required for contract"})
    private OnDismissCallback onDismissCallback;

////////////////////////////////////////////////////////////////////////////////
// Static methods
////////////////////////////////////////////////////////////////////////////////

    public static void askForZipCodeIfAbsent(final Context context, final View.OnClickListener listener) {
        // A non-cancelable dialog appears only when the session is valid, a card is on file, a zip
        // is required and the stored zip is null or blank. In every other case the listener runs
        // at once with a null view. On the dialog path this method never calls the listener,
        // whichever button is pressed.
        Session session = Session.getInstance();

        final EditText txtZip = new EditText(context);
        txtZip.setHint("Billing Zip Code");
        // The zip is read only when a card is filled, and the && chain below also checks
        // isCreditCardFilled before the blank test.
        String zipcode = session.isCreditCardFilled()
                ? session.walletInfoGson.zip
                : null;
        if (
            session.isValid()
            &&
            session.isCreditCardFilled()
            &&
            session.billingZipCodeIsRequired
            &&
            (zipcode == null || zipcode.trim().isEmpty()) //if zipcode is absent then we ask for it
        ) {
            String cardNumber = session.walletInfoGson.cardNumber.trim();

            // setCancelable(false) stops back presses and outside taps from closing the dialog, so
            // only OK or Cancel can end it.
            AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(txtZip)
                .setTitle("Information required")
                .setMessage(String.format("Please verify your billing zip code associated with card ending in %s.", cardNumber))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is captured once, so the session copy written on success
                        // matches exactly what was sent.
                        final String newZip = txtZip.getText().toString();
                        WalletSetupManager manager = new WalletSetupManager(context);
                        manager.setDelegate(new RequestManager.Delegate() {
                            @Override
                            public void managerResult(HashMap<String, Object> resultsHash) {
                                // The cached wallet info is updated only after the server accepts
                                // it. On error the zip stays blank, so the next call asks again.
                                Session.getInstance().walletInfoGson.zip = newZip;
                                Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
                                sendUpdateEvent();
                            }

                            @Override
                            public void managerError(String errorMessage, String errorDetails) {
                                // A null or empty error message produces no toast, so that failure
                                // shows nothing to the user.
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        manager.update_zip(newZip);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create();
            dialog.show();
        }
        else {
            // The caller's listener gets a null view here, so it must not depend on its argument.
            listener.onClick(null);
        }
    }

////////////////////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////////////////////

    private LinearLayout additionalMainLyt;
    private LinearLayout mainLayout;
    private LinearLayout fragmentView;
    private EditText firstNameEdtx;
    private EditText lastNameEdtx;
    private EditText cardNumberEdtx;
    private TextView zipEdtx;
    private Button updateBtn;
    /**
     * Reused by getExpirationDate and created lazily on the first submit.
     */
    private Calendar expirationCalendar;
    /**
     * monthExpiration holds 1–12 and yearExpiration a full year, with 0 meaning nothing valid has
     * been chosen. Only the picker's OK handler sets them, and only for a month that has not yet
     * passed.
     */
    private int monthExpiration;
    private int yearExpiration;
    private MainActivity activity;
    private WalletSetupManager walletSetupManager;
    private WalletInfoManager walletInfoManager;
    private FragmentManager fragmentManager;
    private ProgressDialogUtils progressDialog;
    /**
     * The selected recharge tier. When the wallet toggle is on, its amount times 100 is sent as
     * recharge_amount.
     */
    private ERecharge currERecharge;
    private ImageView createWalletImg;
    private LinearLayout rechargeAmountLyt;
    private ToggleButton createWalletTgl;
    private SimpleDateFormat dateFormatter;
    private ImageView cardTypeImgv;
    private Session session;

////////////////////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @SuppressWarnings("NullableProblems") ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a MainActivity, because initControls calls getAdditionalMainLayout and
        // getMainLayout on it.
        this.activity = (MainActivity) getActivity();
        session = Session.getInstance();
        this.fragmentView = (LinearLayout) inflater.inflate(R.layout.wallet_setup_fragment, container, false);
        dateFormatter = new SimpleDateFormat(EXPIRATION_FORMAT_SHORT, Locale.US);
        // activity, session, fragmentView and dateFormatter are all set above because initControls
        // and the request path use them. initManagers comes after the controls exist.
        initControls();
        initManagers();
        return fragmentView;
    }

////////////////////////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////////////////////////

    private void initManagers() {
        // Guarded so that recreating the view on the same instance keeps the existing managers and
        // their delegates.
        if (walletSetupManager == null) {
            walletSetupManager = new WalletSetupManager(activity);
            walletSetupManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerError(String errorMessage, String errorDetails) {
                    if (errorMessage != null && errorMessage.length() > 0) {
                        if (activity != null)
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    // Re-enables the update button after a failure so the user can try again.
                    setUnBlockControls();
                }
                @Override
                public void managerResult(HashMap<String, Object> resultsHash) {
                    // Asks for fresh wallet info. Its delegate below does nothing with either
                    // reply.
                    if (walletInfoManager != null)
                        walletInfoManager.request();
                    if (activity != null) {
                        Toast.makeText(activity, activity.getString(R.string.update_success), Toast.LENGTH_LONG).show();
                    }
                    sendUpdateEvent();
                    // destroy removes the fragment, but updateBtn is still referenced, so the
                    // unblock that follows still reaches it. If the view is already gone, activity
                    // is null and destroy does nothing.
                    destroy();
                    setUnBlockControls();
                }
            });
        }
        if (walletInfoManager == null) {
            walletInfoManager = new WalletInfoManager(activity);
            walletInfoManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerError(String errorMessage, String errorDetails) {
                }
                @Override
                public void managerResult(HashMap<String, Object> resultsHash) {
                }
            });
        }
    }

    private void setBlockControls() {
        // Only the update button is disabled. Cancel and the fields stay usable while the request
        // runs.
        updateBtn.setClickable(false);
    }

    private void setUnBlockControls() {
        // The progress dialog is dismissed only if it is active; the button is re-enabled either
        // way.
        if (progressDialog != null && progressDialog.isActive()) {
            progressDialog.dismiss();
        }
        updateBtn.setClickable(true);
    }

    private void selectionOfExpiration(View view) {
        final View finalView = view;
        // Captured once. The OK handler judges "in the past" against the moment the picker opened,
        // not the moment OK is pressed.
        DateTime now = new DateTime();
        final DatePicker datePicker = new DatePicker(getContext());
        // Hides the day spinner by looking up the platform's "day" view id, leaving only month and
        // year.
        datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        // DatePicker months are 0-based and Joda months are 1-based, hence the -1 here and the +1
        // in the OK handler.
        datePicker.init(now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth(), null);
        // January 1 of the current year is the earliest date the picker allows.
        datePicker.setMinDate(new DateTime(now.getYear(), 1, 1, 0, 0).getMillis());

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
            .setCancelable(false)
            .setView(datePicker)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before checking, so a rejected choice leaves both at 0 and
                    // isValidFields later refuses the form.
                    monthExpiration = 0;
                    yearExpiration = 0;

                    int month = datePicker.getMonth() + 1;
                    int year = datePicker.getYear();
                    ((TextView) finalView).setText(R.string.card_expiration_placeholder);
                    if (month > 0 && month <= 12) {
                        // The card stays valid through its whole expiry month. Picking March 2027
                        // in mid-March 2027 gives April 1 > now and is accepted; February gives
                        // March 1, which is before now, and is rejected.
                        if (new DateTime(year, month, 1, 0, 0).plusMonths(1).compareTo(now) > 0) {
                            monthExpiration = month;
                            yearExpiration = year;
                            ((TextView) finalView).setText(String.format(Locale.US, "%02d/%02d", month, year));
                        } else {
                            Toast.makeText(getContext(), "Expiration date is in past", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "Incorrect month", Toast.LENGTH_LONG).show();
                    }
                    //shift focus to the next view below
                    View nextView = finalView.focusSearch(View.FOCUS_DOWN);
                    // Moving focus off the expiry field means a later focus gain, not just this
                    // one, reopens the picker.
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            })
            .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Re-lays out the platform button panel once the dialog is visible, found by its
                // platform id. This is skipped when the id matches no view.
                View buttonPanel = dialog.findViewById(getResources().getIdentifier("buttonPanel", "id", "android"));
                if (buttonPanel != null)
                    buttonPanel.requestLayout();
            }
        });

        dialog.show();
    }

    private void initControls() {
        firstNameEdtx = fragmentView.findViewById(R.id.first_name_edtx);
        lastNameEdtx = fragmentView.findViewById(R.id.last_name_edtx);
        cardNumberEdtx = fragmentView.findViewById(R.id.card_number_edtx);
        zipEdtx = fragmentView.findViewById(R.id.zip_edtx);
        // The expiry field is not kept as a member; the listeners below are the only way it is
        // handled.
        TextView expiration = (TextView) fragmentView.findViewById(R.id.expiration);
        Button cancelBtn = fragmentView.findViewById(R.id.cancel_btn);
        updateBtn = fragmentView.findViewById(R.id.update_btn);
        LinearLayout createWalletLyt = fragmentView.findViewById(R.id.create_wallet_lyt);
        createWalletImg = fragmentView.findViewById(R.id.create_wallet_img);
        createWalletTgl = fragmentView.findViewById(R.id.create_wallet_tgl);
        rechargeAmountLyt = fragmentView.findViewById(R.id.recharge_amount_lyt);
        RadioGroup rechargeAmountGroup = fragmentView.findViewById(R.id.recharge_amount_rdgr);
        cardTypeImgv = fragmentView.findViewById(R.id.card_type_imgv);

        // The host layouts are captured here. destroy needs both, plus a live activity, before it
        // restores them.
        additionalMainLyt = activity.getAdditionalMainLayout();
        mainLayout = activity.getMainLayout();

        final TextView titleTxtv = fragmentView.findViewById(R.id.title_txtv);
        TextView messageTxtv = fragmentView.findViewById(R.id.message_txtv);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWallet();
            }
        });
        // The picker opens on any focus gain, including focus arriving by keyboard or from
        // focusSearch.
        expiration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    selectionOfExpiration(v);
            }
        });
        expiration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing and then requesting focus forces a fresh focus gain, so tapping a field
                // that already has focus still reopens the picker.
                v.clearFocus();
                v.requestFocus();
            }
        });
        if (session.isCreditCardFilled()) {
            // The stored recharge amount is divided by 100 with integer division, e.g. 2500 → 25 →
            // getByAmount(25). A null result just leaves no radio checked.
            currERecharge = ERecharge.getByAmount(session.walletInfoGson.rechargeAmount / 100);
        } else {
            currERecharge = ERecharge.RECHARGE_25;
        }
        rechargeAmountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                currERecharge = ERecharge.get(checkedId);
            }
        });
        // With wallets disabled, the toggle is forced off and its row is hidden, so
        // recharge_amount is always sent as "0".
        if (session.walletsDisabled) {
            setCreateWalletTgl(false);
        }
        createWalletLyt.setVisibility(session.walletsDisabled ? View.GONE : View.VISIBLE);
        createWalletLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the toggle and keeps the image and recharge
                // layout in step with it.
                setCreateWalletTgl(!createWalletTgl.isChecked());
            }
        });
        cardNumberEdtx.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the card icon follows the first digit as the user
                // types.
                refreshCardType();
            }
        });
        if (currERecharge != null)
            rechargeAmountGroup.check(currERecharge.getCode());

        // Any dialog left from an earlier view of this instance is dismissed before a new one
        // replaces it.
        if (progressDialog != null && progressDialog.isActive()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialogUtils(activity);

        readPreferences();

        // The title, toggle and message adjustments apply only when arguments were supplied.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (!session.isCreditCardFilled())
                titleTxtv.setText(R.string.add_card);

            ParkingZone.EPaymentSource extraPaymentSource = bundle.containsKey(PAYMENT_TYPE)
                    ? ParkingZone.EPaymentSource.get(bundle.getInt(PAYMENT_TYPE))
                    : null;
            // With a dismiss callback, no card on file, and a payment source other than WALLET (a
            // missing key gives null), the wallet toggle starts off.
            if (onDismissCallback != null && !session.isCreditCardFilled() && extraPaymentSource != ParkingZone.EPaymentSource.WALLET) {
                setCreateWalletTgl(false);
            }

            // With a dismiss callback, a card on file and wallets enabled, the recharge choices
            // are hidden and the message is shown; the toggle state itself is left unchanged.
            if (onDismissCallback != null && session.isCreditCardFilled() && !session.walletsDisabled) {
                rechargeAmountLyt.setVisibility(View.GONE);
                messageTxtv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCreateWalletTgl(boolean selected) {
        // Drawable galochka is used when selected and krestik when not, and the recharge layout is
        // shown only when selected.
        createWalletImg.setImageResource(selected ? R.drawable.galochka : R.drawable.krestik);
        createWalletTgl.setChecked(selected);
        rechargeAmountLyt.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private void updateWallet() {
        // Short-circuit: the Luhn check runs only when every field is filled, so at most one toast
        // appears per tap.
        if (isValidFields() && isValidCardNumber(cardNumberEdtx.getText().toString())) {
            // Nothing is sent, and no message is shown, if the manager is missing or the session
            // is invalid.
            if (walletSetupManager != null && session.isValid()) {
                savePreferences();
                updateWalletRequest();
            }
        }
    }

    private void updateWalletRequest() {
        if (walletSetupManager != null) {
            // The month and year from the picker become the formatted "MM/yyyy" string.
            expirationCalendar = getExpirationDate();

            String expiration = dateFormatter.format(expirationCalendar.getTime());

            HashMap params = new HashMap<>();
            params.put("firstname", firstNameEdtx.getText().toString());
            params.put("lastname", lastNameEdtx.getText().toString());
            params.put("zip", zipEdtx.getText().toString());
            params.put("card_number", cardNumberEdtx.getText().toString());
            params.put("expiration", expiration);
            // The tier's whole amount is sent in hundredths. A tier of amount 25 gives "2500";
            // with the toggle off, "0" is sent.
            params.put("recharge_amount", createWalletTgl.isChecked() ? Integer.toString(currERecharge.getAmount() * 100) : "0");
            params.put("withdrawn", "0");
            // Only the parameter names are logged, not their values.
            Log.d("DEBUG", "updateWalletRequest->params:" + params.keySet());
            // The button is blocked before the request so repeated taps do not send it twice.
            setBlockControls();
            walletSetupManager.request(params);
        }
    }

    private Calendar getExpirationDate() {
        if (expirationCalendar == null) {
            expirationCalendar = Calendar.getInstance();
        }
        // Calendar months are 0-based and day 0 rolls back a day under default leniency. Month 3
        // of 2027 sets April 0, which is March 31, 2027, formatted "03/2027". Month 12 rolls back
        // to December 31 of the same year.
        expirationCalendar.set(yearExpiration, monthExpiration, 0);
        return expirationCalendar;
    }

    private boolean isValidFields() {
        // Every check runs, so one toast covers any number of empty fields.
        boolean f = true;
        if (firstNameEdtx.getText().toString().isEmpty())
            f = false;
        if (lastNameEdtx.getText().toString().isEmpty())
            f = false;
        if (cardNumberEdtx.getText().toString().isEmpty())
            f = false;
        if (zipEdtx.getText().toString().isEmpty())
            f = false;
        if (monthExpiration <= 0)
            f = false;
        if (yearExpiration <= 0)
            f = false;

        if (!f)
            Toast.makeText(activity, FIELDS_REQUIRED, Toast.LENGTH_LONG).show();

        return f;
    }

    private void refreshCardType() {
        // Resets to the generic icon first, so an emptied field, or a first digit with no case,
        // shows the plain card.
        cardTypeImgv.setImageResource(R.drawable.card);
        String cardNumber = cardNumberEdtx.getText().toString();
        if (!cardNumber.isEmpty()) {
            // Only the first character decides the icon, and a non-digit there throws
            // NumberFormatException.
            int numberType = Integer.parseInt(cardNumber.substring(0, 1));
            int id = R.drawable.card;
            // 3 → card_ae_active_icon, 4 → visa, 5 → mc, 6 → discover; any other digit keeps
            // R.drawable.card.
            switch (numberType) {
                case 3:
                    id = R.drawable.card_ae_active_icon;
                    break;
                case 4:
                    id = R.drawable.card_visa_active_icon;
                    break;
                case 5:
                    id = R.drawable.card_mc_active_icon;
                    break;
                case 6:
                    id = R.drawable.card_discover_active_icon;
                    break;
            }
            cardTypeImgv.setImageResource(id);
        }
    }

    private boolean isValidCardNumber(String cardNumber) {
        // Only the Luhn checksum is tested here; length and prefix are not.
        boolean valid = luhnValidationCheck(cardNumber);
        if (!valid)
            Toast.makeText(activity, "Please select the correct type of credit card.", Toast.LENGTH_LONG).show();
        return valid;
    }

    private static void sendUpdateEvent() {
        // Observers receive the plain "WALLET_UPDATE" string. The method is static so the static
        // zip dialog can fire it too.
        ObserverHandler.getInstance().notifyObservers("WALLET_UPDATE");
    }

    private void readPreferences() {
    }

    private void savePreferences() {
    }

    /**
     * Walks the digits right to left, doubling every second one, and accepts when the total is a
     * multiple of 10. For "59": 9, then 5×2=10 → 1, total 10, so it is valid.
     */
    public static boolean luhnValidationCheck(String number) {

        int i;
        int sum = 0, diff;
        boolean alt = false;
        for (i = number.length() - 1; i >= 0; i--) {
            // Each character is parsed on its own, so spaces or dashes throw
            // NumberFormatException.
            diff = Integer.parseInt(number.substring(i, i + 1));
            if (alt) {
                diff *= 2;
                if (diff > 9) {
                    // Gives the digit sum of the doubled value, e.g. 7×2=14 → 14%10+1 = 5.
                    diff = (diff % 10) + 1;
                }
            }
            alt = !alt;
            sum += diff;
        }
        // An empty string skips the loop, leaves the sum at 0 and returns true.
        if (sum % 10 == 0) {
            return true;
        }
        return false;
    }

    /**
     * This only acts when the host layouts were captured and the view is still there (activity is
     * null after onDestroyView, so a late reply leaves a screen that is gone alone). It restores
     * the main layout, removes this fragment, clears the overlay container and then notifies the
     * dismiss callback.
     */
    public void destroy() {
        if (mainLayout != null && additionalMainLyt != null && activity != null) {
            mainLayout.setVisibility(View.VISIBLE);
            additionalMainLyt.setVisibility(View.GONE);

            removeFragmentInMain(this);
            additionalMainLyt.removeAllViews();

            if (onDismissCallback != null)
                onDismissCallback.onDismiss();
        }
    }

    private void removeFragmentInMain(Fragment childFragment) {
        if (fragmentManager == null) {
            // The manager is resolved lazily from activity, which destroy() checks is still set.
            fragmentManager = activity.getSupportFragmentManager();
        }
        if (childFragment != null && fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // commit schedules the removal on the fragment manager rather than running it
            // immediately.
            fragmentTransaction.remove(childFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onDestroyView() {
        // Keeps the progress dialog from outliving the view it belongs to.
        if (progressDialog != null && progressDialog.isActive()) {
            progressDialog.dismiss();
        }
        // Clearing activity makes late manager replies skip their toasts and makes destroy do
        // nothing.
        activity = null;
        super.onDestroyView();
    }

    public void setOnDismissDelegate(OnDismissCallback onDismissCallback) {
        // Has to be called before the view is created, because initControls reads this callback
        // only once, at that point.
        this.onDismissCallback = onDismissCallback;
    }
}
