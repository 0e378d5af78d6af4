/*
 * Stateless static helpers. They check for null or empty text, ask the system ConnectivityManager
 * whether a network is connected, and tell whether a state or province string belongs to the
 * United States or Canada. The lookup trims and lowercases the input in Locale.US, then compares
 * it against two flat arrays that alternate code and name.
 */
package com.fenbetec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class CommonUtils {

    /**
     * Codes and names alternate, but contains scans every element, so a code and a full name both
     * match and the pairing itself is never used.
     */
    private static final String[] US_STATES = {"AL", "Alabama", "AK", "Alaska", "AZ", "Arizona", "AR", "Arkansas",
            "CA", "California", "CO", "Colorado", "CT", "Connecticut", "DE", "Delaware", "DC", "District of Columbia",
            "FL", "Florida", "GA", "Georgia", "HI", "Hawaii", "ID", "Idaho", "IL", "Illinois", "IN", "Indiana",
            "IA", "Iowa", "KS", "Kansas", "KY", "Kentucky", "LA", "Louisiana", "ME", "Maine", "MD", "Maryland",
            "MA", "Massachusetts", "MI", "Michigan", "MN", "Minnesota", "MS", "Mississippi", "MO", "Missouri",
            "MT", "Montana", "NE", "Nebraska", "NV", "Nevada", "NH", "New Hampshire", "NJ", "New Jersey",
            "NM", "New Mexico", "NY", "New York", "NC", "North Carolina", "ND", "North Dakota", "OH", "Ohio",
            "OK", "Oklahoma", "OR", "Oregon", "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina",
            "SD", "South Dakota", "TN", "Tennessee", "TX", "Texas", "UT", "Utah", "VT", "Vermont", "VA", "Virginia",
            "WA", "Washington", "WV", "West Virginia", "WI", "Wisconsin", "WY", "Wyoming"};
    private static final String[] CANADIAN_PROVINCES = {"AB", "Alberta", "BC", "British Columbia", "MB", "Manitoba",
            "NB", "New Brunswick", "NL", "Newfoundland and Labrador", "NS", "Nova Scotia", "NT", "Northwest Territories",
            "NU", "Nunavut", "ON", "Ontario", "PE", "Prince Edward Island", "QC", "Quebec", "SK", "Saskatchewan",
            "YT", "Yukon"};

    public static boolean isEmpty(CharSequence text) {
        // Both null and "" count as empty. Whitespace such as " " does not.
        return text == null || text.length() == 0;
    }

    public static boolean isNetworkOnline(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission in the manifest.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The country of a US state or Canadian province, given by code or name ignoring case, for
     * example "tx" or "Texas" gives "United States". Unknown states give "", never null.
     */
    public static String getCountryForState(String state) {
        // Trimming first lets " TX " match. Null becomes "", which matches no entry and gives "".
        String key = state == null ? "" : state.trim().toLowerCase(Locale.US);
        if (contains(US_STATES, key)) {
            return "United States";
        }
        if (contains(CANADIAN_PROVINCES, key)) {
            return "Canada";
        }
        return "";
    }

    private static boolean contains(String[] names, String key) {
        for (String name : names) {
            // Locale.US keeps the lowercasing fixed. Under a Turkish default locale, "IN" or
            // "Illinois" would lowercase with a dotless i and never match.
            if (name.toLowerCase(Locale.US).equals(key)) {
                return true;
            }
        }
        return false;
    }
}
