/*
 * Keeps the signed-in session in static fields and mirrors it to CBPreferences, so all methods
 * share one token, email and login flag. loginSuccess saves a new token, and isLogin and the
 * header builders restore it from preferences when memory is empty. resume uses the token's age to
 * choose between logging in again, refreshing the token or only telling the server the session
 * resumed. doLogout and finishLogout clear the session, and getAuthenticatedErrorListener wraps
 * request error listeners so that an auth failure triggers resume.
 */
package com.elrito.core;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.CBConfig;
import com.elrito.bean.CBLoginBean;
import com.elrito.bean.CBTokenBean;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CBAccountManager {

    /**
     * Read by the header builders; null means no token is loaded in memory, not that none is
     * stored.
     */
    public static CBTokenBean tokenBean;
    public static boolean isCreateAccount;
    public static String email;

    /**
     * Cached answer of isLogin, trusted only while tokenBean and email are both set.
     */
    private static boolean isLogin;
    private static String trackingID;

    /**
     * A token refresh passes null username and password, which saves only the token and keeps the
     * stored credentials and email; trackID is saved only when non-null.
     */
    public static void loginSuccess(CBTokenBean tokenB, String username, String password, String trackID) {
        tokenBean = tokenB;
        if (trackID != null) {
            trackingID = trackID;
            CBPreferences.saveTrackingID(trackID);
        }
        // Logging in as a different user, compared case-insensitively, wipes local data before the
        // new login is stored; a null username skips this.
        if (username != null && !username.equalsIgnoreCase(CBPreferences.getLoginUser())) {
            CBSigCapData.getInstance().deleteForLogout();
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        if (username != null && password != null) {
            CBPreferences.saveNewLogin(gson.toJson(tokenB), username, password);
        } else {
            CBPreferences.saveLoginToken(gson.toJson(tokenB));
        }

        if (username != null) {
            email = username;
        }

        isLogin = true;
        isCreateAccount = false;
    }

    /**
     * When token or email is missing from memory, email, tracking id and token are reloaded from
     * preferences; email is reloaded even when no token is stored.
     */
    public static boolean isLogin() {
        if (tokenBean != null && email != null) {
            return isLogin;
        }
        email = CBPreferences.getLoginUser();
        String tokenJson = CBPreferences.getLoginToken();
        if (tokenJson == null) {
            return false;
        }
        trackingID = CBPreferences.getTrackingID();
        try {
            tokenBean = new Gson().fromJson(tokenJson, CBTokenBean.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
        isLogin = tokenBean != null;
        return isLogin;
    }

    /**
     * Authorization is added only when a token is available, so a signed-out call still gets the
     * user agent and accept headers.
     */
    public static Map<String, String> getAuthenticatedHeaders() {
        HashMap<String, String> header = new HashMap<String, String>();
        String token = getTokenForAuthorizedRequest();
        if (!CommonUtils.isEmpty(token)) {
            header.put("Authorization", "CB-API " + token);
        }
        header.put("User-Agent", CBConfig.REQ_USER_AGENT);
        header.put("Accept", "application/json");
        header.put("Accept-Language", "en;q=1");
        return header;
    }

    public static Map<String, String> getAuthenticatedHeadersForGeoIp() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("User-Agent", CBConfig.REQ_USER_AGENT);
        header.put("Accept", "application/json");
        header.put("Accept-Language", "en;q=1");
        return header;
    }

    /**
     * Unlike getAuthenticatedHeaders, Authorization is always set, and Content-Length is set to
     * size.
     */
    public static Map<String, String> getAuthenticatedHeadersMultiPart(int size) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Authorization", "CB-API " + getTokenForAuthorizedRequest());
        header.put("User-Agent", CBConfig.REQ_USER_AGENT);
        header.put("Accept", "application/json");
        header.put("Accept-Language", "en;q=1");
        header.put("Content-Length", String.valueOf(size));
        return header;
    }

    /**
     * The given token is the whole Authorization value, without the CB-API prefix the other
     * builders add.
     */
    public static Map<String, String> getAuthenticatedHeadersPeopleMe(String token) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Authorization", token);
        header.put("Accept", "application/json");
        return header;
    }

    /**
     * Parsing the stored JSON into tokenBean lets later calls take the in-memory path once email
     * is also known; an empty string comes back when nothing is stored.
     */
    private static String getTokenForAuthorizedRequest() {
        if (tokenBean != null && email != null) {
            return tokenBean.value;
        }
        String tokenJson = CBPreferences.getLoginToken();
        if (tokenJson == null) {
            return "";
        }
        try {
            tokenBean = new Gson().fromJson(tokenJson, CBTokenBean.class);
        } catch (Exception e) {
            doLogout();
            e.printStackTrace();
        }
        return tokenBean.value;
    }

    /**
     * Both callbacks of the server delete request run finishLogout, so local cleanup happens
     * whatever the server answers. The token is dropped at once, so headers built before the
     * callback carry no Authorization.
     */
    public static void doLogout() {
        CBSigCapRequests.deleteUsersToken(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                finishLogout();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                finishLogout();
            }
        });
        CBPreferences.saveLoginToken(null);
        tokenBean = null;
    }

    /**
     * Clears the stored token, tracking id, password and account flags, deletes local data and
     * cancels queued requests before resetting the in-memory state.
     */
    public static void finishLogout() {
        CBPreferences.saveLoginToken(null);
        CBPreferences.saveTrackingID(null);
        CBPreferences.savePassword(null);
        CBPreferences.removeBenefitsRemindLater();
        CBPreferences.saveCBAccountCreated(false);
        CBSigCapData.getInstance().deleteForLogout();
        // The filter accepts every request, so everything queued on the shared queue is cancelled.
        CBUtil.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // Login user and email are removed only for SSO sign-ins; otherwise the username stays
        // while the password is cleared.
        if (CBPreferences.isSignedInWithSSO()) {
            CBPreferences.removeLoginUser();
            email = null;
        }
        tokenBean = null;
        isLogin = false;
    }

    /**
     * With createdOn 0 and expiresOn 1000: at time 200, the 800 left is at least half of 1000, so
     * only postUsersResume runs; at 600, the 400 left is under half, so the token is refreshed; at
     * 1100 the remainder is negative and redoLogin runs.
     */
    public static void resume(final ResumeListener listener) {
        if (!CommonUtils.isNetworkOnline(ScanBizCardApplication.getInstance())) {
            listener.onComplete(ResumeListener.STATUS_CODE_NO_NETWORK);
            return;
        }
        // A stored token replaces the in-memory one; a parse failure calls doLogout, which nulls
        // tokenBean, so the method ends in the logout branch.
        String tokenJson = CBPreferences.getLoginToken();
        if (tokenJson != null) {
            try {
                tokenBean = new Gson().fromJson(tokenJson, CBTokenBean.class);
            } catch (Exception e) {
                doLogout();
                e.printStackTrace();
            }
        }
        if (tokenBean != null) {
            long expiresOn = tokenBean.expiresOn;
            long createdOn = tokenBean.createdOn;
            long expiresDuration = expiresOn - createdOn;
            long currentDuration = expiresOn - Calendar.getInstance().getTimeInMillis();
            if (currentDuration < 0) {
                redoLogin(listener);
            } else if (currentDuration < expiresDuration / 2) {
                // Token is past half its lifetime: refresh it
                CBSigCapRequests.postUsersToken(new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean resp) {
                        loginSuccess(resp.token, null, null, null);
                        listener.onComplete(ResumeListener.STATUS_CODE_OK);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        redoLogin(listener);
                    }
                });
            } else {
                CBSigCapRequests.postUsersResume(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        listener.onComplete(ResumeListener.STATUS_CODE_OK);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        redoLogin(listener);
                    }
                });
            }
        } else {
            // No token in memory or storage leaves nothing to resume, so the session is cleared
            // and LOGOUT is reported.
            finishLogout();
            listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT);
        }
    }

    /**
     * Logs in again with the stored username and password; a response without a trackingId counts
     * as a failure and logs out.
     */
    private static void redoLogin(final ResumeListener listener) {
        String username = CBPreferences.getLoginUser();
        String password = CBPreferences.getLoginPass();
        CBSigCapRequests.getUsersLogin(username, password, new Response.Listener<CBLoginBean>() {

            @Override
            public void onResponse(CBLoginBean resp) {
                if (resp != null && resp.trackingId != null) {
                    loginSuccess(resp.token, null, null, resp.trackingId);
                    listener.onComplete(ResumeListener.STATUS_CODE_OK);
                } else {
                    finishLogout();
                    listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener hears LOGOUT before finishLogout clears the session.
                listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT);
                finishLogout();
            }
        });
    }

    /**
     * The wrapped listener always receives the error straight away, without waiting for the resume
     * started on an AuthFailureError. Only a resume that does not end OK logs out.
     */
    public static Response.ErrorListener getAuthenticatedErrorListener(final Response.ErrorListener errorListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any status other than OK, including NO_NETWORK, ends in logout.
                if (error instanceof AuthFailureError) {
                    resume(new ResumeListener() {
                        @Override
                        public void onComplete(int status) {
                            if (status != STATUS_CODE_OK) {
                                finishLogout();
                            }
                        }
                    });
                }
                errorListener.onErrorResponse(error);
            }
        };
    }

    /**
     * Each resume call reports exactly one of these codes through onComplete.
     */
    public static interface ResumeListener {
        int STATUS_CODE_OK = 1;
        int STATUS_CODE_NO_NETWORK = 0;
        int STATUS_CODE_LOGOUT = -1;

        void onComplete(int status);
    }

}
