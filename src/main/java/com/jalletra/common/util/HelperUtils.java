package com.jalletra.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HelperUtils {

	/**
	 * True when the end date falls more than two days after the start date, e.g. start 2017-3-1
	 * with end 2017-3-4 is true and with end 2017-3-3 is false. Dates are read as yyyy-M-d, with or
	 * without zero padding; anything after the date (a time) is ignored. Text that is no date, such
	 * as a placeholder, gives false.
	 */
	public static boolean isMoreThanTwoDay(String end, String start) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
		// UTC has no daylight-saving days, so whole days are always 24 hours apart.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date endDate = format.parse(end);
			Date startDate = format.parse(start);
			return endDate.getTime() - startDate.getTime() > 2 * 24 * 3600 * 1000L;
		} catch (ParseException e) {
			return false;
		}
	}
}
