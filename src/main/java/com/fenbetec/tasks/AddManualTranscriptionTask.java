package com.fenbetec.tasks;

import android.os.AsyncTask;

// Skeleton: issue "manual transcription" gives it its behaviour.
public class AddManualTranscriptionTask extends AsyncTask<Integer, Void, Integer> {

    @Override
    protected Integer doInBackground(Integer... offers) {
        return null;
    }
}
