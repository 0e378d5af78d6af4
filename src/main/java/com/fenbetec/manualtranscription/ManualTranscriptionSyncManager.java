/*
 * Syncs manual transcriptions. syncNow walks the store's pending cards and queues one uncached GET
 * on the shared Volley queue for each card that has a web id. Each response goes to updateCard,
 * which replaces the card's scan items with the portal's and marks the card transcribed when the
 * portal reports it as transcribed. Requests carry only the card id, so the cursor can be closed
 * before any answer arrives.
 */
package com.fenbetec.manualtranscription;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.util.CBUtil;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the cards sent for manual transcription back from the WebSync portal.
 */
public class ManualTranscriptionSyncManager {

    /**
     * The WebSync account's email in the app's preferences; empty while WebSync is not registered.
     */
    public static final String KEY_WEBSYNC_EMAIL = "websync_email";
    private static final String CARD_URL = "https://websync.vendor.example/websync/api/cards/";

    private static ManualTranscriptionSyncManager instance;

    public static ManualTranscriptionSyncManager getInstance() {
        if (instance == null) {
            instance = new ManualTranscriptionSyncManager();
        }
        return instance;
    }

    public static boolean isManualTranscriptionSyncRegistered() {
        // Registered means the stored email is non-empty; a missing key reads as "" and so counts
        // as not registered.
        return !TextUtils.isEmpty(ScanBizCardApplication.getInstance().getSharedPreferences().getString(KEY_WEBSYNC_EMAIL, ""));
    }

    /**
     * Asks the portal for each card waiting for transcription that has a web id. The answers
     * arrive later on the main thread: a card the portal has transcribed gets the portal's items in
     * place of its own and is marked transcribed; any other stays waiting.
     */
    public void syncNow() {
        BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();
        Cursor cursor = dataStore.getTranscriptionPendingCards();
        try {
            while (cursor.moveToNext()) {
                final long cardId = cursor.getLong(cursor.getColumnIndex("_id"));
                long webId = dataStore.getWebId(cardId);
                // A web id of 0 is treated as no web id: such a card gets no request and stays
                // waiting.
                if (webId == 0) {
                    continue;
                }
                // The web id is appended to the cards path, so web id 42 asks for cards/42.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, CARD_URL + webId, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject card) {
                        // Volley delivers responses on the main thread, so the store is updated
                        // there.
                        updateCard(cardId, card);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("log.transcription", "card " + cardId + ": " + error);
                    }
                });
                // With caching off, every sync asks the portal for the current status rather than
                // reusing an earlier answer.
                request.setShouldCache(false);
                CBUtil.getRequestQueue().add(request);
            }
        } finally {
            cursor.close();
        }
    }

    private void updateCard(long cardId, JSONObject card) {
        try {
            // Any status other than transcribed leaves the card untouched. A missing status or
            // items field throws JSONException, which is only logged.
            if (!"transcribed".equals(card.getString("status"))) {
                return;
            }
            JSONArray array = card.getJSONArray("items");
            List<ScanItem> items = new ArrayList<ScanItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Portal items are built as entered items: no rectangles, no label, confidence 0
                // and address group 0.
                items.add(new ScanItem(item.getString("data"), ScanItem.Type.fromInt(item.getInt("type"))));
            }
            BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();
            // All items are parsed before this call, so a JSON error leaves the card's items and
            // status as they were. The status is set only after the items are replaced.
            dataStore.replaceCardScanItems(cardId, items);
            dataStore.setTranscriptionStatus(cardId, BizCardDataStore.TRANSCRIPTION_STATUS_TRANSCRIBED);
        } catch (JSONException e) {
            Log.d("log.transcription", "card " + cardId + ": " + e);
        }
    }
}
