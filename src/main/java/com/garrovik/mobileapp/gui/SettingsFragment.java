/*
 * Shows the app's settings screen: three groups of four toggle buttons that each act as a
 * single-choice set (expiration period, promotion distance, storing period), two on/off toggles,
 * and rows for feedback email, log sending, terms and logout. Each group's listener remembers its
 * checked button, restyles the old and new button and writes the checked button's view id to a
 * preference. The get methods read those ids back on every view build to re-check the saved
 * buttons. Distance and storing changes only raise flags, and their follow-up runs once in
 * onDestroyView, while the two on/off toggles save and post reload notifications on every change.
 */
package com.garrovik.mobileapp.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.synerex.libs.sys.utils.ObserverHandler;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.utils.LogSender;
import com.garrovik.mobileapp.utils.Preferences;

public class SettingsFragment extends Fragment {

    private MainActivity activity;
    private LinearLayout fragmentView;
    private LayoutInflater inflater;
    /**
     * Four-button single-choice groups: time* buttons for prior_expiration_pref, mile* for
     * promo_distance_pref and days* for storing_transaction_pref.
     */
    private ToggleButton days7Tog, days30Tog, days60Tog, days90Tog, time15MinBtn, time30MinBtn, time45MinBtn, timeOffBtn, mile1Tog, mile2Tog, mile5Tog, mileOffTog;
    private ToggleButton showActiveParkingTgl, show24HoursTgl;
    private RelativeLayout sendFeedbackLyt, systemLogsLyt, showActiveParkingLyt, show24HoursLyt, termsAndConditionsLyt;
    private Button logoutBtn;
    /**
     * Set when the user checks a storing-period or distance button, then read and cleared in
     * onDestroyView, so the follow-up runs once per view rather than once per tap.
     */
    private boolean isStoringTransChange, isDistanceChange;
    private LogSender logSender;
    private ObserverHandler observerHandler;
    private Preferences preferences;
    /**
     * Nulled in onDestroyView, so each new view gets fresh listeners whose remembered checked
     * button starts at null.
     */
    private CompoundButton.OnCheckedChangeListener periodButtonListener, distanceButtonListener, storingButtonListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) getActivity();

        this.inflater = inflater;
        fragmentView = (LinearLayout) inflater.inflate(R.layout.settings_tab, container, false);

        initControls();

        // The reset must come after initControls. Restoring the saved buttons calls
        // setChecked(true), which runs the distance and storing listeners and sets these flags, so
        // without it every visit would count as a change.
        isStoringTransChange = false;
        isDistanceChange = false;

        return fragmentView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The clearing runs here once per view, using whichever storing period was saved last;
        // preferences was created while the view was built.
        if (isStoringTransChange) {
            isStoringTransChange = false;
            Transaction.clearStoringByPref(preferences);
        }

        if (isDistanceChange) {
            // If the activity is gone the flag is left set, but onCreateView clears it on the next
            // build.
            if (activity != null) {
                isDistanceChange = false;
                activity.refreshHotPromotions();
                refreshObserver();
            }
        }

        // Dropping these makes the next onCreateView build new listeners and a new Preferences
        // object for the current activity.
        observerHandler = null;
        periodButtonListener = null;
        distanceButtonListener = null;
        storingButtonListener = null;
        preferences = null;
    }

    private void initControls() {

        timeOffBtn = fragmentView.findViewById(R.id.time_off_btn);
        time15MinBtn = fragmentView.findViewById(R.id.time_15_min_btn);
        time30MinBtn = fragmentView.findViewById(R.id.time_30_min_btn);
        time45MinBtn = fragmentView.findViewById(R.id.time_45_min_btn);

        mileOffTog = fragmentView.findViewById(R.id.off_mile_tog);
        mile1Tog = fragmentView.findViewById(R.id.mile1_tog);
        mile2Tog = fragmentView.findViewById(R.id.mile2_tog);
        mile5Tog = fragmentView.findViewById(R.id.mile5_tog);

        days7Tog = fragmentView.findViewById(R.id.days_7_tog);
        days30Tog = fragmentView.findViewById(R.id.days_30_tog);
        days60Tog = fragmentView.findViewById(R.id.days_60_tog);
        days90Tog = fragmentView.findViewById(R.id.days_90_tog);

        showActiveParkingTgl = fragmentView.findViewById(R.id.show_active_parking_tgl);
        show24HoursTgl = fragmentView.findViewById(R.id.show_24_hours_tgl);

        sendFeedbackLyt = fragmentView.findViewById(R.id.send_feedback_lyt);
        systemLogsLyt = fragmentView.findViewById(R.id.system_logs_lyt);
        showActiveParkingLyt = fragmentView.findViewById(R.id.show_active_parking_lyt);
        show24HoursLyt = fragmentView.findViewById(R.id.show_24_hours_lyt);
        termsAndConditionsLyt = fragmentView.findViewById(R.id.terms_and_conditions_lyt);
        logoutBtn = fragmentView.findViewById(R.id.logout_btn);

        if (periodButtonListener == null) {
            periodButtonListener = new CompoundButton.OnCheckedChangeListener() {

                // The button checked in this group, or null when none is.
                private CompoundButton lastBtn;

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Example: 15 min is checked and 30 min is tapped. Unchecking 15 re-enters the
                    // else branch, which grays 15, clears lastBtn and saves -1; back here lastBtn
                    // is already null, so the second unCheckedChanged does nothing, then 30
                    // becomes lastBtn, turns white and its id is saved.
                    if (isChecked) {

                        if (lastBtn != null) {
                            lastBtn.setChecked(false);
                            unCheckedChanged(lastBtn);
                        }

                        lastBtn = buttonView;
                        lastBtn.setTextAppearance(activity, R.style.text_white);
                        lastBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.white_shadow));
                    } else {

                        // Tapping the checked button again unchecks it and leaves no button
                        // chosen. The -1 that is then saved matches no case in getExpirationTime,
                        // so nothing is checked on the next load.
                        unCheckedChanged(lastBtn);
                        lastBtn = null;
                    }

                    // Stores the checked button's view id, or -1 when lastBtn is null.
                    saveToggButton(lastBtn, "prior_expiration_pref");
                }

                private void unCheckedChanged(CompoundButton lastBtn) {

                    if (lastBtn != null) {
                        lastBtn.setTextAppearance(activity, R.style.text_gray);
                        lastBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.gray_shadow_color));
                    }
                }
            };
        }

        time15MinBtn.setOnCheckedChangeListener(periodButtonListener);
        time30MinBtn.setOnCheckedChangeListener(periodButtonListener);
        time45MinBtn.setOnCheckedChangeListener(periodButtonListener);
        timeOffBtn.setOnCheckedChangeListener(periodButtonListener);

        if (distanceButtonListener == null) {
            distanceButtonListener = new CompoundButton.OnCheckedChangeListener() {

                private CompoundButton lastBtn;

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {

                        if (lastBtn != null) {
                            lastBtn.setChecked(false);
                            unCheckedChanged(lastBtn);
                        }

                        lastBtn = buttonView;
                        lastBtn.setTextAppearance(activity, R.style.text_white);
                        lastBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.white_shadow));

                        // Set on every check, including the one getPromotionsDistance makes while
                        // the view is built.
                        isDistanceChange = true;

                    } else {
                        unCheckedChanged(lastBtn);
                        lastBtn = null;
                    }

                    saveToggButton(lastBtn, "promo_distance_pref");
                }

                private void unCheckedChanged(CompoundButton lastBtn) {

                    if (lastBtn != null) {
                        lastBtn.setTextAppearance(activity, R.style.text_gray);
                        lastBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.gray_shadow_color));
                    }
                }
            };
        }

        mileOffTog.setOnCheckedChangeListener(distanceButtonListener);
        mile1Tog.setOnCheckedChangeListener(distanceButtonListener);
        mile2Tog.setOnCheckedChangeListener(distanceButtonListener);
        mile5Tog.setOnCheckedChangeListener(distanceButtonListener);

        if (storingButtonListener == null) {
            storingButtonListener = new CompoundButton.OnCheckedChangeListener() {

                private CompoundButton lastBtn;

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {

                        if (lastBtn != null) {
                            lastBtn.setChecked(false);
                            unCheckedChanged(lastBtn);
                        }

                        lastBtn = buttonView;
                        lastBtn.setTextAppearance(activity, R.style.text_white);
                        lastBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.white_shadow));

                        // Also set by the restore in getStoringTransaction, which onCreateView's
                        // reset undoes.
                        isStoringTransChange = true;
                    } else {
                        unCheckedChanged(lastBtn);
                        lastBtn = null;
                    }

                    saveToggButton(lastBtn, "storing_transaction_pref");
                }

                private void unCheckedChanged(CompoundButton lastBtn) {

                    if (lastBtn != null) {
                        lastBtn.setTextAppearance(activity, R.style.text_gray);
                        lastBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.gray_shadow_color));
                    }
                }
            };
        }

        days7Tog.setOnCheckedChangeListener(storingButtonListener);
        days30Tog.setOnCheckedChangeListener(storingButtonListener);
        days60Tog.setOnCheckedChangeListener(storingButtonListener);
        days90Tog.setOnCheckedChangeListener(storingButtonListener);

        sendFeedbackLyt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipient addresses; only the support address is
                // filled in, with no subject or body.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});

                // If no app handles the send intent, startActivity throws and the exception is
                // only printed, so the tap shows nothing.
                try {
                    startActivity(emailIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        systemLogsLyt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Created on the first tap and kept for the fragment's life, since onDestroyView
                // does not clear it.
                if (logSender == null) {
                    logSender = new LogSender(activity);
                }

                logSender.sendLogToSupport();
            }
        });

        // CompoundButton calls this only when the checked state actually changes, so restoring a
        // stored false in getPreferences does not run it and the toggle keeps its layout styling.
        showActiveParkingTgl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                refreshToggle(showActiveParkingTgl);

                // Unlike the button groups, the save and both reload notifications happen at once,
                // not in onDestroyView.
                setPreferences("show_active_parking", showActiveParkingTgl.isChecked());

                refreshObserver();
            }
        });

        showActiveParkingLyt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A tap anywhere on the row flips the toggle, and setChecked also runs the
                // toggle's own listener above.
                showActiveParkingTgl.setChecked(!showActiveParkingTgl.isChecked());

                refreshToggle(showActiveParkingTgl);

                setPreferences("show_active_parking", showActiveParkingTgl.isChecked());

                refreshObserver();
            }
        });

        show24HoursTgl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                refreshToggle(show24HoursTgl);

                setPreferences("show_24_hours_parking", show24HoursTgl.isChecked());

                refreshObserver();
            }
        });

        show24HoursLyt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same row-to-toggle handling as the active-parking row, for the 24-hour
                // preference.
                show24HoursTgl.setChecked(!show24HoursTgl.isChecked());

                refreshToggle(show24HoursTgl);

                setPreferences("show_24_hours_parking", show24HoursTgl.isChecked());

                refreshObserver();
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // activity is null if getActivity returned null when the view was created.
                if (activity != null) {
                    activity.logout();
                }
            }
        });

        termsAndConditionsLyt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, TermsConditionsActivity.class);
                startActivity(intent);
            }
        });


        // These run after all listeners are attached, so each setChecked(true) goes through the
        // group listeners, which record the button as lastBtn and write the same id back to
        // preferences.
        getExpirationTime();

        getPromotionsDistance();

        getStoringTransaction();

        getPreferences();
    }

    private void getExpirationTime() {

        if (preferences == null) {
            preferences = new Preferences(activity);
        }

        // Defaults to the 15-minute button when nothing is saved; a stored id that matches none of
        // the four, such as -1, leaves all unchecked.
        switch (preferences.getInt("prior_expiration_pref", R.id.time_15_min_btn)) {

            case R.id.time_15_min_btn:
                setToggButton(time15MinBtn);
                break;
            case R.id.time_30_min_btn:
                setToggButton(time30MinBtn);
                break;
            case R.id.time_45_min_btn:
                setToggButton(time45MinBtn);
                break;
            case R.id.time_off_btn:
                setToggButton(timeOffBtn);
                break;
        }
    }

    private void getPromotionsDistance() {

        if (preferences == null) {
            preferences = new Preferences(activity);
        }

        // Defaults to the 1-mile button when nothing is saved.
        switch (preferences.getInt("promo_distance_pref", R.id.mile1_tog)) {

            case R.id.off_mile_tog:
                setToggButton(mileOffTog);
                break;
            case R.id.mile1_tog:
                setToggButton(mile1Tog);
                break;
            case R.id.mile2_tog:
                setToggButton(mile2Tog);
                break;
            case R.id.mile5_tog:
                setToggButton(mile5Tog);
                break;
        }
    }

    /**
     * Checking the button runs its group listener, which styles and saves it. The direct styling
     * here also covers a button that is already checked, for which setChecked fires no listener.
     */
    private void setToggButton(ToggleButton toggBtn) {

        if (toggBtn != null) {
            toggBtn.setChecked(true);
            toggBtn.setTextAppearance(activity, R.style.text_white);
            toggBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.white_shadow));
        }
    }

    /**
     * A null view saves -1, meaning no button in the group is chosen.
     */
    private void saveToggButton(View view, String pref) {

        if (preferences == null) {
            preferences = new Preferences(activity);
        }

        int id = view != null ? view.getId() : -1;
        preferences.putInt(pref, id);
    }

    private void getStoringTransaction() {

        if (preferences == null) {
            preferences = new Preferences(activity);
        }

        // Defaults to the 30-day button when nothing is saved.
        switch (preferences.getInt("storing_transaction_pref", R.id.days_30_tog)) {

            case R.id.days_7_tog:
                setToggButton(days7Tog);
                break;
            case R.id.days_30_tog:
                setToggButton(days30Tog);
                break;
            case R.id.days_60_tog:
                setToggButton(days60Tog);
                break;
            case R.id.days_90_tog:
                setToggButton(days90Tog);
                break;
        }
    }

    private void getPreferences() {

        if (preferences == null) {
            preferences = new Preferences(activity);
        }

        showActiveParkingTgl.setChecked(preferences.getBoolean("show_active_parking"));
        show24HoursTgl.setChecked(preferences.getBoolean("show_24_hours_parking"));
    }

    private void setPreferences(String pref, boolean value) {

        if (preferences == null) {
            preferences = new Preferences(activity);
        }

        preferences.putBoolean(pref, value);
    }

    /**
     * Moves the label with padding as well as restyling: checked puts 10 px on the right,
     * unchecked puts 10 px on the left.
     */
    private void refreshToggle(ToggleButton toggBtn) {

        if (preferences == null) {
            preferences = new Preferences(activity);
        }

        if (toggBtn.isChecked()) {
            toggBtn.setPadding(0, 0, 10, 0);
            toggBtn.setTextAppearance(activity, R.style.text_white);
            toggBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.white_shadow));
        } else {
            toggBtn.setPadding(10, 0, 0, 0);
            toggBtn.setTextAppearance(activity, R.style.text_gray);
            toggBtn.setShadowLayer(1, 1, 1, ContextCompat.getColor(activity, R.color.gray_shadow_color));
        }
    }

    /**
     * Posts two named events through the shared ObserverHandler instance, which is fetched once
     * and cached until onDestroyView drops it.
     */
    private void refreshObserver() {

        if (observerHandler == null) {
            observerHandler = ObserverHandler.getInstance();
        }

        observerHandler.notifyObservers("PARKING_ZONES_RELOAD");
        observerHandler.notifyObservers("VALIDATION_RELOAD");
    }
}
