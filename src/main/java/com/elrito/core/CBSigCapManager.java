/*
 * Polls the server for staged signature-capture contacts and reports each outcome as a local
 * broadcast. A fetch starts one asynchronous chain per usable account: post a staging batch, read
 * the email-scan operations, and only if something changed, download the staging contacts and
 * store them under that batch id. Every end of a chain sends either the complete broadcast,
 * carrying whether contacts changed, or the fail broadcast. State shared across calls lives in
 * static fields: the selected context type and account statuses written by processPrincipals, the
 * last flashback step, and a repeating timer that keeps polling while any account is in flashback.
 */
package com.elrito.core;

import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CSBatchBean;
import com.elrito.bean.CSEmailScanOperationsResponseBean;
import com.elrito.bean.CSSyncStagingListsBean;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBPreferences;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;

import java.util.Timer;
import java.util.TimerTask;

public class CBSigCapManager {

    /**
     * Key of the boolean extra on the complete broadcast; true only when contacts were inserted.
     */
    public static final String HAS_CHANGED = "hasChanged";
    public static String batchId;
    /**
     * Empty means fetch for every account; otherwise only the selected account's context is
     * fetched. Written by doProcessPrincipals.
     */
    private static String contextType = "";

    private static Timer timer;
    /**
     * Last step seen for an Initializing operation, shared by all accounts, so a step change on
     * any account counts as a change.
     */
    private static long flashbackStep;

    /**
     * Can send several broadcasts per call: each account that is not connected sends
     * complete(false) at once, and each connected account later ends its own chain with another
     * broadcast.
     */
    public static void fetchUpdatesFromServer() {
        if (CommonUtils.isEmpty(contextType)) {
            Cursor cursor;
            // While any account is in flashback, only those accounts are polled; otherwise all
            // connected accounts are.
            if (CBSigCapData.getInstance().getFlashbackAccountsCount() == 0) {
                cursor = CBSigCapData.getInstance().getConnectedAccounts();
            } else {
                cursor = CBSigCapData.getInstance().getAccountsInFlashback();
            }
            while (cursor.moveToNext()) {
                String extCtx = cursor.getString(cursor.getColumnIndex("extCtx"));
                if (CBSigCapData.getInstance().getAccountStatus(extCtx) == CBExternalPrincipalsManager.STATUS_CONNECTED) {
                    postSyncStagingBatch(extCtx);
                } else {
                    fetchUpdatesComplete(false);
                }
            }
            // The requests are asynchronous and only take the context string, so closing here does
            // not affect them.
            cursor.close();
        } else if (CBSigCapData.getInstance().getAccountStatus(contextType) == CBExternalPrincipalsManager.STATUS_CONNECTED) {
            postSyncStagingBatch(contextType);
        } else {
            fetchUpdatesComplete(false);
        }
    }

    private static void postSyncStagingBatch(String type) {
        CBSigCapRequests.postSyncStagingBatch(type, new Response.Listener<CSBatchBean>() {
            @Override
            public void onResponse(CSBatchBean response) {
                // batchId is kept statically for the edit screen, which sends it with a saved
                // contact. Each account's own batch goes down its chain to parseContacts.
                batchId = response.batchId;
                getEmailScanOperations(response.batchId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchUpdatesFail();
            }
        });
    }

    /**
     * The operations request takes no account or batch, so the batch id is captured for the later
     * contacts step.
     */
    private static void getEmailScanOperations(final String batchId) {
        CBSigCapRequests.getEmailScanOperations(new Response.Listener<CSEmailScanOperationsResponseBean>() {
            @Override
            public void onResponse(CSEmailScanOperationsResponseBean response) {
                if (response == null) {
                    fetchUpdatesComplete(false);
                    return;
                }
                // No operations means nothing to download.
                if (response.operationsDetails.size() == 0) {
                    fetchUpdatesComplete(false);
                    return;
                }
                boolean hasChanged = false;
                boolean flashback = false;
                // An Initializing operation sets its account's flashback flag and counts as a
                // change only when its step differs from the stored one. For example, stored 0 and
                // step 2 gives a change and stores 2, and a later poll still at step 2 gives none.
                // Any other mode clears the flag and always counts as a change.
                for (CSEmailScanOperationsResponseBean.CSOperationsDetailsBean bean : response.operationsDetails) {
                    if ("Initializing".equals(bean.operationMode.mode)) {
                        CBSigCapData.getInstance().updateFlashbackStatus(bean.contextType, true);
                        if (flashbackStep != bean.operationMode.step) {
                            hasChanged = true;
                        }
                        flashbackStep = bean.operationMode.step;
                    } else {
                        CBSigCapData.getInstance().updateFlashbackStatus(bean.contextType, false);
                        hasChanged = true;
                    }
                    // Reads the flag back from storage, so flashback ends up true if any listed
                    // account is still flagged.
                    if (CBSigCapData.getInstance().getFlashbackStatus(bean.contextType)) {
                        if (!flashback) {
                            flashback = true;
                        }
                    }
                }
                // Polling continues only while some account is in flashback; otherwise the timer
                // is cancelled.
                if (flashback) {
                    startTimer();
                } else {
                    stopTimer();
                }
                if (hasChanged) {
                    getSyncStagingContacts(batchId);
                } else {
                    fetchUpdatesComplete(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchUpdatesFail();
            }
        });
    }

    public static boolean isFlashback() {
        return CBSigCapData.getInstance().hasFlashback();
    }

    /**
     * Resetting the step to 0 makes the first Initializing operation with a non-zero step trigger
     * a contact download.
     */
    public static void startFlashback() {
        CBSigCapData.getInstance().updateFlashbackStatus(CBExternalPrincipalsManager.SCAN_CONTEXT.get(CBPreferences.getSigCapSelectedAccount()), true);
        flashbackStep = 0;
        startTimer();
    }

    /**
     * Does nothing if a timer already runs, so repeated calls never stack timers.
     */
    private static void startTimer() {
        if (timer != null) return;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                CBSigCapManager.fetchUpdatesFromServer();
            }
        };

        // A daemon timer; its task calls fetchUpdatesFromServer on the timer's own thread every 5
        // seconds, starting after 5 seconds.
        timer = new Timer(true);
        timer.schedule(timerTask, 5000, 5 * 1000);
    }

    private static void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // Cleared so the next startTimer builds a new timer; a cancelled Timer cannot schedule
        // again.
        timer = null;
    }

    private static void getSyncStagingContacts(final String batchId) {
        CBSigCapRequests.getSyncStagingContacts(new Response.Listener<CSSyncStagingListsBean>() {
            @Override
            public void onResponse(CSSyncStagingListsBean response) {
                // Any exception while storing the contacts turns into the fail broadcast instead
                // of escaping the listener.
                try {
                    parseContacts(batchId, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    fetchUpdatesFail();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchUpdatesFail();
            }
        });
    }

    private static void parseContacts(String batchId, CSSyncStagingListsBean response) {
        CBSigCapData.getInstance().insertContacts(batchId, response.syncStagingList);
        // Always reports a change, even if the staging list held no contacts.
        fetchUpdatesComplete(true);
    }

    private static void fetchUpdatesComplete(boolean hasChanged) {
        Intent intent = new Intent("broadcast_cs_fetch_complete");
        intent.putExtra(HAS_CHANGED, hasChanged);
        // Local broadcasts reach only receivers registered in this app process.
        LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private static void fetchUpdatesFail() {
        Intent intent = new Intent("broadcast_cs_fetch_fail");
        LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    public static void processPrincipals() {
        doProcessPrincipals();
    }

    private static void doProcessPrincipals() {
        // A selected account with no entry in the scan-context map leaves contextType empty, so
        // the next fetch covers all accounts.
        contextType = CBExternalPrincipalsManager.SCAN_CONTEXT.get(CBPreferences.getSigCapSelectedAccount());
        contextType = CommonUtils.isEmpty(contextType) ? "" : contextType;
        for (int key : CBExternalPrincipalsManager.EMAILSCAN) {
            updatePrincipalStatus(key);
        }

        for (int key : CBExternalPrincipalsManager.EMAILSCANEXCHANGE) {
            updatePrincipalStatus(key);
        }

        for (int key : CBExternalPrincipalsManager.EMAILSCANMICROSOFT) {
            updatePrincipalStatus(key);
        }
    }

    /**
     * Ranks the checks: disabled first, then pending delete on either principal, then an invalid
     * token on either, then the token type, so a principal that is both pending delete and invalid
     * gets STATUS_REMOVE. Example: enabled, nothing pending, principal RequestToken and scan
     * principal AccessToken gives STATUS_CONNECTED.
     */
    private static void updatePrincipalStatus(int type) {
        CBExternalPrincipal principal = CBExternalPrincipalsManager.getInstance().getNetworkPrincipal(type);
        // The paired scan principal may be absent; each check below treats a null one as passing.
        CBExternalPrincipal scanPrincipal = CBExternalPrincipalsManager.getInstance().getNetworkPrincipal(CBExternalPrincipalsManager.SCAN.get(type));
        if (principal != null) {
            // -1: email scan disabled, 0: no usable token, 1: access token, 2: invalid token, 3: pending delete
            int status = -1;
            if (principal.isEmailScanEnabled) {
                if (!principal.hasPendingDelete && (scanPrincipal == null || !scanPrincipal.hasPendingDelete)) {
                    if (!"InvalidToken".equals(principal.tokenType) && (scanPrincipal == null || !"InvalidToken".equals(scanPrincipal.tokenType))) {
                        if ("AccessToken".equals(principal.tokenType) || ("RequestToken".equals(principal.tokenType) && scanPrincipal != null && "AccessToken".equals(scanPrincipal.tokenType))) {
                            status = CBExternalPrincipalsManager.STATUS_CONNECTED;
                        } else {
                            status = CBExternalPrincipalsManager.STATUS_NEED_LOGIN;
                        }
                    } else {
                        status = CBExternalPrincipalsManager.STATUS_REAUTH;
                    }
                } else {
                    status = CBExternalPrincipalsManager.STATUS_REMOVE;
                }
            }
            // Stores the status even when it stays -1; a missing principal stores nothing.
            CBSigCapData.getInstance().addAccount(principal, status);
        }

    }

}
