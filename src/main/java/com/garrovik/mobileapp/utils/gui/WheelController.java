/*
 * Shared base for controllers that turn three wheels for days, hours and minutes into a duration
 * and a price. The two static builders create a concrete controller, attach the price callback and
 * only then pass the server data, so the callback receives the first price. The constructor
 * installs one change listener on all three wheels. That listener rebuilds the lower wheels when a
 * wheel enters or leaves its last item, then hands the index change to afterOnWheelRefresh.
 * Subclasses supply wheel contents and pricing, using getIntegerList, loadDaysHoursMinutes and
 * jumpToDuration to convert between wheel positions and day, hour and minute values.
 */
package com.garrovik.mobileapp.utils.gui;

import android.content.Context;
import android.util.Log;

import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ParkingCostGson;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.OnWheelChangedListener;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class WheelController {

    final static int HOURS_IN_DAY = 24;
    final static int MINS_IN_HOUR = 60;

    protected Context context;
    WheelView daysWheel, hoursWheel, minutesWheel;

    ArrayWheelAdapter<Integer> daysWheelAdapter;
    ArrayWheelAdapter<Integer> hoursWheelAdapter;
    ArrayWheelAdapter<Integer> minutesWheelAdapter;

    /**
     * Selected values rather than wheel indices; loadDaysHoursMinutes and jumpToDuration write
     * them.
     */
    int days;
    int hours;
    int mins;
    /**
     * Minute step of the minutes wheel; when it is 0, jumpToDuration puts the minutes wheel at
     * index 0.
     */
    int calcInterval;
    int cycle;

    OnPriceRefresher onPriceRefresher;

    public static LegacyWheelController buildByParkingCost(Context context, WheelView daysWheel, WheelView hoursWheel, WheelView minutesWheel, int minutesFactor, ArrayList<ParkingCostGson> parkingCosts, ArrayList<Integer> overridePeriods, OnPriceRefresher onPriceRefresher) {
        LegacyWheelController legacyWheelController = new LegacyWheelController(context, daysWheel, hoursWheel, minutesWheel);
        legacyWheelController.onPriceRefresher = onPriceRefresher;
        legacyWheelController.setParametersFromServer(minutesFactor, parkingCosts, overridePeriods);
        return legacyWheelController;
    }

    public static PricesListWheelController buildByParkingList(Context context, WheelView daysWheel, WheelView hoursWheel, WheelView minutesWheel, HashMap<String, Integer> parkingList, boolean smoothWheels, OnPriceRefresher onPriceRefresher) {
        PricesListWheelController pricesListWheelController = new PricesListWheelController(context, daysWheel, hoursWheel, minutesWheel);
        pricesListWheelController.onPriceRefresher = onPriceRefresher;
        pricesListWheelController.setParametersFromServer(parkingList, smoothWheels);
        return pricesListWheelController;
    }

    /**
     * The wheels must be non-null here because the listener is attached at once; the adapters stay
     * null until a subclass builds them.
     */
    public WheelController(Context context, WheelView daysWheel, WheelView hoursWheel, WheelView minutesWheel) {
        this.context = context;
        this.daysWheel = daysWheel;
        this.hoursWheel = hoursWheel;
        this.minutesWheel = minutesWheel;
        days = 0;
        hours = 0;
        mins = 0;
        calcInterval = 0;
        cycle = 0;
        initOnWheelChangedListener();
    }

    void refreshWheels() {
        refreshDaysWheel();
        refreshHoursWheel();
        refreshMinutesWheel();
    }

    /**
     * Builds 0 to max inclusive in steps of interval, e.g. max 50 and interval 15 give 0, 15, 30,
     * 45; a non-positive max or interval gives the single item 0.
     */
    Integer[] getIntegerList(int max, int interval) {
        List<Integer> intList = new ArrayList<>();
        if (max > 0 && interval > 0) {
            for (int i = 0; i <= max; i += interval)
                intList.add(i);
        } else
            intList.add(0);
        return intList.toArray(new Integer[0]);
    }

    /**
     * Splits minutes into parts, e.g. 1530 gives 1 day, 1 hour and 30 minutes. The day and hour
     * values double as indices because those wheels count from 0 in steps of 1; with a step of 15
     * the minutes index is 30 / 15 = 2. Null moves all three to zero.
     */
    void jumpToDuration(Integer duration) {
        if (duration != null) {
            days = ((duration / MINS_IN_HOUR) / HOURS_IN_DAY);
            hours = ((duration / MINS_IN_HOUR) % HOURS_IN_DAY);
            mins = duration % MINS_IN_HOUR;
        } else {
            days = 0;
            hours = 0;
            mins = 0;
        }
        daysWheel.setCurrentItemUnattended(days);
        hoursWheel.setCurrentItemUnattended(hours);
        if (calcInterval == 0)
            minutesWheel.setCurrentItemUnattended(0);
        else
            minutesWheel.setCurrentItemUnattended(mins / calcInterval);
    }

    private void initOnWheelChangedListener() {
        // Clearing first leaves each wheel with only this controller's listener.
        daysWheel.clearChangingListeners();
        hoursWheel.clearChangingListeners();
        minutesWheel.clearChangingListeners();
        OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                Log.d("WHEELS", wheel.getName() + ": onChange(" + oldValue + ", " + newValue + ")");
                int wheelId = wheel.getId();
                if (wheelId == R.id.days_wheel) {
                    // The hours and minutes on the last day are limited differently, so moving
                    // onto or off the last day means rebuilding the lower wheels.
                    int oldMaxIndex = daysWheelAdapter.getItemsCount() - 1;
                    if (oldMaxIndex == oldValue || oldMaxIndex == newValue) {
                        refreshHoursWheel();
                        refreshMinutesWheel();
                    }
                } else if (wheelId == R.id.hours_wheel) {
                    int oldMaxIndex = hoursWheelAdapter.getItemsCount() - 1;
                    int daysWheelMaxIndex = daysWheelAdapter.getItemsCount() - 1;
                    if (oldMaxIndex == oldValue || oldMaxIndex == newValue) {
                        // The minutes wheel is rebuilt here only when the days wheel has at most
                        // two items.
                        if (daysWheelMaxIndex <= 1)
                            refreshMinutesWheel();
                    }
                }
                // The sign of the index change tells the subclass whether to round the duration up
                // or down.
                afterOnWheelRefresh(newValue - oldValue);
            }
        };
        daysWheel.addChangingListener(onWheelChangedListener);
        hoursWheel.addChangingListener(onWheelChangedListener);
        minutesWheel.addChangingListener(onWheelChangedListener);
    }

    abstract void afterOnWheelRefresh(int delta);

    abstract void refreshDaysWheel();

    abstract void refreshHoursWheel();

    abstract void refreshMinutesWheel();

    protected abstract void refreshPrice(int delta);

    /**
     * Parses the displayed text of each wheel's current item. An index past the end of a shrunken
     * adapter yields 0, and any text that fails to parse sets all three values to 0. All adapters
     * must already be built.
     */
    void loadDaysHoursMinutes() {
        try {
            int daysIndex = daysWheel.getCurrentItemIndex();
            if (daysIndex < daysWheelAdapter.getItemsCount())
                days = Integer.parseInt(daysWheelAdapter.getItemText(daysIndex).toString());
            else
                days = 0;
            int hoursIndex = hoursWheel.getCurrentItemIndex();
            if (hoursIndex < hoursWheelAdapter.getItemsCount())
                hours = Integer.parseInt(hoursWheelAdapter.getItemText(hoursIndex).toString());
            else
                hours = 0;
            int minsIndex = minutesWheel.getCurrentItemIndex();
            if (minsIndex < minutesWheelAdapter.getItemsCount())
                mins = Integer.parseInt(minutesWheelAdapter.getItemText(minsIndex).toString());
            else
                mins = 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            days = hours = mins = 0;
        }
    }

    public void setOnPriceRefresher(OnPriceRefresher onPriceRefresher) {
        this.onPriceRefresher = onPriceRefresher;
    }

    /**
     * After this the controller holds no views, adapters, context or callback.
     */
    public void destroy() {
        onPriceRefresher = null;
        daysWheel = hoursWheel = minutesWheel = null;
        context = null;
        daysWheelAdapter = hoursWheelAdapter = minutesWheelAdapter = null;
    }

    public abstract int getSessionDuration();

    public abstract int getSessionCycles();

    public abstract int getSessionDays();

    public abstract int getSessionCalculatedDuration();

    /**
     * Receives the price of the current selection; the price-list controller passes hundredths
     * already divided by 100.
     */
    public interface OnPriceRefresher {
        void onPriceRefresh(float newPrice);
    }
}
