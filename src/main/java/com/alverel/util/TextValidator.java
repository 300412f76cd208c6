package com.alverel.util;

public class TextValidator {

    /**
     * A mainland mobile number: 11 digits, 1 then 3 to 9 then nine more.
     */
    public static boolean isMobileNumber(String text) {
        return text != null && text.matches("1[3-9]\\d{9}");
    }

    /**
     * A resident ID number: 17 digits and a last digit or X.
     */
    public static boolean isId(String text) {
        return text != null && text.matches("\\d{17}[0-9Xx]");
    }
}
