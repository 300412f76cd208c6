/*
 * Formats a number with two decimals and at least one integer digit, e.g. 0.5 → "0.50".
 */
package com.jalletra.common.util;

import java.text.DecimalFormat;

public class Format
{
	private static DecimalFormat df = new DecimalFormat("######0.00");
	
	public static String format(double s)
	{
		return df.format(s);
	}
}
