/*
 * Date helpers. An instance turns a millisecond duration into short text: minutes, hours and
 * minutes, or days and hours. Static methods parse strings into Date and format epoch
 * milliseconds, using SimpleDateFormat patterns with the US locale. Parsing returns null for null,
 * empty or "0" input and for text the pattern rejects.
 */
package com.garrovik.mobileapp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Duration;

public class DateFormatter
{
    public static final int TIME_MS = 1000;
    public static final Locale LOCALE = Locale.US;
    public static final String DEFAULT_TIMEZONE = "UTC";

    /**
     * hh is the 12-hour hour and a the AM/PM marker; HH in GUI_2 is the 24-hour hour.
     */
    public static final String DATE_FORMAT_GUI_1 = "MM/dd/yyyy hh:mma";
    public static final String DATE_FORMAT_GUI_2 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_GUI_3 = "yyyy-MM-dd";
    public static final String DATE_FORMAT_GUI_4 = "hhmm";
    public static final String DATE_FORMAT_GUI_5 = "MM/dd/yyyy hh:mm a";
    public static final String DATE_FORMAT_GUI_6 = "hh:mm a";
    public static final String DATE_FORMAT_GUI_7 = "hhmm";
    public static final String DATE_FORMAT_GUI_8 = "MM.dd.yy\nhh:mm a";

	private Duration oneHour;
	private Duration oneDay;

	public DateFormatter()
	{
		oneHour = new Duration(1000 * 60 * 60);
		oneDay = new Duration(1000 * 60 * 60 * 24);
	}

    public String getFormatTime(long time)
    {
        if (time <= 0) return "0h 0m";

	    boolean negative = time < 0;
	    Duration d = new Duration(Math.abs(time));
	    String p = null;

	    // Example: 5400000 ms (90 min) is under a day and gives "1h 30m"; 100000000 ms gives "1d
	    // 3h", dropping the minutes.
	    if (d.isShorterThan(oneHour))
	    {
		    p = d.toPeriod().normalizedStandard().getMinutes() + " m";
	    }
	    else if (d.isShorterThan(oneDay))
	    {
		    p = d.toPeriod().normalizedStandard().getHours() + "h " + d.toPeriod().normalizedStandard().getMinutes() + "m";
	    }
	    else
	    {
		    p = d.toPeriod().normalizedStandard().getDays() + "d " +  d.toPeriod().normalizedStandard().getHours() + "h";
	    }

	    if (negative) p = "- " + p;

	    return p;
    }

    public static Date getTime(String time, String format)
    {
        // Parses in the default time zone, unless the overload with a TimeZone is used.
        return getTime(time, new SimpleDateFormat(format, LOCALE));
    }

    public static Date getTime(String time, String format, TimeZone timeZone)
    {
		SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
		sdf.setTimeZone(timeZone);

		return getTime(time, sdf);
    }

    private static Date getTime(String time, SimpleDateFormat sdf)
    {
        // The literal "0" counts as no date and gives null, like empty text.
        if (time != null && sdf != null && !time.isEmpty() && time.compareTo("0") != 0)
        {
            try
            {
                return sdf.parse(time);
            }
	        catch (ParseException e) {e.printStackTrace();}
        }
        return null;
    }

	public static String getTime(long date, String format)
	{
		if (format != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
			// Formats in the default time zone; a null pattern gives null.
			return sdf.format(new Date(date));
		}

		return null;
	}
}
