/*
 * Keeps two analytics values in a private preferences file named salesforce_analytics: the set of
 * contact ids and a count of saved signatures. Each value is updated by a read, a change and an
 * apply.
 */
package com.fenbetec.salesforce;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbetec.ScanBizCardApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Records the sig-cap events that Salesforce analytics reports, in preferences of its own.
 */
public class SalesforceAnalyticsData {

    private static final String KEY_CONTACT_IDS = "contact_ids";
    private static final String KEY_SIGNATURES_SAVED = "signatures_saved";

    private static SalesforceAnalyticsData instance;

    public static SalesforceAnalyticsData getInstance() {
        if (instance == null) {
            instance = new SalesforceAnalyticsData();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return ScanBizCardApplication.getInstance().getSharedPreferences("salesforce_analytics", Context.MODE_PRIVATE);
    }

    public void addContactId(String contactId) {
        // The stored set is copied before the add, because Android does not allow changes to the
        // set that getStringSet returns. Since it is a set, a repeated contact id is stored only
        // once.
        Set<String> ids = new HashSet<String>(prefs().getStringSet(KEY_CONTACT_IDS, new HashSet<String>()));
        ids.add(contactId);
        prefs().edit().putStringSet(KEY_CONTACT_IDS, ids).apply();
    }

    public void addSignatureSaved() {
        prefs().edit().putInt(KEY_SIGNATURES_SAVED, prefs().getInt(KEY_SIGNATURES_SAVED, 0) + 1).apply();
    }
}
