/*
 * AsyncTask that posts the WebSync email and a credit count to the portal, blocks on the worker
 * thread for the JSON answer, and hands the balance to onPostExecute. There, on the main thread, a
 * non-null balance is saved through ManualTranscriptionManager. A failure of any kind leaves the
 * stored credits as they were.
 */
package com.fenbetec.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.elrito.util.CBUtil;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Asks the WebSync portal to add the offered credits for the WebSync email, and stores the
 * balance it returns. Nothing is stored when the portal does not answer with one.
 */
public class AddManualTranscriptionTask extends AsyncTask<Integer, Void, Integer> {

    private static final String CREDITS_URL = "https://websync.vendor.example/websync/api/credits";

    @Override
    protected Integer doInBackground(Integer... offers) {
        try {
            JSONObject body = new JSONObject();
            // Sends "" as the email when WebSync is not registered, since that is the default
            // read.
            body.put("email", ScanBizCardApplication.getInstance().getSharedPreferences().getString(ManualTranscriptionSyncManager.KEY_WEBSYNC_EMAIL, ""));
            // Only the first argument is sent, so execute(5) posts credits 5.
            body.put("credits", offers[0]);
            // The future serves as both listener and error listener, so get returns the response
            // or throws ExecutionException for a Volley error.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CREDITS_URL, body, future, future);
            request.setShouldCache(false);
            CBUtil.getRequestQueue().add(request);
            // Waits at most 30 seconds on the worker thread. A timeout, or an answer without an
            // int balance, ends in null.
            return future.get(30, TimeUnit.SECONDS).getInt("balance");
        } catch (JSONException | InterruptedException | ExecutionException | TimeoutException e) {
            Log.d("log.transcription", "credits: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer balance) {
        // A null balance keeps the credits stored earlier.
        if (balance != null) {
            ManualTranscriptionManager.getInstance().saveCredits(balance);
        }
    }
}
