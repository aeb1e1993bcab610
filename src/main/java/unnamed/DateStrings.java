package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats timestamps as date strings.
 *
 */
public abstract class DateStrings {
	/**
	 * Builds the date-stamp as a string in the form YYYYMMDD_HHMMSS
	 * 
	 * @param zTimestamp
	 *            long
	 * @return String
	 */
	public static String formatStamp(long zTimestamp) {
		// Calendar.getInstance uses the default time zone, so fields are in local time.
		Calendar zCal = Calendar.getInstance();
		zCal.setTime(new Date(zTimestamp));

		String zYear = String.valueOf(zCal.get(Calendar.YEAR));

		// Calendar.MONTH is zero-based, with January as 0, hence the +1.
		String zMonth = String.valueOf(zCal.get(Calendar.MONTH) + 1);
		// One-digit fields get a leading zero so each is two characters, e.g. 7 becomes "07".
		if (zMonth.length() == 1)
			zMonth = "0" + zMonth;

		String zDay = String.valueOf(zCal.get(Calendar.DAY_OF_MONTH));
		if (zDay.length() == 1)
			zDay = "0" + zDay;

		// HOUR_OF_DAY is the 24-hour value, 0 to 23.
		String zHour = String.valueOf(zCal.get(Calendar.HOUR_OF_DAY));
		if (zHour.length() == 1)
			zHour = "0" + zHour;

		String zMin = String.valueOf(zCal.get(Calendar.MINUTE));
		if (zMin.length() == 1)
			zMin = "0" + zMin;

		String zSec = String.valueOf(zCal.get(Calendar.SECOND));
		if (zSec.length() == 1)
			zSec = "0" + zSec;

		// The fields are joined without separators, so a four-digit year always gives 15
		// characters with "_" at index 8.
		String zStamp = zYear + zMonth + zDay + "_" + zHour + zMin + zSec;
		return zStamp;
	}

	/**
	 * Builds the date-stamp as a string displayed in the form YYYY/MM/DD
	 * HH:MM:SS
	 * 
	 * @param zTimestamp
	 *            long
	 * @return String
	 */
	public static String formatDisplay(long zTimestamp) {

		// This builds the same fields as formatStamp, joined with "/", " " and ":" separators.
		Calendar zCal = Calendar.getInstance();
		zCal.setTime(new Date(zTimestamp));

		String zYear = String.valueOf(zCal.get(Calendar.YEAR));

		String zMonth = String.valueOf(zCal.get(Calendar.MONTH) + 1);
		if (zMonth.length() == 1)
			zMonth = "0" + zMonth;

		String zDay = String.valueOf(zCal.get(Calendar.DAY_OF_MONTH));
		if (zDay.length() == 1)
			zDay = "0" + zDay;

		String zHour = String.valueOf(zCal.get(Calendar.HOUR_OF_DAY));
		if (zHour.length() == 1)
			zHour = "0" + zHour;

		String zMin = String.valueOf(zCal.get(Calendar.MINUTE));
		if (zMin.length() == 1)
			zMin = "0" + zMin;

		String zSec = String.valueOf(zCal.get(Calendar.SECOND));
		if (zSec.length() == 1)
			zSec = "0" + zSec;

		String zStamp = zYear + "/" + zMonth + "/" + zDay + " " + zHour + ":"
				+ zMin + ":" + zSec;
		return zStamp;
	}

	/**
	 * Returns the timestamp in three parts: a date string in the form YYMMDD, a
	 * "user-friendly" date string in the form YYYY/MM/DD and a time string in
	 * the form HH:MM:SS
	 * 
	 * @param z
	 *            long
	 * @return String[]
	 */
	public static String[] splitDateParts(long z) {

		Calendar zCal = Calendar.getInstance();
		zCal.setTime(new Date(z));

		String zYear = String.valueOf(zCal.get(Calendar.YEAR));

		String zMonth = String.valueOf(zCal.get(Calendar.MONTH) + 1);
		if (zMonth.length() == 1)
			zMonth = "0" + zMonth;
		String zDay = String.valueOf(zCal.get(Calendar.DAY_OF_MONTH));
		if (zDay.length() == 1)
			zDay = "0" + zDay;
		String zHour = String.valueOf(zCal.get(Calendar.HOUR_OF_DAY));
		if (zHour.length() == 1)
			zHour = "0" + zHour;
		String zMin = String.valueOf(zCal.get(Calendar.MINUTE));
		if (zMin.length() == 1)
			zMin = "0" + zMin;
		String zSec = String.valueOf(zCal.get(Calendar.SECOND));
		if (zSec.length() == 1)
			zSec = "0" + zSec;

		String zS = "";
		// A four-digit year keeps only its last two digits. A year of two digits or fewer is used
		// whole.
		if (zYear.length() > 2) {
			zS = zYear.substring(2) + zMonth + zDay;
		} else
			zS = zYear + zMonth + zDay;

		String zDate1 = "";
		zDate1 = zYear + "/" + zMonth + "/" + zDay;
		String zTime = "";
		zTime = zHour + ":" + zMin + ":" + zSec;

		// The order is compact YYMMDD, then YYYY/MM/DD, then HH:MM:SS. Callers index into this
		// array by position.
		return new String[] { zS, zDate1, zTime };
	}
}
