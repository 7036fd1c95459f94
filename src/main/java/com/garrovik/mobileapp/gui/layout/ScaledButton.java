/*
 * A Button that shrinks its compound drawables to fit optional maximum width and height
 * attributes, keeping each drawable's aspect ratio. Construction reads both limits from the styled
 * attributes and, if either is positive, rescales the bounds of every drawable already set and
 * reapplies them. Drawables set after construction are not resized by this code.
 */
package com.garrovik.mobileapp.gui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.garrovik.mobileapp.R;

public class ScaledButton extends Button {

	/**
	 * Limit in pixels, or -1 when the attribute is absent, which turns that limit off.
	 */
	private int mDrawableWidth;
	private int mDrawableHeight;

	public ScaledButton(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public ScaledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public ScaledButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaledButton, defStyle, defStyleRes);
		try {
			// styleable index 1: drawable width, index 0: drawable height
			mDrawableWidth = a.getDimensionPixelSize(R.styleable.ScaledButton_drawableWidth, -1);
			mDrawableHeight = a.getDimensionPixelSize(R.styleable.ScaledButton_drawableHeight, -1);
		} finally {
			a.recycle();
		}

		if (mDrawableWidth > 0 || mDrawableHeight > 0) {
			initCompoundDrawableSize();
		}
	}

	private void initCompoundDrawableSize() {
		Drawable[] drawables = getCompoundDrawables();
		for (Drawable drawable : drawables) {
			if (drawable != null) {
				Rect bounds = drawable.getBounds();

				// Example: 200x100 bounds give ratio 0.5; a width limit of 50 gives w=50, h=25,
				// and a height limit of 20 then gives h=20, w=40.
				float ratio = (float) bounds.height() / (float) bounds.width();
				float w = bounds.width();
				float h = bounds.height();

				// Only shrinks: a drawable already within both limits keeps its size. The height
				// check runs second, so it wins when both limits apply.
				if (mDrawableWidth > 0 && w > mDrawableWidth) {
					w = mDrawableWidth;
					h = w * ratio;
				}

				if (mDrawableHeight > 0 && h > mDrawableHeight) {
					h = mDrawableHeight;
					w = h / ratio;
				}

				bounds.right = bounds.left + Math.round(w);
				bounds.bottom = bounds.top + Math.round(h);
				drawable.setBounds(bounds);
			}
		}

		// Reapplying the drawables makes the view lay out with their new bounds.
		setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

		setSelected(true);
		setSelected(false);
	}
}
