/*
 * Drives three day, hour and minute wheels from a price list keyed by duration in minutes, and
 * reports the price of the selected duration. setParametersFromServer parses and orders the
 * durations, derives the minute step and the longest duration, builds the wheel contents through
 * the base refreshWheels, which calls the three refresh*Wheel overrides, and then prices the zero
 * selection. Each later wheel change comes back through afterOnWheelRefresh, which rebuilds the
 * wheels and rounds the selected duration to a listed one before pricing it. Unless smooth wheels
 * are requested, the wheels are snapped onto that listed duration.
 */
package com.garrovik.mobileapp.utils.gui;

import android.content.Context;
import android.util.Log;

import com.activeandroid.util.NaturalOrderComparator;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PricesListWheelController extends WheelController {

    /**
     * Price for each listed duration, keyed by minutes; the values are divided by 100 when
     * reported.
     */
    private HashMap<Integer, Integer> pricesList;

    /**
     * When true, the hour and minute wheels offer the full 0 to 23 and 0 to 59 ranges away from
     * the last day, and the selection is not snapped to a listed duration.
     */
    private boolean smoothWheelsRequested;
    /**
     * The scans below walk this list from the front to round up and from the back to round down,
     * so they rely on it being ascending.
     */
    private ArrayList<Integer> sortedDurations;
    /**
     * Largest listed duration, or 0 when the list is empty; it bounds the days wheel and the hours
     * and minutes of the last day.
     */
    private int maxMinutesDuration;

    public PricesListWheelController(Context context, WheelView daysWheel, WheelView hoursWheel, WheelView minutesWheel) {
        super(context, daysWheel, hoursWheel, minutesWheel);}

    public void setParametersFromServer(HashMap<String, Integer> pricesList, boolean smoothWheelsRequested) {
        this.pricesList = new HashMap<>();
        if (pricesList != null) {
            for (Map.Entry<String, Integer> parameter : pricesList.entrySet()) {
                // Keys arrive as strings; a key that is not an integer throws
                // NumberFormatException here.
                this.pricesList.put(Integer.valueOf(parameter.getKey()), parameter.getValue());
            }
        }
        sortedDurations = new ArrayList<>(this.pricesList.keySet());
        Collections.sort(sortedDurations, new NaturalOrderComparator());

        // Minute step of the minutes wheel: the greatest value that divides every listed duration.
        this.calcInterval = maxCommonDivider(sortedDurations);
        this.maxMinutesDuration = 0;
        if (sortedDurations.size() > 0)
            this.maxMinutesDuration = sortedDurations.get(sortedDurations.size() - 1);
        this.smoothWheelsRequested = smoothWheelsRequested;

        // Order matters: wheel contents must exist before positions are reset, and refreshPrice
        // returns early while any adapter is null. With delta 0 the price is rounded down, so a
        // list without a 0 key sends the wheels to zero and reports 0.
        refreshWheels();
        resetWheels();
        refreshPrice(0);
    }

    private void resetWheels() {
        daysWheel.setCurrentItem(0);
        hoursWheel.setCurrentItem(0);
        minutesWheel.setCurrentItem(0);
    }

    /**
     * Counts down from the first element, the smallest when the list is ascending, until a value
     * divides every element. Example: 30, 45, 90 tries 30, 29 and so on, and stops at 15. Returns
     * 0 for an empty list and stops at 1 at the latest.
     */
    private int maxCommonDivider(ArrayList<Integer> arrayList) {
        int result = 0;
        if (arrayList.size() > 0) {
            boolean found = false;
            result = arrayList.get(0);
            while (result > 1 && !found) {
                found = true;
                for (Integer aInt : arrayList) {
                    if (aInt % result != 0) {
                        found = false;
                        result--;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the values last set by loadDaysHoursMinutes or jumpToDuration, not the wheel indices.
     */
    private int getDurationInMinutes() {
        return mins + hours * MINS_IN_HOUR + days * HOURS_IN_DAY * MINS_IN_HOUR;
    }

    @Override
    protected void refreshPrice(int delta) {
        if (daysWheelAdapter == null ||
                hoursWheelAdapter == null ||
                minutesWheelAdapter == null)
            return;
        loadDaysHoursMinutes();
        Integer selectableDuration;
        // A positive delta rounds the selection up to the first listed duration not below it; zero
        // or negative rounds down to the last one not above it. Example with 30, 60 and 120 listed
        // and 90 selected: moving up picks 120, moving down picks 60.
        if (delta > 0)
            selectableDuration = getFirstGreaterDuration(getDurationInMinutes());
        else
            selectableDuration = getFirstLesserDuration(getDurationInMinutes());
        Log.d("WHEELS", "refreshPrice(" + delta + "): getDurationInMinutes() = " + getDurationInMinutes() + ": selectableDuration = " + selectableDuration);
        float costToPay = 0;
        if (selectableDuration != null) {
            Integer paymentInt = pricesList.get(selectableDuration);
            if (paymentInt != null) {
                if (!smoothWheelsRequested)
                    jumpToDuration(selectableDuration);
                // Prices are integer hundredths, so 250 is reported as 2.5.
                costToPay = (float) paymentInt / 100;
            } else
                jumpToDuration(null);
        }
        // When rounding up starts at 0 or passes the longest duration, nothing is selected and the
        // reported price stays 0.
        if (onPriceRefresher != null)
            onPriceRefresher.onPriceRefresh(costToPay);
    }

    private Integer getFirstGreaterDuration(int duration) {
        if (duration == 0)
            return null;
        for (Integer listedDuration : sortedDurations)
            if (duration <= listedDuration)
                return listedDuration;
        return null;
    }

    private Integer getFirstLesserDuration(int duration) {
        if (duration == 0)
            return 0;
        for (int i = sortedDurations.size() - 1; i >= 0; i--) {
            Integer listedDuration = sortedDurations.get(i);
            if (duration >= listedDuration)
                return listedDuration;
        }
        return 0;
    }

    /**
     * Returns the last listed duration below compareDuration + step, or compareDuration itself
     * when the first listed one is not below that sum.
     */
    private int getNearestMaxDuration(int compareDuration, int step) {
        int result = compareDuration;
        for (Integer listedDuration : sortedDurations) {
            if (compareDuration + step > listedDuration)
                result = listedDuration;
            else
                break;
        }
        return result;
    }

    @Override
    void refreshDaysWheel() {
        // Days run from 0 to the whole days in the longest duration; 3000 minutes is 50 hours,
        // giving 0, 1, 2.
        daysWheelAdapter = new ArrayWheelAdapter<>(context, getIntegerList((maxMinutesDuration / MINS_IN_HOUR) / HOURS_IN_DAY, 1));
        daysWheel.setViewAdapter(daysWheelAdapter);
    }

    @Override
    void refreshHoursWheel() {
        int hoursMaxToShow;
        // On the last day the hours stop at the remainder of the longest duration: 3000 minutes
        // gives 50 % 24 = 2.
        if (daysWheel.getCurrentItemIndex() >= daysWheelAdapter.getItemsCount() - 1)
            hoursMaxToShow = (maxMinutesDuration / MINS_IN_HOUR) % HOURS_IN_DAY;
        else if (smoothWheelsRequested)
            hoursMaxToShow = 23;
        else {
            int compareDuration = daysWheel.getCurrentItemIndex() * HOURS_IN_DAY * MINS_IN_HOUR;
            int step = HOURS_IN_DAY * MINS_IN_HOUR;
            // Example: on day 1 with 1500 and 2000 listed, the limit comes from 2000, which is 33
            // hours, shown as 9.
            int nearestMaxDuration = getNearestMaxDuration(compareDuration, step);
            hoursMaxToShow = (nearestMaxDuration / MINS_IN_HOUR) % HOURS_IN_DAY;
        }
        hoursWheelAdapter = new ArrayWheelAdapter<>(context, getIntegerList(hoursMaxToShow, 1));
        hoursWheel.setViewAdapter(hoursWheelAdapter);
    }

    @Override
    void refreshMinutesWheel() {
        int minutesMaxToShow;
        // Only the last hour of the last day is limited by the longest duration's leftover
        // minutes; 3000 minutes leaves 0, so the wheel holds only 0.
        if (daysWheel.getCurrentItemIndex() >= daysWheelAdapter.getItemsCount() - 1
                && hoursWheel.getCurrentItemIndex() >= hoursWheelAdapter.getItemsCount() - 1)
            minutesMaxToShow = maxMinutesDuration % MINS_IN_HOUR;
        else if (smoothWheelsRequested)
            minutesMaxToShow = 59;
        else {
            int compareDuration = daysWheel.getCurrentItemIndex() * HOURS_IN_DAY * MINS_IN_HOUR + hoursWheel.getCurrentItemIndex() * MINS_IN_HOUR;
            int nearestMaxDuration = getNearestMaxDuration(compareDuration, MINS_IN_HOUR);
            minutesMaxToShow = nearestMaxDuration % MINS_IN_HOUR;
        }
        // Minutes step by calcInterval, which lets jumpToDuration turn minutes into an index by
        // dividing.
        minutesWheelAdapter = new ArrayWheelAdapter<>(context, getIntegerList(minutesMaxToShow, calcInterval));
        minutesWheel.setViewAdapter(minutesWheelAdapter);
    }

    @Override
    protected void afterOnWheelRefresh(int delta) {
        // Wheels are rebuilt before pricing because a change can shrink a wheel;
        // loadDaysHoursMinutes then reads 0 for an index past its new end.
        refreshWheels();
        refreshPrice(delta);
    }

    @Override
    public int getSessionDuration() {
        return getDurationInMinutes();
    }

    @Override
    public int getSessionCalculatedDuration() {
        return getSessionDuration();
    }

    @Override
    public void destroy() {
        // The base class releases wheels and adapters first, then the price map is emptied.
        super.destroy();
        if (pricesList != null)
            pricesList.clear();
    }

    @Override
    public int getSessionDays() {
        // No day count or cycle count is kept here, so both report 0.
        return 0;
    }

    @Override
    public int getSessionCycles() {
        return 0;
    }
}
