package com.garrovik.mobileapp.utils.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtil {

	/**
	 * Display size in pixels: x is the width, y the height.
	 */
	public static Point getSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// This is the area the app can use, in the current rotation. It can leave out system bars.
		windowManager.getDefaultDisplay().getSize(size);
		return size;
	}
}
