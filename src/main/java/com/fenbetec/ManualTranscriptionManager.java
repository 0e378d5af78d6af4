package com.fenbetec;

import android.app.Activity;

// Skeleton: issue "manual transcription" gives it its behaviour.
public class ManualTranscriptionManager {

    private static ManualTranscriptionManager instance;

    public static ManualTranscriptionManager getInstance() {
        if (instance == null) {
            instance = new ManualTranscriptionManager();
        }
        return instance;
    }

    public int getCredits() {
        return 0;
    }

    public int getManualTranscriptionsCreditsOffer() {
        return 0;
    }

    public boolean checkAndShowNewTranscriptionsAlert(Activity activity) {
        return false;
    }
}
