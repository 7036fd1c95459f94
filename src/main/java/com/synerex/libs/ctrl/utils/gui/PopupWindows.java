/*
 * Base for popups shown at an absolute screen position. A subclass supplies the content with
 * setContentView, sets the size and position, then calls show. Size is kept in pixels, converted
 * from dp through the display density or taken as a percent of the display size read once in the
 * constructor. Taps outside the popup close it.
 */
package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.garrovik.mobileapp.utils.gui.DisplayUtil;

public class PopupWindows {

    // constants

    public static final String EMPTY_STRING = "N/A";
    private static final int SIZE_PERCENT_DEF = 50;


    // variables

    protected float density;
    protected Context context;
    protected PopupWindow popup;
    protected View rootView;
    protected WindowManager windowManager;
    protected LayoutInflater inflater;
    protected int xPos, yPos;
    protected int width;
    protected int height;

    private Point displaySize;

    // constructor

    public PopupWindows(Context context) {

        this.context = context;
        popup = new PopupWindow(context);

        // Outside touches reach this listener because show turns on outside touchability; any
        // other touch is passed on.
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        displaySize = DisplayUtil.getSize(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    // protected method

    protected void setContentView(int layoutResID) {
        // Inflated with no parent; the popup window acts as the container.
        setContentView(inflater.inflate(layoutResID, null));
    }

    protected void setContentView(View root) {
        this.rootView = root;
        popup.setContentView(root);
    }

    protected void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
        popup.setOnDismissListener(listener);
    }

    protected void show(View anchor) {
        // Throws rather than showing an empty popup when no content was set.
        if(this.rootView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);

        // Width and height stay 0 until one of the size setters runs.
        popup.setWidth(width);
        popup.setHeight(height);

        popup.setContentView(rootView);

        popup.setBackgroundDrawable(new BitmapDrawable());

        // NO_GRAVITY makes xPos and yPos plain offsets from the top-left corner.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void dismiss() {
        popup.dismiss();
    }

    // width/height in dp
    public void setWidth(int width) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 100 dp at density 1.5 gives
        // 150.5, truncated to 150; at density 1.33 it gives 133.
        this.width = (int)(width * density + 0.5f);
    }

    public void setHeight(int height) {
        this.height = (int)(height * density + 0.5f);
    }

    // percent width/height
    public void setWidthPercent(int widthPercent) {
        if(widthPercent < 0 || widthPercent > 100) {
            widthPercent = SIZE_PERCENT_DEF;
        }
        // Multiplies before dividing to keep precision. On a 1080-pixel-wide display, 75 gives
        // 810, while an out-of-range 150 falls back to 50 and gives 540.
        width = displaySize.x * widthPercent / 100;
    }

    public void setHeightPercent(int heightPercent) {
        if(heightPercent < 0 || heightPercent > 100) {
            heightPercent = SIZE_PERCENT_DEF;
        }
        height = displaySize.y * heightPercent / 100;
    }

    public void setXPos(int xPos) {
        this.xPos = xPos;
    }

    public void setYPos(int yPos) {
        this.yPos = yPos;
    }

    // returns EMPTY_STRING if str is null or empty
    protected String checkEmpty(String str) {
        return str == null || str.isEmpty() ? EMPTY_STRING : str;
    }

}
