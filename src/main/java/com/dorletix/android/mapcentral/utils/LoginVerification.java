package com.dorletix.android.mapcentral.utils;

import java.util.regex.Pattern;

/**
 * Local checks of the login, register and reset-password forms; each answers whether the input
 * may be sent.
 */
public class LoginVerification {
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    /**
     * Mainland mobile numbers: 11 digits starting with 13 to 19.
     */
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");

    /**
     * 2 to 20 characters, not all digits and without spaces.
     */
    public static boolean nameVerification(CharSequence name) {
        if (name == null || name.length() < 2 || name.length() > 20) {
            return false;
        }
        String text = name.toString();
        return !DIGITS.matcher(text).matches() && !text.matches(".*\\s.*");
    }

    /**
     * 6 to 20 characters without spaces.
     */
    public static boolean passwordVerification(CharSequence password) {
        return password != null && password.length() >= 6 && password.length() <= 20
                && !password.toString().matches(".*\\s.*");
    }

    public static boolean phoneVerification(CharSequence phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
