/*
 * Turns millisecond timestamps and durations into text, and dates into calendar objects. Every
 * formatter here is set to GMT, so the output shows UTC clock time whatever the machine's zone;
 * parseDate is the exception and reads text in the default zone. A new SimpleDateFormat is built
 * on each call, so no formatter instance is shared, while the two DecimalFormat fields are shared.
 * getDateTime, dateToStrDMYHm, getDate and getTime return "" for a zero or negative time.
 */
package com.raldevio.faraUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class FaraDates {
	
	/**
	 * "00" pads minutes and seconds to two digits; "#0" leaves hours unpadded but still prints 0.
	 */
	public static final DecimalFormat DURATION_FORMAT_1 = new DecimalFormat("00");
	public static final DecimalFormat DURATION_FORMAT_2 = new DecimalFormat("#0");

	public static String getDateTime(long time) {
		if(time<1)
			return "";
		
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(time);
		String currentTime = sdf.format(calendar.getTime());
		
		return currentTime;
	}
	
	public static String dateToStrDMYHm(long time) {
		if(time<1)
			return "";
		
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(time);
		String currentTime = sdf.format(calendar.getTime());
		
		return currentTime;
	}

	/**
	 * Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so
	 * "1:02:05". Hours are not wrapped, so 30 hours prints "30:00:00".
	 */
	public static String durationStr(long startTime, long endTime) {
		long duration = endTime - startTime;
		
		long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
		long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
		long diffInHours = TimeUnit.MILLISECONDS.toHours(duration);

		String res = DURATION_FORMAT_2.format(diffInHours);
		res += ":";
		res += DURATION_FORMAT_1.format(diffInMinutes);
		res += ":";
		res	+= DURATION_FORMAT_1.format(diffInSeconds);		
		
		return res;
	}
	
	/**
	 * durationSec and durationMin both cut off the remainder, so 119,999 ms gives 119 seconds and
	 * 1 minute.
	 */
	public static long durationSec(long startTime, long endTime) {
		long duration = endTime - startTime;
		
		return TimeUnit.MILLISECONDS.toSeconds(duration);
	}
	
	public static long durationMin(long startTime, long endTime) {
		long duration = endTime - startTime;
		
		return TimeUnit.MILLISECONDS.toMinutes(duration);
	}	
	
	/**
	 * Adds calendar days in the default time zone. A negative count goes back, and the calendar
	 * carries over month and year ends.
	 */
	public static Date addDays(Date d, int numberOfDays) {
        GregorianCalendar ca = new GregorianCalendar();
        ca.setTime(d);
        ca.add(GregorianCalendar.DATE, numberOfDays);
        return ca.getTime();
	}	
	
	public static String getDate(long time) {
		if(time<1)
			return "";
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(time);
		String currentTime = sdf.format(calendar.getTime());
		
		return currentTime;
	}
	
	public static String getTime(long time) {
		if(time<1)
			return "";
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(time);
		String currentTime = sdf.format(calendar.getTime());
		
		return currentTime;
	}
	
	/**
	 * Reads "dd.MM.yyyy HH:mm" in the default zone. Because SimpleDateFormat is lenient by
	 * default, out-of-range fields roll over. Any failure, including null input, is logged and
	 * returns the current moment instead of throwing.
	 */
	public static Date parseDate(String dateTimeStr) {		
		try {
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			return df.parse(dateTimeStr);
		} catch (Exception ex) {
			Log.error(ex);
			return new Date(); // If not good parse - return current day
		}		
	}
	
	public static String getDateTimeNow() {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentTime = sdf.format(calendar.getTime());

		return currentTime;
	}
	
	// Current date and time in GMT, ISO 8601 style with "Z" suffix
	public static String getDateTimeNowOCPP() {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss.SSS");
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Both parts come from the same calendar instant, so the date and the time cannot fall on
		// different sides of midnight; the result has the shape yyyy-MM-ddTHH:mm:ss.SSSZ.
		String currentDate = sdf1.format(calendar.getTime());
		String currentTime = sdf2.format(calendar.getTime());

		return currentDate+"T"+currentTime+"Z";
	}
	
	public static XMLGregorianCalendar getXMLDateTime() {
		return xmlGregorian(new GregorianCalendar());
	}
	
	public static XMLGregorianCalendar xmlGregorian(Date date) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getDefault());
		// A null date leaves the calendar at the current time, so xmlGregorian(null) gives now.
		if(date!=null)
			c.setTimeInMillis(date.getTime());
		
		return xmlGregorian(c);
	}
	
	public static XMLGregorianCalendar xmlGregorian(GregorianCalendar c){
		XMLGregorianCalendar xmlgc = null;
				
		try {			 
			// Returns null if no DatatypeFactory can be created, after logging the error. The
			// result keeps the calendar's zone offset.
			xmlgc = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
		} catch (DatatypeConfigurationException e) {		
			Log.error(e);
		}

		return xmlgc;	
	}
	
	public static String getDateTimeNowForFileName() {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
		// "MMM" is the short month name in the default locale, and "DDD" is the day of the year
		// (1–366), not the day of the month.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMM_DDD__HH_mm_ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentTime = sdf.format(calendar.getTime());

		return currentTime;
	}
	
	public static String getDateNow() {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentTime = sdf.format(calendar.getTime());

		return currentTime;
	}

	public static String getTimeNow() {
		return getTimeNow(true);
	}
	
	public static String getTimeNow(boolean showSec) {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
		String format = "HH:mm";
		if(showSec)
			format += ":ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentTime = sdf.format(calendar.getTime());
		
		return currentTime;
	}
}
