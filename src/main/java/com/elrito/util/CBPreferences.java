/*
 * Wraps the application's SharedPreferences in static getters and setters, with one private key
 * constant per stored value. Writes go through edit() and apply(), which update the in-memory
 * values at once and write to disk in the background, so a read right after a save sees the new
 * value. saveNewLogin writes the token, user and password in one edit, so the three change
 * together.
 */
package com.elrito.util;

import android.content.SharedPreferences;

import com.fenbetec.ScanBizCardApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Sign-in state and sig-cap settings, kept in the app's SharedPreferences. Each pair of methods
 * that writes and reads one value shares one key, whatever the method names. Getters return null
 * (or the default) when nothing is stored; saving null removes the value.
 */
public class CBPreferences {

    /**
     * These strings are the keys on disk; renaming one makes the value stored under the old key
     * unreachable.
     */
    private static final String KEY_LOGIN_TOKEN = "cb_login_token";
    private static final String KEY_LOGIN_USER = "cb_login_user";
    private static final String KEY_LOGIN_PASS = "cb_login_pass";
    private static final String KEY_TRACKING_ID = "cb_tracking_id";
    private static final String KEY_SIGNED_IN_SSO = "cb_signed_in_sso";
    private static final String KEY_BENEFITS_REMIND_LATER = "cb_benefits_remind_later";
    private static final String KEY_ACCOUNT_CREATED = "cb_account_created";
    private static final String KEY_ESC_EMAILS = "cb_esc_emails";
    private static final String KEY_SELECTED_ACCOUNT = "cb_sigcap_selected_account";
    private static final String KEY_SELECTED_EMAIL = "cb_sigcap_selected_email";
    private static final String KEY_SELECTED_CONTEXT = "cb_sigcap_selected_context";
    private static final String KEY_SAVED_CONTACTS_COUNT = "cb_sigcap_saved_contacts_count";
    private static final String KEY_CONTACT_SAVER_STATUS = "cb_contact_saver_status";
    private static final String KEY_CONTACT_SORT_ORDER = "cb_contact_sort_order";
    private static final String KEY_UNIQUE_ID = "cb_unique_id";

    /**
     * Fetched on every call rather than cached, so the application instance must exist before any
     * method here runs.
     */
    private static SharedPreferences prefs() {
        return ScanBizCardApplication.getInstance().getSharedPreferences();
    }

    private static void putString(String key, String value) {
        // apply() returns before the disk write and reports no failure; each call opens its own
        // editor.
        prefs().edit().putString(key, value).apply();
    }

    public static String getLoginToken() {
        // Returns the token exactly as it was saved, a JSON string, or null before any login.
        return prefs().getString(KEY_LOGIN_TOKEN, null);
    }

    public static void saveLoginToken(String tokenJson) {
        putString(KEY_LOGIN_TOKEN, tokenJson);
    }

    public static void saveNewLogin(String tokenJson, String user, String pass) {
        // One editor and one apply() for all three keys, so no read can see a new token beside an
        // old user or password.
        prefs().edit().putString(KEY_LOGIN_TOKEN, tokenJson).putString(KEY_LOGIN_USER, user).putString(KEY_LOGIN_PASS, pass).apply();
    }

    public static String getLoginUser() {
        return prefs().getString(KEY_LOGIN_USER, null);
    }

    public static void removeLoginUser() {
        // Removes only the user name; the token and the password stay stored.
        prefs().edit().remove(KEY_LOGIN_USER).apply();
    }

    public static String getLoginPass() {
        return prefs().getString(KEY_LOGIN_PASS, null);
    }

    public static void savePassword(String pass) {
        // Replaces only the password, leaving the token and the user as they were.
        putString(KEY_LOGIN_PASS, pass);
    }

    public static String getTrackingID() {
        return prefs().getString(KEY_TRACKING_ID, null);
    }

    public static void saveTrackingID(String trackingId) {
        putString(KEY_TRACKING_ID, trackingId);
    }

    public static boolean isSignedInWithSSO() {
        // Reads false when the key was never written.
        return prefs().getBoolean(KEY_SIGNED_IN_SSO, false);
    }

    public static void removeBenefitsRemindLater() {
        // Removing the key makes any later read fall back to its default.
        prefs().edit().remove(KEY_BENEFITS_REMIND_LATER).apply();
    }

    public static void saveCBAccountCreated(boolean created) {
        // Stored as a boolean under its own key, apart from the login keys.
        prefs().edit().putBoolean(KEY_ACCOUNT_CREATED, created).apply();
    }

    /**
     * Returns a copy, never null, so the caller may add to it before saving it back.
     */
    public static Set<String> getESCEmails() {
        // SharedPreferences forbids changing the returned set in place. Example: storage holds
        // {a}; a caller adds b to the copy; storage still holds {a} until saveESCEmails is called.
        return new HashSet<String>(prefs().getStringSet(KEY_ESC_EMAILS, new HashSet<String>()));
    }

    public static void saveESCEmails(Set<String> emails) {
        // Stores a copy, so later changes to the caller's set do not reach the stored value.
        prefs().edit().putStringSet(KEY_ESC_EMAILS, new HashSet<String>(emails)).apply();
    }

    /**
     * The account network key (a key of CBExternalPrincipalsManager.SCAN_CONTEXT); 0 means none.
     */
    public static int getSigCapSelectedAccount() {
        return prefs().getInt(KEY_SELECTED_ACCOUNT, 0);
    }

    public static void saveSigCapSelectedAccount(int account) {
        // Passing 0 stores the "none" value described on the getter.
        prefs().edit().putInt(KEY_SELECTED_ACCOUNT, account).apply();
    }

    public static void saveSigCapSelectedEmail(String email) {
        putString(KEY_SELECTED_EMAIL, email);
    }

    public static void saveSigCapSelectedContext(String context) {
        putString(KEY_SELECTED_CONTEXT, context);
    }

    public static int getSigCapSavedContactsCount() {
        // Reads 0 when no count was ever saved.
        return prefs().getInt(KEY_SAVED_CONTACTS_COUNT, 0);
    }

    public static void saveSigCapSavedContactsCount(int count) {
        prefs().edit().putInt(KEY_SAVED_CONTACTS_COUNT, count).apply();
    }

    public static void saveContactSaverStatus(int status) {
        // Kept as an int under its own key; it is replaced on every save.
        prefs().edit().putInt(KEY_CONTACT_SAVER_STATUS, status).apply();
    }

    /**
     * 0 sorts contacts by first name, anything else by last name.
     */
    public static int getContactSortOrder() {
        return prefs().getInt(KEY_CONTACT_SORT_ORDER, 0);
    }

    /**
     * An install id, made on first use and kept.
     */
    public static String getUniqueId() {
        // Example: the first call finds null, makes a random UUID string of 36 characters, stores
        // it and returns it; later calls return that stored string.
        String id = prefs().getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(KEY_UNIQUE_ID, id);
        }
        return id;
    }
}
