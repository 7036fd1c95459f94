package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView turned by 90 degrees: read top-down by default, bottom-up when its vertical gravity
 * is BOTTOM.
 */
public class VerticalTextView extends TextView {

    private final boolean topDown;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        // The text reads bottom-up only when the vertical bits are exactly BOTTOM. TOP,
        // CENTER_VERTICAL or no vertical gravity read top-down.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            // the text is laid out unturned, so BOTTOM only picks the direction here
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else {
            topDown = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // lay the text out along the height, then swap the sides back
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        TextPaint textPaint = getPaint();
        // super.onDraw is skipped, so the state colour and drawable state are copied into the
        // paint here.
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        if (topDown) {
            // After the move to the top-right corner and a clockwise turn, lines run downward with
            // their tops facing right.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            // After the move to the bottom-left corner and a counter-clockwise turn, lines run
            // upward.
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }
        // The padding is applied in the turned frame, so left padding lies along the text's start.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        layout.draw(canvas);
        canvas.restore();
    }
}
