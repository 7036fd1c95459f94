/*
 * Splits the span between two dates into whole days, hours, minutes and seconds.
 */
package com.synerex.libs.sys.utils;

import java.util.Date;

public class DatePeriodUtil {

	private static final int SECOND_IN_MS = 1000;
	private static final int MINS_IN_HOUR = 60;
	private static final int HOURS_IN_DAY = 24;
	
	
	/**
	 * Returns all zeros unless both dates are non-null and start is before end. For example,
	 * 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, and leftover milliseconds are
	 * dropped.
	 */
	public Period getPeriod(Date startDate, Date endDate){
		Period period = new Period();
		long seconds = 0;
		long minutes = 0;
		long hours = 0;
		long days = 0;
		if(startDate!=null&&endDate!=null){
			if(startDate.before(endDate)){
				long mms = endDate.getTime()-startDate.getTime();
				days = mms / (SECOND_IN_MS*MINS_IN_HOUR*MINS_IN_HOUR*HOURS_IN_DAY);
				mms = mms % (SECOND_IN_MS*MINS_IN_HOUR*MINS_IN_HOUR*HOURS_IN_DAY);
				hours = mms / (SECOND_IN_MS*MINS_IN_HOUR*MINS_IN_HOUR);
				mms = mms % (SECOND_IN_MS*MINS_IN_HOUR*MINS_IN_HOUR);
				minutes = mms / (SECOND_IN_MS*MINS_IN_HOUR);
				mms = mms % (SECOND_IN_MS*MINS_IN_HOUR);
				seconds = mms / SECOND_IN_MS;
				period = new Period();
				period.seconds = seconds;
				period.minutes = minutes;
				period.hours = hours;
				period.days = days;
			}
		}
		return period;
	}

	/**
	 * Measures from now to the given epoch time, so a past or present time yields zeros.
	 */
	public Period getPeriod(long mms){
		Period period = new Period();
		if(mms>=0){
			period = getPeriod(new Date(), new Date(mms));
		}
		return period;
	}
	
	public class Period{
		public long seconds = 0;
		public long minutes = 0;
		public long hours = 0;
		public long days = 0;
	}
	
}
