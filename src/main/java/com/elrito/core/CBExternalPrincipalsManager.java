/*
 * Keeps the user's linked external accounts in a singleton keyed by network code, plus static
 * tables pairing each email-scan code with its account code. fetchExternalSources rebuilds the
 * cached accounts from the server unless a cached set exists and no reload is asked for, then
 * notifies a ResponseListener; the getters read that cache. The static tables are filled only when
 * getInstance first builds the instance, so it must be called before they are read.
 */
package com.elrito.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBExternalPrincipalBean;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBPreferences;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.tasks.AddManualTranscriptionTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class CBExternalPrincipalsManager {
    /**
     * Base codes; the constructor widens each email-scan and account base below to five
     * consecutive codes.
     */
    public static final int NETWORK_GMAIL = 10;
    public static final int NETWORK_TWITTER = 40;
    public static final int NETWORK_YAHOO = 50;
    public static final int NETWORK_EMAILSCAN = 200;
    public static final int NETWORK_EMAILSCAN_EXCHANGE = 280;
    public static final int NETWORK_OUTLOOK = 190;
    public static final int NETWORK_EXCHANGE = 260;
    public static final int NETWORK_MICROSOFT = 320;
    public static final int NETWORK_EMAILSCAN_MICROSOFT = 330;

    public static final int NETWORK_NEW = 1000;

    public static final int STATUS_NEED_LOGIN = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_REAUTH = 2;
    public static final int STATUS_REMOVE = 3;

    public static CBExternalPrincipalsManager instance;

    /**
     * Recounted on each fetch as the number of principals whose tokenType is InvalidToken.
     */
    private int totalReAuthCount = 0;
    /**
     * Keyed by each principal's contextTypeValue; a later principal with the same value replaces
     * an earlier one.
     */
    private HashMap<Integer, CBExternalPrincipal> mPrincipals = new HashMap<Integer, CBExternalPrincipal>();

    public static ArrayList<Integer> GMAIL = new ArrayList<Integer>();
    public static ArrayList<Integer> EMAILSCAN = new ArrayList<Integer>();
    /**
     * SCAN maps an email-scan code to its account code, and SCAN_CONTEXT maps that account code to
     * a context name.
     */
    public static LinkedHashMap<Integer, Integer> SCAN = new LinkedHashMap<Integer, Integer>();
    public static LinkedHashMap<Integer, String> SCAN_CONTEXT = new LinkedHashMap<Integer, String>();
    public static ArrayList<Integer> EXCHANGE = new ArrayList<Integer>();
    public static ArrayList<Integer> EMAILSCANEXCHANGE = new ArrayList<Integer>();
    public static ArrayList<Integer> MICROSOFT = new ArrayList<Integer>();
    public static ArrayList<Integer> EMAILSCANMICROSOFT = new ArrayList<Integer>();

    /**
     * For i = 2 the first loop adds 12 to GMAIL and 202 to EMAILSCAN, maps 202 to 12 and names 12
     * with the base name plus 2; index 0 gets the bare base name. The scan key ranges 200–204,
     * 280–284 and 330–334 do not overlap.
     */
    private CBExternalPrincipalsManager() {
        // Map each email-scan network type to its account network type and context name
        for (int i = 0; i < 5; i++) {
            GMAIL.add(NETWORK_GMAIL + i);
            EMAILSCAN.add(NETWORK_EMAILSCAN + i);
            SCAN.put(NETWORK_EMAILSCAN + i, (NETWORK_GMAIL + i));
            SCAN_CONTEXT.put(NETWORK_GMAIL + i, "EmailScanGmail" + (i == 0 ? "" : String.valueOf(i)));
        }
        for (int i = 0; i < 5; i++) {
            EXCHANGE.add(NETWORK_EXCHANGE + i);
            EMAILSCANEXCHANGE.add(NETWORK_EMAILSCAN_EXCHANGE + i);
            SCAN.put(NETWORK_EMAILSCAN_EXCHANGE + i, (NETWORK_EXCHANGE + i));
            SCAN_CONTEXT.put(NETWORK_EXCHANGE + i, "EmailScanExchange" + (i == 0 ? "" : String.valueOf(i)));
        }
        for (int i = 0; i < 5; i++) {
            MICROSOFT.add(NETWORK_MICROSOFT + i);
            EMAILSCANMICROSOFT.add(NETWORK_EMAILSCAN_MICROSOFT + i);
            SCAN.put(NETWORK_EMAILSCAN_MICROSOFT + i, (NETWORK_MICROSOFT + i));
            SCAN_CONTEXT.put(NETWORK_MICROSOFT + i, "EmailScanMicrosoftGraph" + (i == 0 ? "" : String.valueOf(i)));
        }
    }

    /**
     * The instance, and with it the static tables, is created on the first call only.
     */
    public static CBExternalPrincipalsManager getInstance() {
        if (instance == null)
            instance = new CBExternalPrincipalsManager();
        return instance;
    }

    /**
     * Maps a server status name to a progress percentage, so Merging gives 40; failures, deletion
     * and unknown names give 0, the same as Created.
     */
    public static int getProgress(String status) {
        switch (status) {
            case "Created":
                return 0;
            case "Starting":
                return 10;
            case "Retrieving":
                return 20;
            case "Merging":
                return 40;
            case "Saving":
                return 50;
            case "PostProcessing":
                return 70;
            case "Complete":
                return 100;
            case "Failed":
            case "Deleting":
            case "FailedViaThresholdLimits":
            case "FailedViaInvalidOAuth":
            case "FailedAbortedByUser":
            default:
                return 0;
        }
    }

    /**
     * With load false and a non-empty cache, fetched runs at once on the caller's thread with no
     * request.
     */
    public void fetchExternalSources(final boolean load, final ResponseListener listener) {
        if (mPrincipals == null || mPrincipals.isEmpty() || load) {
            CBSigCapRequests.getExternalPrincipals(new Response.Listener<CBExternalPrincipalBean>() {
                @Override
                public void onResponse(CBExternalPrincipalBean resp) {
                    // Stored accounts are deleted and the map starts empty, so an empty server
                    // list leaves no accounts.
                    CBSigCapData.getInstance().deleteAllAccounts();

                    List<CBExternalPrincipal> extPrincipals = resp.externalPrincipals;
                    totalReAuthCount = 0;
                    mPrincipals = new HashMap<Integer, CBExternalPrincipal>();
                    if (extPrincipals != null && !extPrincipals.isEmpty()) {
                        Set<String> escEmails = CBPreferences.getESCEmails();
                        for (CBExternalPrincipal p : extPrincipals) {
                            mPrincipals.put(p.contextTypeValue, p);
                            if (p.tokenType.equals("InvalidToken")) {
                                totalReAuthCount++;
                            }
                            // Each oAuthUserId not yet in the saved set is added and saved at
                            // once, and when manual transcription sync is registered a task starts
                            // with the current credits offer.
                            if (p.oAuthUserId != null && !escEmails.contains(p.oAuthUserId)) {
                                escEmails.add(p.oAuthUserId);
                                CBPreferences.saveESCEmails(escEmails);
                                if (ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered()) {
                                    new AddManualTranscriptionTask().execute(ManualTranscriptionManager.getInstance().getManualTranscriptionsCreditsOffer());
                                }
                            }
                        }
                    }
                    // Runs after the map is fully rebuilt and before the listener is told.
                    CBSigCapManager.processPrincipals();
                    listener.fetched();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A 401 response calls neither fetched nor error, so the listener gets no
                    // callback. An error with no networkResponse, such as a timeout, calls error.
                    if (error.networkResponse == null || error.networkResponse.statusCode != 401) {
                        listener.error();
                    }
                }
            });
        } else  {
            listener.fetched();
        }
    }

    /**
     * Returns null when no principal has that code.
     */
    public CBExternalPrincipal getNetworkPrincipal(int networkType) {
        return mPrincipals.get(networkType);
    }

    /**
     * Returns a copy, so changes to the list leave the cache alone; its order follows the HashMap
     * and is not fixed.
     */
    public List<CBExternalPrincipal> getPrincipalList() {
        return new ArrayList<CBExternalPrincipal>(mPrincipals.values());
    }

    public interface ResponseListener {
        void fetched();
        void error();
    }
}
