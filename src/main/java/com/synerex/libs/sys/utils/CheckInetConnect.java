/*
 * Reports whether the active network is connected; a null context, no ConnectivityManager or no
 * active network all give false.
 */
package com.synerex.libs.sys.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckInetConnect {

	@SuppressWarnings("deprecation")
	public static boolean isInetConnect(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
