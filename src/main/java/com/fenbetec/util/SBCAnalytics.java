/*
 * Keeps one lazily created SBCAnalytics that counts events by name: addEvent reads the event's
 * integer from the sbc_analytics preferences and writes it back one higher.
 */
package com.fenbetec.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbetec.ScanBizCardApplication;

/**
 * Counts the app's analytics events by name, in preferences of its own.
 */
public class SBCAnalytics {

    private static SBCAnalytics instance;

    public static SBCAnalytics getInstance() {
        if (instance == null) {
            instance = new SBCAnalytics();
        }
        return instance;
    }

    public void addEvent(String event) {
        SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences("sbc_analytics", Context.MODE_PRIVATE);
        // A name never counted before reads as 0, so its first event stores 1.
        prefs.edit().putInt(event, prefs.getInt(event, 0) + 1).apply();
    }
}
