package com.garrovik.mobileapp.utils;

import android.content.Context;

import com.garrovik.mobileapp.R;
import com.synerex.libs.sys.utils.LocationNearest;

/**
 * The settings screen stores the id of the checked toggle of each group; these members map
 * those ids to their values.
 */
public class Preferences extends com.synerex.libs.sys.utils.Preferences {

	/**
	 * One minute in ms, which is 60,000.
	 */
	private static final long MINUTE = 60 * 1000;

	public Preferences(Context context) {
		super(context);
	}

	/**
	 * Lead time of the expiry warning in ms; 0 when it is off.
	 */
	public long getExpirationTime() {
		// The default is the 15-minute button.
		return getExpirationTime(getInt("prior_expiration_pref", R.id.time_15_min_btn));
	}

	/**
	 * Any id but the three time buttons, including the off button, gives 0 and turns the warning
	 * off. For example, 30 min gives 1,800,000 ms.
	 */
	public static long getExpirationTime(int prefId) {
		if (prefId == R.id.time_15_min_btn) {
			return 15 * MINUTE;
		} else if (prefId == R.id.time_30_min_btn) {
			return 30 * MINUTE;
		} else if (prefId == R.id.time_45_min_btn) {
			return 45 * MINUTE;
		}
		return 0;
	}

	/**
	 * Days of transactions to keep; 0 keeps all.
	 */
	public int getStoringTransaction() {
		// The default is 30 days. An id that matches no toggle gives 0, which keeps every
		// transaction.
		int prefId = getInt("storing_transaction_pref", R.id.days_30_tog);
		if (prefId == R.id.days_7_tog) {
			return 7;
		} else if (prefId == R.id.days_30_tog) {
			return 30;
		} else if (prefId == R.id.days_60_tog) {
			return 60;
		} else if (prefId == R.id.days_90_tog) {
			return 90;
		}
		return 0;
	}

	/**
	 * Distance in metres within which promotions show; -1 turns them off, 0 sets no limit.
	 */
	public float getPromotionsDistance() {
		// The default is one mile. An unmatched id gives 0, meaning no limit, which is not the
		// same as -1 for off.
		int prefId = getInt("promo_distance_pref", R.id.mile1_tog);
		if (prefId == R.id.mile1_tog) {
			return LocationNearest.METER_PER_MILES;
		} else if (prefId == R.id.mile2_tog) {
			return 2 * LocationNearest.METER_PER_MILES;
		} else if (prefId == R.id.mile5_tog) {
			return 5 * LocationNearest.METER_PER_MILES;
		} else if (prefId == R.id.off_mile_tog) {
			return -1;
		}
		return 0;
	}
}
