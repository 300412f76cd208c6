/*
 * Adds a 0-to-limit range filter and a filter allowing `after` fractional digits to an EditText.
 * The array grows by two, so existing filters keep their order ahead of the new ones.
 */
package com.jalletra.common.util;

import android.text.InputFilter;
import android.widget.EditText;

import com.alverel.util.DecimalDigitsInputFilter;
import com.alverel.util.RangeInputFilter;

public class InputUtil {

	public static void limit(EditText et, int limit, int after) {
		InputFilter[] filters = new InputFilter[et.getFilters().length + 2];
		System.arraycopy(et.getFilters(), 0, filters, 0, et.getFilters().length);
		filters[filters.length - 2] = new RangeInputFilter(0, limit);
		filters[filters.length - 1] = new DecimalDigitsInputFilter(after);
		et.setFilters(filters);
	}
}
