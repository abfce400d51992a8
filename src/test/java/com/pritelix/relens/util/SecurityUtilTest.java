/*
 * Checks the password length rule at its edges: null and 5 characters fail, 6 and 20 pass, and 21
 * fails, so both bounds are inclusive.
 */
package com.pritelix.relens.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityUtilTest {

    @Test
    public void passwordsHaveSixToTwentyCharacters() {
        assertFalse(SecurityUtil.isValidPassword(null));
        assertFalse(SecurityUtil.isValidPassword("12345"));
        assertTrue(SecurityUtil.isValidPassword("123456"));
        assertTrue(SecurityUtil.isValidPassword("12345678901234567890"));
        assertFalse(SecurityUtil.isValidPassword("123456789012345678901"));
    }
}
