/*
 * Keeps manual transcription state in the app's shared preferences: the credit balance under one
 * key and the last seen count of transcribed cards under another. The count comes from the card
 * store. Each alert check both reads and rewrites it, so the number of new transcriptions is
 * always measured from the previous check. The class has no fields of its own beyond the lazily
 * made instance.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

/**
 * The person's manual transcriptions: the credits left on the WebSync portal, the credits offered
 * for a newly connected account, and the alert about cards whose transcription came back.
 */
public class ManualTranscriptionManager {

    /**
     * Credits the portal adds when a new account email is connected while WebSync is registered.
     */
    public static final int MANUAL_TRANSCRIPTIONS_CREDITS_OFFER = 5;

    private static final String KEY_CREDITS = "MT_CREDITS";
    private static final String KEY_TRANSCRIBED_COUNT = "MT_TRANSCRIBED_COUNT";

    private static ManualTranscriptionManager instance;

    public static ManualTranscriptionManager getInstance() {
        if (instance == null) {
            instance = new ManualTranscriptionManager();
        }
        return instance;
    }

    /**
     * The balance the portal gave last, 0 before it has given one.
     */
    public int getCredits() {
        return ScanBizCardApplication.getInstance().getSharedPreferences().getInt(KEY_CREDITS, 0);
    }

    public void saveCredits(int credits) {
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt(KEY_CREDITS, credits).apply();
    }

    public int getManualTranscriptionsCreditsOffer() {
        return MANUAL_TRANSCRIPTIONS_CREDITS_OFFER;
    }

    /**
     * Compares the number of transcribed cards with the number stored at the last check and stores
     * the new one. When it has grown, shows an alert saying how many are new and returns true. The
     * first check has nothing to compare with, so cards transcribed before it are not new.
     */
    public boolean checkAndShowNewTranscriptionsAlert(Activity activity) {
        SharedPreferences preferences = ScanBizCardApplication.getInstance().getSharedPreferences();
        int transcribed = ScanBizCardApplication.getInstance().getDataStore().getNumberOfTranscriptionCards(BizCardDataStore.TRANSCRIPTION_STATUS_TRANSCRIBED);
        // Defaulting to the current count makes the first check compare a number with itself, so
        // it returns false.
        int lastCount = preferences.getInt(KEY_TRANSCRIBED_COUNT, transcribed);
        // The new count is stored before the comparison, so each increase is alerted once: with 3
        // stored and 5 now, the alert shows 2 and 5 is stored, and the next check at 5 shows
        // nothing. A drop is stored too, so later growth counts from the lower number.
        preferences.edit().putInt(KEY_TRANSCRIBED_COUNT, transcribed).apply();
        if (transcribed <= lastCount) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.mt_new_transcriptions_title)
                .setMessage(String.format(activity.getString(R.string.mt_new_transcriptions), transcribed - lastCount))
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
    }
}
