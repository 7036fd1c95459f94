/*
 * Turns the days, hours and minutes chosen on three wheels into a parking price, a cycle count and
 * a duration, using price tables from the server. setParametersFromServer must run first: it
 * stores the charge interval and the per-step and per-day price lists, sizes the wheels and prices
 * the initial selection. Each wheel change reaches refreshPrice through afterOnWheelRefresh.
 * refreshPrice rounds the minutes up to the table's step, looks up the matching step price and
 * adds a day price, then the cycle count is recomputed from the rounded minutes.
 */
package com.garrovik.mobileapp.utils.gui;

import android.content.Context;

import com.garrovik.mobileapp.data.ParkingCostGson;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LegacyWheelController extends WheelController {

    private ArrayList<ParkingCostGson> parkingCostList;
    private ArrayList<Integer> parkingCostDayList;

    private int maxHours = 0;
    private int maxDays = 0;

    public LegacyWheelController(Context context, WheelView daysWheel, WheelView hoursWheel, WheelView minutesWheel) {
        super(context, daysWheel, hoursWheel, minutesWheel);
    }

    public void setParametersFromServer(int calcInterval,
                                        ArrayList<ParkingCostGson> parkingCostList, ArrayList<Integer> parkingCostDayList) {

        this.calcInterval = calcInterval;

        if(parkingCostDayList == null){
            parkingCostDayList = new ArrayList<>();
        }

        if(parkingCostList == null){
            parkingCostList = new ArrayList<>();
        }

        // Hours covered by the per-step table, truncated. For example, 10 entries at a 15-minute
        // interval cover 150 minutes, which gives 2 hours.
        this.maxHours = parkingCostList.size() * calcInterval / MINS_IN_HOUR;

        this.maxDays = parkingCostDayList.size();

        // A minute table that reaches a full day with no day prices still gets one day on the days
        // wheel.
        if(this.maxHours >= HOURS_IN_DAY && this.maxDays == 0){
            this.maxDays = 1;
        }

        // set parking cost gson list and integers (cost list)
        this.parkingCostList = parkingCostList;
        this.parkingCostDayList = parkingCostDayList;

        refreshWheels();

        refreshPrice(0);
    }

    @Override
    protected void refreshPrice(int delta) {

        if(daysWheelAdapter != null && hoursWheelAdapter != null && minutesWheelAdapter != null) {

            loadDaysHoursMinutes();

            int totalCost = 0;
            float cost;
            ParkingCostGson parkingCost;

            // With a one-day table and one day chosen, the day is folded into minutes so that its
            // price comes from the minute table. Hours are not added in this branch.
            if (this.maxHours == HOURS_IN_DAY && days == 1) {
                // count 24 hours as 1440 mins then add
                mins += HOURS_IN_DAY * MINS_IN_HOUR;

                days = 0;
            }else{
                // calculate roughly estimated fee (minute-based fees only)
                this.mins = hours * MINS_IN_HOUR + mins;
            }

            if (parkingCostList != null && !parkingCostList.isEmpty()) {

                int step = parkingCostList.get(0).time;
                // Rounds minutes up to the first entry's step, e.g. step 15 and 50 minutes give
                // 60. The rounded value stays in mins and also feeds refreshCycle.
                if (step > 0 && mins % step > 0){
                    mins += step - mins % step;
                }

                for (Iterator<ParkingCostGson> it = parkingCostList.iterator(); it.hasNext(); ) {
                    parkingCost = it.next();
                    // Only an exact time match sets a price. With no match, the minute part stays
                    // 0.
                    if (parkingCost.time == mins) {
                        totalCost = parkingCost.cost;
                        break;
                    }
                }
            }
            
            if(days > 0 && this.parkingCostDayList.size() > 0) {
                // Day n is priced from entry n-1, and more days than entries reuse the last entry.
                if(this.parkingCostDayList.size() >= days) {
                    totalCost += this.parkingCostDayList.get(days - 1);
                }else{
                    // more days user input than exists in parkingCostDayList
                    totalCost += this.parkingCostDayList.get(this.parkingCostDayList.size() - 1);
                }
            }

            // The integer total is divided by 100, e.g. 250 becomes 2.5.
            cost = totalCost / 100.f;

            if(onPriceRefresher != null){
                onPriceRefresher.onPriceRefresh(cost);
            }
        }

        refreshCycle();
    }

    private void refreshCycle() {
        int cyclesIncrement = 0;
        this.cycle = 0;

        if (this.calcInterval != 0) {
            // Ceiling of mins over the interval: 50 minutes at an interval of 15 give 3.33, so 3
            // plus 1 gives 4 cycles. An interval of 0 leaves 0 cycles.
            if ((float) this.mins / this.calcInterval - (int) ((float) this.mins / this.calcInterval) > 0) {
                cyclesIncrement = 1;
            } else {
                cyclesIncrement = 0;
            }
            this.cycle = (int) ((float) this.mins / this.calcInterval) + cyclesIncrement;
        }
    }

    @Override
    public int getSessionCycles() {
        return this.cycle;
    }

    @Override
    public int getSessionDays() {
        return this.days;
    }

    @Override
    public int getSessionCalculatedDuration() {
        // Minutes covered: cycles times the interval plus a full day per day. For example, 4
        // cycles of 15 with 1 day give 60 + 1440 = 1500.
        return this.calcInterval * this.cycle + HOURS_IN_DAY * MINS_IN_HOUR * days;
    }

    @Override
    public int getSessionDuration() {
        //not used in Legacy
        return 0;
    }

    @Override
    void refreshDaysWheel() {
        daysWheelAdapter =
                new ArrayWheelAdapter<Integer>(context, getIntegerList(this.maxDays, 1));

        daysWheel.setViewAdapter(daysWheelAdapter);

        daysWheel.setCurrentItem(0);
    }

    @Override
    void refreshHoursWheel() {
        int hour = this.maxHours;
        int currDays = daysWheel.getCurrentItemIndex();
        int daysCount = daysWheelAdapter.getItemsCount() - 1;

        // Applies only when the days wheel has at least two items. On its last item hours are cut
        // to 0; otherwise hours are capped at 23, so a whole day is chosen through the days wheel.
        if (daysCount >= 1) {
            if (daysCount <= currDays) {
                hour = 0;
            } else if (hour >= HOURS_IN_DAY) {
                hour = 23;
            }
        }

        hoursWheelAdapter =
                new ArrayWheelAdapter(context, getIntegerList(hour, 1));
        hoursWheel.setViewAdapter(hoursWheelAdapter);

        hoursWheel.setCurrentItem(0);
    }

    @Override
    void refreshMinutesWheel() {
        minutesWheelAdapter =
                new ArrayWheelAdapter<Integer>(context, getMinsIntervalsList());

        minutesWheel.setViewAdapter(minutesWheelAdapter);

        minutesWheel.setCurrentItem(0);
    }

    private Integer[] getMinsIntervalsList(){
        List<Integer> list = null;


        int currHours = hoursWheel.getCurrentItemIndex();
        int hourCount = hoursWheelAdapter.getItemsCount() - 1;
        int daysCount = daysWheelAdapter.getItemsCount() - 1;
        int currDays = daysWheel.getCurrentItemIndex();

        list = new ArrayList<Integer>();

        // Offers minute steps of calcInterval below an hour, e.g. 15 gives 0, 15, 30 and 45. This
        // needs a positive interval under an hour, a selected hour that is not the last (or more
        // than two day items), and a selected day that is not the last (or a single day item).
        // Otherwise only 0 is offered.
        if (this.calcInterval > 0 && this.calcInterval < MINS_IN_HOUR &&
                (hourCount > currHours || daysCount > 1) &&
                (daysCount > currDays || daysCount == 0)) {

            for (int i = 0; i < MINS_IN_HOUR; i += this.calcInterval) {
                list.add(i);
            }

        } else {
            list.add(0);
        }

        return list.toArray(new Integer[0]);
    }

    @Override
    protected void afterOnWheelRefresh(int delta) {
        refreshPrice(delta);
    }

    @Override
    public void destroy() {
        super.destroy();

        // The price lists are emptied after super.destroy and their references dropped.
        if(parkingCostList != null) {
            parkingCostList.clear();
        }
        parkingCostList = null;

        if(parkingCostDayList != null) {
            parkingCostDayList.clear();
        }
        parkingCostDayList = null;
    }
}
