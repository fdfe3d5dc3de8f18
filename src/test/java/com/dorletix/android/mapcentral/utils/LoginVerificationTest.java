/*
 * Plain JUnit tests of LoginVerification's name, password and phone checks, using accepted and
 * refused values that sit on each bound.
 */
package com.dorletix.android.mapcentral.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginVerificationTest {

    @Test
    public void acceptsWhatTheFormsAskFor() {
        assertTrue(LoginVerification.nameVerification("小明"));
        assertTrue(LoginVerification.nameVerification("traveler2016"));
        // Passwords of 6 and 20 characters pass, and the refused values show that 5 and 21
        // characters fail.
        assertTrue(LoginVerification.passwordVerification("secret"));
        assertTrue(LoginVerification.passwordVerification("12345678901234567890"));
        // An 11-digit number that starts with 1 passes.
        assertTrue(LoginVerification.phoneVerification("13800138000"));
    }

    @Test
    public void refusesTheRest() {
        // 2 to 20 characters, not all digits: a phone number is not a user name.
        assertFalse(LoginVerification.nameVerification("a"));
        // An all-digit name is refused even though its length is within the bounds.
        assertFalse(LoginVerification.nameVerification("123456"));
        // Twenty-one letters is over the limit. The null case must return false rather than throw.
        assertFalse(LoginVerification.nameVerification("abcdefghijklmnopqrstu"));
        assertFalse(LoginVerification.nameVerification(null));
        assertFalse(LoginVerification.passwordVerification("12345"));
        assertFalse(LoginVerification.passwordVerification("123456789012345678901"));
        assertFalse(LoginVerification.passwordVerification(""));
        // The phone cases fail on 10 digits, on a first digit of 2 and on a letter in the last
        // place.
        assertFalse(LoginVerification.phoneVerification("1380013800"));
        assertFalse(LoginVerification.phoneVerification("23800138000"));
        assertFalse(LoginVerification.phoneVerification("1380013800a"));
    }
}
