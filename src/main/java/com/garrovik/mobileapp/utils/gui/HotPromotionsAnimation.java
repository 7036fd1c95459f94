/*
 * Rotates the welcome texts of nearby parking zones and merchants through a two-view ViewFlipper
 * on the main screen. One shared instance holds the location source, the promotion list sorted by
 * distance and cut at the preferred range, and the flipper and animations bound to the current
 * activity. startAnimation must be called with the activity before the other methods touch views,
 * because it rebinds views, reloads data and starts flipping. When each outgoing animation ends,
 * the listener advances a cyclic index and writes the next promotion into the view that is now
 * hidden, so the two views carry an endless sequence.
 */
package com.garrovik.mobileapp.utils.gui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synerex.libs.sys.utils.LocationHandler;
import com.synerex.libs.sys.utils.LocationNearest;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.Merchant;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.gui.MainActivity;
import com.garrovik.mobileapp.gui.ParkingListFragment;
import com.garrovik.mobileapp.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class HotPromotionsAnimation {
    /**
     * The shared instance. destroy resets it, so the next getInstance builds a fresh one.
     */
    private static HotPromotionsAnimation instance;
    private TextView promotion1Txtv;
    private TextView promotion2Txtv;

    private LocationHandler locationHandler;
    private List<LocationNearest.LocationGetter> promotions;
    private ViewFlipper flipper;
    private MainActivity activity;
    private Preferences preferences;
    /**
     * Position in promotions of the item most recently written into a view. It wraps to 0 after
     * the last item.
     */
    private int currentIndex;
    private LocationNearest.LocationGetter locationGetter;

    private Animation animationIn;
    private Animation animationOut;
    private Animation.AnimationListener animationListener;

    private HotPromotionsAnimation() {
        super();
        initAnimation();
    }

    /**
     * The location handler is stored only when the instance is first created. Later calls return
     * the existing instance and ignore their argument.
     */
    public static HotPromotionsAnimation getInstance(LocationHandler locationHandler){
        if(instance == null){
            instance = new HotPromotionsAnimation();
            instance.locationHandler = locationHandler;
        }
        return instance;
    }

    /**
     * Expects the list sorted by ascending distance and cuts it off at the first item farther than
     * the limit. For example, distances 100, 300 and 800 with limit 500 keep the first two. A
     * limit of zero or less removes nothing, and null items are skipped.
     */
    public static void respectDistance(List list, float promotionsDistance){
        if(promotionsDistance > 0) {
            LocationNearest.LocationGetter item;
            for (int i = 0; i < list.size(); i++) {
                item = (LocationNearest.LocationGetter) list.get(i);
                if(item != null && item.getCurrentDistance() > promotionsDistance){
                    //clear all upper items
                    list.subList(i, list.size()).clear();
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the list from the zones and merchants that have a welcome text. A negative
     * preferred distance turns promotions off and returns null, and without a known location the
     * list comes back empty. activity must be set, since preferences are created from it.
     */
    private List<LocationNearest.LocationGetter> getAllPromo(){
        if(preferences == null){
            preferences = new Preferences(activity);
        }

        float promotionsDistance = preferences.getPromotionsDistance();

        if(promotionsDistance >= 0) {
            if(promotions == null){
                promotions = new ArrayList<LocationNearest.LocationGetter>();
            }else{
                promotions.clear();
            }

            if(locationHandler.getLastKnownLocation() != null) {
                List<ParkingZone> zones = ParkingZone.getAllItemsWithWelcome();
                List<Merchant> merchants = Merchant.getAllItemsWithWelcome();

                if (zones != null && zones.size() > 0) {
                    promotions.addAll(zones);
                }

                if (merchants != null && merchants.size() > 0) {
                    promotions.addAll(merchants);
                }

                //sort by distance
                ParkingListFragment.sortByDistance(promotions);

                //remove items out of range
                respectDistance(promotions, promotionsDistance);
            }
        }else{
            if(promotions != null) {
                promotions.clear();
            }
            promotions = null;
        }

        return promotions;
    }

    /**
     * Pauses flipping and reloads the list, then resumeAnimation restarts flipping or blanks the
     * texts depending on the new contents.
     */
    public void refresh(){
        pauseAnimation();
        promotions = getAllPromo();
        resumeAnimation();
    }

    private void initControls(){
        if(activity != null) {

            // Views and animations are looked up again on every start, because stopAnimation
            // discards them.
            promotion1Txtv = activity.findViewById(R.id.promotion1_txtv);
            promotion2Txtv = activity.findViewById(R.id.promotion2_txtv);

            flipper = activity.findViewById(R.id.flipper);

            // create animation
            animationIn = AnimationUtils.loadAnimation(activity, R.anim.animation_right_in);
            animationOut = AnimationUtils.loadAnimation(activity, R.anim.animation_right_out);
            // Rotation is driven from the end of the outgoing animation. The listener already
            // exists because the constructor builds it.
            animationOut.setAnimationListener(animationListener);

            flipper.setInAnimation(animationIn);
            flipper.setOutAnimation(animationOut);
        }
    }

    /**
     * Blanks and hides both texts when there is nothing to show.
     */
    private void showNonPromotionText(){
        promotion1Txtv.setText("");
        promotion2Txtv.setText("");
        hideTexts();
    }

    private void hideTexts(){
        promotion1Txtv.setVisibility(View.INVISIBLE);
        promotion2Txtv.setVisibility(View.INVISIBLE);
    }

    private void showTexts(){
        promotion1Txtv.setVisibility(View.VISIBLE);
        promotion2Txtv.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: the activity must be stored before initControls and getAllPromo use it, and
     * stopAnimation runs first so the old flipper and animations are dropped before new ones are
     * loaded.
     */
    public void startAnimation(MainActivity activity) {
        this.activity = activity;
        stopAnimation();
        initControls();

        //load data
        refresh();

        if(promotions == null || promotions.size() <= 0){
            showNonPromotionText();
        }else{
            // Writes the first promotions into both views. Flipping itself was already started by
            // refresh through resumeAnimation while the flipper was idle.
            initFlipper();
        }
    }

    /**
     * Releases the flipper and both animations. Views must be bound again through startAnimation
     * before flipping can resume.
     */
    public void stopAnimation(){
        if(flipper != null) {
            flipper.stopFlipping();
            flipper.clearAnimation();
            flipper = null;
        }

        if(animationIn != null){
            animationIn.cancel();
            animationIn = null;
        }

        if(animationOut != null){
            animationOut.cancel();
            animationOut = null;
        }
    }

    /**
     * Flipping restarts only when the flipper exists and is idle, and it then starts over from the
     * head of the list through initFlipper.
     */
    public void resumeAnimation(){
        if(promotions == null || promotions.size() == 0){
            showNonPromotionText();
        }else{
            showTexts();
            if (flipper != null) {
                if(flipper.isFlipping() && promotions.size() <= 0){
                    //stop
                    flipper.stopFlipping();
                    promotion1Txtv.setVisibility(View.INVISIBLE);
                    promotion2Txtv.setVisibility(View.INVISIBLE);
                }else if(!flipper.isFlipping() && promotions.size() > 0){
                    //start
                    initFlipper();
                    flipper.startFlipping();
                    promotion1Txtv.setVisibility(View.VISIBLE);
                    promotion2Txtv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void pauseAnimation() {
        if(flipper != null){
            flipper.stopFlipping();
        }
    }

    /**
     * Puts the first promotion into the first view and the second into the second view, or the
     * first again when there is only one. currentIndex ends at 1 or 0 to match the last item
     * written.
     */
    private void initFlipper() {
        LocationNearest.LocationGetter childLocationGetter;

        if(promotions !=null && promotions.size() > 0) {
            currentIndex = 0;
            locationGetter = promotions.get(currentIndex);

            if(promotions.size() > 1) {
                currentIndex++;
                childLocationGetter = promotions.get(currentIndex);
            }else{
                childLocationGetter = locationGetter;
            }

            putPromotionToFlipper(locationGetter, childLocationGetter);
        }


    }

    private void initAnimation() {
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Example with three promotions: after initFlipper the views hold p0 and p1 and
                // the index is 1. The first flip end moves the index to 2 and writes p2 into the
                // first view; the next wraps it to 0 and writes p0 into the second view.
                if(promotions !=null && promotions.size() > 0) {
                    if(currentIndex >= (promotions.size() - 1)){
                        currentIndex = 0;
                    }else{
                        currentIndex++;
                    }

                    locationGetter = promotions.get(currentIndex);

                    if(flipper != null) {
                        // The view now showing keeps its text, and the next promotion goes into
                        // the other view, checked by id.
                        if (flipper.getCurrentView().getId() == R.id.promotion1_txtv) {
                            putPromotionToFlipper(null, locationGetter);
                        } else {
                            putPromotionToFlipper(locationGetter, null);
                        }
                    }

                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * A null argument leaves that view untouched. Only Merchant and ParkingZone supply a welcome
     * text, and a null or empty text keeps whatever the view showed before.
     */
    private void putPromotionToFlipper(final LocationNearest.LocationGetter promotion1, final LocationNearest.LocationGetter promotion2) {
        String welcome = "";
        String welcome2 = "";

        if(promotion1 != null){
            if(promotion1 instanceof Merchant){
                welcome = ((Merchant)promotion1).welcome;
            }else if(promotion1 instanceof ParkingZone){
                welcome = ((ParkingZone)promotion1).welcome;
            }

            if(welcome != null && welcome.length() > 0) {
                promotion1Txtv.setText(welcome);
            }
        }

        if(promotion2 != null){
            if(promotion2 instanceof Merchant){
                welcome2 = ((Merchant)promotion2).welcome;
            }else if(promotion2 instanceof ParkingZone){
                welcome2 = ((ParkingZone)promotion2).welcome;
            }

            if(welcome2 != null && welcome2.length() > 0) {
                promotion2Txtv.setText(welcome2);
            }
        }
    }

    /**
     * Drops every reference and the shared instance, so nothing keeps the activity or its views.
     * getInstance must be called again afterwards.
     */
    public void destroy() {
        stopAnimation();

        locationHandler = null;
        activity = null;
        animationListener = null;
        if(promotions != null) {
            promotions.clear();
        }
        promotions = null;
        preferences = null;
        locationGetter = null;
        instance = null;
    }
}
