/*
 * Decides whether the device belongs to an EU country. It uses the SIM's country code when there
 * is one, and the current locale's country otherwise.
 */
package com.telbenex.launcher.cmbase.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppEnvUtils {
    /**
     * Two-letter ISO country codes in upper case, which is the form the lookup below compares
     * against.
     */
    private static final List<String> EU_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

    /**
     * The device's country is the SIM's, else the locale's.
     */
    public static boolean isEuropeUnionPhone(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
        }
        // A null or empty SIM code falls back to the locale's country.
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        // Upper-casing with Locale.US lets a lower-case SIM code such as "de" match "DE", whatever
        // the device's own locale rules are.
        return country != null && EU_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
