/*
 * Checks once a day whether the wallet's card expires in the current month and, if so, shows an
 * alert. start schedules checkCommand at once and then every 24 hours on one background thread.
 * Each run asks WalletInfoManager for wallet data; the delegate reads the card's month/year
 * expiry, compares it with today's date, may show an alert, and stores the check time in the
 * default shared preferences. On a request error the schedule is replaced with one that retries
 * after an hour and then daily.
 */
package com.garrovik.mobileapp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.data.WalletInfoGson;
import com.garrovik.mobileapp.webservice.WalletInfoManager;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExpiryDateCardVerificator
{
	/**
	 * 86400 seconds; one twenty-fourth of it, 3600 s, is the retry delay after an error.
	 */
	private final int SECOND_IN_ONE_DAY = 60 * 60 * 24;
	private Context context;
	private WalletInfoManager walletInfoManager;
	private ScheduledExecutorService checkSchedule;
	/**
	 * Keeps start from creating a second executor; stop clears it.
	 */
	private boolean isWorks;

	private Runnable checkCommand = new Runnable()
	{
		@Override
		public void run()
		{
			walletInfoManager.request();
		}
	};

	public ExpiryDateCardVerificator(Context context)
	{
		this.context = context;

		walletInfoManager = new WalletInfoManager(context);
		walletInfoManager.setDelegate(new RequestManager.Delegate()
		{
			@Override
			public void managerResult(HashMap<String, Object> resultData)
			{
				// Only a result holding a WalletInfoGson under "wallet" is checked; anything else
				// is ignored until the next daily run.
				if (resultData != null && !resultData.isEmpty() && resultData.containsKey("wallet"))
				{
					WalletInfoGson walletInfoGson = (WalletInfoGson) resultData.get("wallet");

					if (walletInfoGson != null)
					{
						checkExpiration(walletInfoGson.expiration);
						saveLastCheckExpirationDate();
					}
				}
			}

			@Override
			public void managerError(String errorStatus, String message)
			{
				// Replacing the executor restarts the cycle: the next run after 3600 s, then every
				// 86400 s.
				checkSchedule.shutdownNow();
				checkSchedule = Executors.newSingleThreadScheduledExecutor();
				checkSchedule.scheduleWithFixedDelay(checkCommand, SECOND_IN_ONE_DAY / 24, SECOND_IN_ONE_DAY, TimeUnit.SECONDS);
			}
		});
	}

	/**
	 * m is a 0-based Calendar month. The calendar moves to the 1st of the month after m, then day
	 * 0 rolls back to the last day of m. Example: m=1 (February) in a leap year gives 29.
	 */
	private int getMaxDaysInMonth(int m, int y)
	{
		Calendar mycal = Calendar.getInstance();
		mycal.set(Calendar.DATE, 1);
		mycal.set(Calendar.MONTH, m+1);
		mycal.set(Calendar.YEAR, y);
		mycal.set(Calendar.DAY_OF_MONTH, mycal.get(Calendar.DAY_OF_MONTH) - 1);

		return mycal.get(Calendar.DAY_OF_MONTH);
	}

	private void checkExpiration(String expiration)
	{
		// Expiry text without a slash is skipped; otherwise it is read as month/year.
		if (!expiration.contains("/"))
			return;

		String[] expirationDate = expiration.split("/");  // 1st val - month 2d val - year

		SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		String[] currentDate = dt.format(new Date(System.currentTimeMillis())).split("/");  // 1st val - day 2d val - month 3th val - year

		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is 0-based, as getMaxDaysInMonth expects.
		int maxDaysInMonth = getMaxDaysInMonth(c.get(Calendar.MONTH), c.get(Calendar.YEAR));

		// Month and year compare as integers, so "03" equals 3, and the year must be written in
		// full to equal the four-digit current year.
		if ((Integer.parseInt(currentDate[2]) == Integer.parseInt(expirationDate[1]))
				&& (Integer.parseInt(currentDate[1]) == Integer.parseInt(expirationDate[0])))
		{
			// show alert
			if ((maxDaysInMonth - Integer.parseInt(currentDate[0])) < 11)
			{
				// Alerts only in the last ten days of the expiry month. Days left is the last day
				// minus today: 31 − 25 = 6 gives "will expire in 6 days", and 0 on the last day
				// gives the "tomorrow" text.
				if ((maxDaysInMonth - Integer.parseInt(currentDate[0])) == 0)
				{
					showAlertMessage("Your credit card will expire (is expiring) tomorrow.");
				}
				else if ((maxDaysInMonth - Integer.parseInt(currentDate[0])) < 0)
				{
					showAlertMessage("Your credit card has already expired.");
				}
				else
				{
					showAlertMessage(String.format("Your credit card will expire in %d days.",
							maxDaysInMonth - Integer.parseInt(currentDate[0])));
				}
			}
		}
		else
		{
			Log.d("DEBUG", "ExpiryDateCardVerificator->checkExpiration: date=" + expiration + " is OK");
		}
	}

	private void showAlertMessage(String message)
	{
		// Needs a context that can show a dialog; since it is not cancelable, only OK closes it.
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setMessage(message);
		adb.setCancelable(false);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		AlertDialog ad = adb.create();
		ad.show();
	}

	private void saveLastCheckExpirationDate()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously, on the thread that delivered the result.
		prefs.edit().putLong("last_check_expiration_date", System.currentTimeMillis()).commit();  // milliseconds
	}

	public void start()
	{
		if (!isWorks)
		{
			Log.d("DEBUG", "ExpiryDateCardVerificator->start");
			isWorks = true;

			checkSchedule = Executors.newSingleThreadScheduledExecutor();
			checkSchedule.scheduleWithFixedDelay(checkCommand, 0, SECOND_IN_ONE_DAY, TimeUnit.SECONDS);  // check every day
		}
	}

	public void stop()
	{
		isWorks = false;
		// Needs an earlier start, the only place other than the error path where checkSchedule is
		// created.
		checkSchedule.shutdownNow();
	}
}
