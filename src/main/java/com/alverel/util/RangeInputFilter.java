package com.alverel.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit whose resulting number lies outside min..max. Text that is not yet a number,
 * such as "" or ".", is let through.
 */
public class RangeInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public RangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        try {
            double value = Double.parseDouble(result);
            if (value < min || value > max) {
                return "";
            }
        } catch (NumberFormatException e) {
            // not a number yet
        }
        return null;
    }
}
