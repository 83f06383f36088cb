/*
 * Static date helpers. They format the current time or a given Date with SimpleDateFormat
 * patterns, convert a date string from one pattern to another, test for a weekend, and compare
 * calendar days. Each call builds a new formatter or Calendar in the default locale and time zone.
 */
package com.zalraria.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static String formatDate(Date date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}
	
	public static String getDateFormatString()
	{
		return getNowDateString("yyyy年MM月dd日");
	}
	
    public static String getTimeFormatString()
    {
    	return getNowDateString("yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * Gives 14 digits, from the four-digit year down to the second.
     */
    public static String getNowDateString()
    {
    	return getNowDateString("yyyyMMddHHmmss");
    }
    
    public static String getNowDateString(String format)
    {
    	Date currentTime = new Date();
    	return DateUtils.formatDate(currentTime, format);
    }
    
    /**
     * Six digits with a two-digit year.
     */
    public static String getExpDate()
    {
    	return getNowDateString("yyMMdd");
    }
    
    public static String getShortDate()
    {
    	return getNowDateString("yyyyMMdd");
    }
    
    public static String getShortTime()
    {
    	return getNowDateString("HHmmss");
    }
    
    public static boolean isWeekend()
    {
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. After subtracting 1, Sunday is 0
        // and Saturday is 6, the two values that return true. month and date are read but never
        // used.
        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
        @SuppressWarnings("unused")
		int month = c.get(Calendar.MONTH) + 1;
        @SuppressWarnings("unused")
		int date = c.get(Calendar.DATE);
        
        if (dow == 6 || dow == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Parses with srcFormat and reformats with descFormat. On any failure, such as text that does
     * not match the pattern or a bad pattern, the input string is returned unchanged.
     */
    public static String formatDate(String dateStr, String srcFormat, String descFormat)
    {
    	try {
    		SimpleDateFormat sf = new SimpleDateFormat(srcFormat);
    		Date date = sf.parse(dateStr);
    		sf = new SimpleDateFormat(descFormat);
    		return sf.format(date);
		} catch (Exception e) {
		}
    	return dateStr;
    }
    
    public static boolean areSameDay(Date d1, Date d2)
    {
    	Calendar c1 = Calendar.getInstance();
    	c1.setTime(d1);
    	
    	Calendar c2 = Calendar.getInstance();
    	c2.setTime(d2);
    	
    	// Same year, month and day of month in the default time zone; the time of day is ignored.
    	return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))
    			&& (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH))
    			&& (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    			
    }
    
    public static String formatDate(String str)
    {
    	// Turns a 14-digit yyyyMMddHHmmss string into the dashed, spaced form; an unparseable
    	// string comes back unchanged.
    	return formatDate(str, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
    }
    
    public static String getDateString(Date date, String format)
    {
    	SimpleDateFormat sf = new SimpleDateFormat(format);
		return sf.format(date);
    }
    
}
