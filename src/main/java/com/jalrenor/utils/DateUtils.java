/*
 * Formats and parses dates with the fixed SimpleDateFormat patterns above in the default locale,
 * and builds calendars for today, the start of the week and the start of the month. It also
 * compares year-months, counts days between dates and joins integers into strings. The formatters
 * turn null into "", while the parsers throw ParseException. today() and startOfWeek() build on
 * truncate, so their calendars carry the default zone and locale.
 */
package com.jalrenor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
	
	public static final String DEFAULT_SIMPLE_DATE_FORMAT = "MM/dd/yyyy";
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String DEFAULT_TIME_FORMAT = "h:mm a";
	public static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DEFAULT_MONTH_FORMAT = "MMMM d";
	public static final String DEFAULT_MONTH_SHORT_FORMAT = "MMM d";
	public static final String DEFAULT_DATE_FOLDER_FORMAT = "yyyy-MM/dd";
	public static final String DEFAULT_DATE_TIMEZONE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String DEFAULT_DETAIL_FORMAT = "EEE, MMM d";
	public static final String DEFAULT_DETAIL_FULL_FORMAT = "EEE,MMMM d";
	public static final String DEFAULT_WEEKDAY_SHORT_FORMAT = "EEE, d";
	
	/**
	 * Exact equals match, unlike CacheUtils' suffix match. A null element in items throws
	 * NullPointerException, and a null myItem simply gives false.
	 */
	public static boolean contains(String[] items, String myItem) {
		boolean found = false;
		for (String item : items) {
			if (item.equals(myItem)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * The separator goes before every value except the first, which is detected by the buffer
	 * still being empty. For example, [1, 2, 3] with "." gives "1.2.3", and an empty list gives
	 * "".
	 */
	public static String join(List<Integer> array, String sep) {		
		StringBuffer buffer = new StringBuffer();
		for (Integer value : array) {
			if (buffer.length() == 0) {
				buffer.append(value);
			} else {
				buffer.append(sep);
				buffer.append(value);
			}
		}
		return buffer.toString();
	}
	
	public static String join(int[] array, String sep) {		
		StringBuffer buffer = new StringBuffer();
		// Each int is boxed. Version.toString uses this, so a version of 1, 2, 0 prints as
		// "1.2.0".
		for (Integer value : array) {
			if (buffer.length() == 0) {
				buffer.append(value);
			} else {
				buffer.append(sep);
				buffer.append(value);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
	 * threads. In an English locale, 14:05 gives "2:05 PM".
	 */
	public static CharSequence getTimeString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_TIME_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	/**
	 * The pattern contains a slash, so the result is a two-level relative path: a year-month
	 * folder holding a day-of-month folder.
	 */
	public static CharSequence getDateFolderString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATE_FOLDER_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	public static CharSequence getDateString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	public static CharSequence getDateDetailString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DETAIL_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	public static CharSequence getDateSimpleString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	public static CharSequence getDateDetailFullString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DETAIL_FULL_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	public static CharSequence getMonthString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_MONTH_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	public static CharSequence getShortMonthString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_MONTH_SHORT_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	public static CharSequence getShortWeekdayString(Date date) {
		String result;
		if (date == null) {
			result = "";
		} else {
	    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_WEEKDAY_SHORT_FORMAT, Locale.getDefault());
			result = df.format(date);
		}
		return result;
	}

	// today: strip the time from the date
	public static Calendar today() {
    	// Calendar.getInstance holds the current moment, and truncate keeps only its year, month
    	// and day.
    	return truncate(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()));
	}
	
	// first day of the current week, as defined by the default locale
	public static Calendar startOfWeek() {
    	// For a Wednesday (4) with Sunday (1) as the first day, (4 - 1 + 7) % 7 = 3, so it steps
    	// back three days. With Monday (2) first, a Sunday steps back (1 - 2 + 7) % 7 = 6 days.
    	Calendar calendar = today();
    	
        // Steps back to the locale's first weekday. WEEK_OF_YEAR is not used: in the last days of
        // December it can already count the next year's week 1.
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
        
    	return calendar;
	}
	
	public static Calendar startOfMonth() {
    	Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
    	
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // clear() wipes every field, so year and month are read first. The day of month then
        // falls back to 1 and the time to 00:00, giving the first of the current month.
        calendar.clear();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        
    	return calendar;
	}
	
	public static Date getDateWithTimezone(String dateStr) throws ParseException {
		// Drops the colon from a trailing offset, turning "-05:00" into "-0500", the form the Z
		// pattern letter reads.
		String input = dateStr.replaceAll(":(..)$", "$1");

	    SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATE_TIMEZONE_FORMAT);
	    // we're already taking care of the timezone in the input string
	    df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	    
		// parse(String) throws ParseException when the start of the text does not match the
		// pattern.
		return df.parse(input);
	}
	
	/**
	 * Applies the same colon removal, then takes the last five characters as the offset: "-05:00"
	 * becomes "-0500", giving the zone "GMT-0500". An ID that TimeZone cannot read yields GMT.
	 */
	public static TimeZone getTimezone(String dateStr) throws ParseException {
		String timezone = dateStr.replaceAll(":(..)$", "$1");
		TimeZone tz;
		// Text shorter than five characters cannot hold a signed four-digit offset, so the default
		// zone is used.
		if (timezone.length() < 5) {
			tz = TimeZone.getDefault();
		} else {
			timezone = timezone.substring(timezone.length() - 5);
			tz = TimeZone.getTimeZone("GMT" + timezone);
		}
		return tz;
	}
	
	/**
	 * SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than fail.
	 */
	public static Date getDate(String dateStr) throws ParseException {
    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATE_FORMAT,
    			Locale.getDefault());
    	return df.parse(dateStr);
	}

	public static Date getSimpleDate(String dateStr) throws ParseException {
    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT,
    			Locale.getDefault());
    	return df.parse(dateStr);
	}

	public static Date getDateTime(String dateStr) throws ParseException {
    	SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATETIME_FORMAT,
    			Locale.getDefault());
    	return df.parse(dateStr);
	}
	
	/**
	 * strips the time of day, keeping only year, month and day
	 * @param time
	 */
	public static Calendar truncate(Calendar time) {
		// Builds a new GregorianCalendar at midnight in the default zone and locale. The input is
		// left unchanged, and its zone is not carried over.
		return new GregorianCalendar(time.get(Calendar.YEAR), 
				time.get(Calendar.MONTH),
				time.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Compares only the year and month, where month is the zero-based Calendar.MONTH value. The
	 * result starts at 1, so the empty "later" branches return 1, earlier returns -1, and the same
	 * year and month returns 0. For example, MONTH 2 against the same year with month 5 gives -1.
	 */
	public static int compareTo(Calendar date, int year, int month) {
		int result = 1;
		int currentYear = date.get(Calendar.YEAR);
		int currentMonth= date.get(Calendar.MONTH);
		if (currentYear > year) {
		} else if (currentYear < year) {
			result = -1;
		} else if (currentMonth > month) {
		} else if (currentMonth < month) {
			result = -1;
		} else if (currentMonth == month) {
			result = 0;
		}
		return result;
	}
	
	/**
	 * Counts by adding one day at a time, so the cost grows with the span and partial days round
	 * away from zero. For example, 10:00 to 09:00 the next day takes one step and gives 1. Equal
	 * moments give 0.
	 */
	public static int getDiffDays(Date startDt, Date endDt) {
		Calendar start = Calendar.getInstance();
		start.setTime(startDt);
		Calendar end = Calendar.getInstance();
		end.setTime(endDt);
		int daysBetween = 0;
		if (start.before(end)) {
			while (start.before(end)) {
				start.add(Calendar.DAY_OF_MONTH, 1);
				daysBetween++;
			}
			return daysBetween;
		}
		// When end is earlier, end is stepped forward instead, giving a negative count.
		while (end.before(start)) {
			end.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween--;
		}
		return daysBetween;
	}
}
