package com.fenbetec.manualtranscription;

// Skeleton: issue "manual transcription" gives it its behaviour.
public class ManualTranscriptionSyncManager {

    private static ManualTranscriptionSyncManager instance;

    public static ManualTranscriptionSyncManager getInstance() {
        if (instance == null) {
            instance = new ManualTranscriptionSyncManager();
        }
        return instance;
    }

    public static boolean isManualTranscriptionSyncRegistered() {
        return false;
    }

    public void syncNow() {
    }
}
