package com.garrovik.mobileapp.gui.customviews.wheelwidget;

/**
 * Told when a wheel's current item changes, by the user's drag or by WheelView.setCurrentItem.
 */
public interface OnWheelChangedListener {

    /**
     * Both values are item indexes; runs on the UI thread.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
