/*
 * Robolectric tests of CBAccountManager's sign-in and token handling against SigCapStubServer.
 * Sign-in is stored in CBPreferences and reloaded after statics are cleared. Resume keeps,
 * refreshes or replaces the token, or logs out, depending on the token's age. Logout clears local
 * and server state, and a 401 answer triggers a recovery. signInWithToken has the server issue a
 * token with chosen creation and expiry times, and resume waits on the main looper for the
 * listener's status.
 */
package com.elrito.core;

import static com.elrito.SigCapTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.elrito.SigCapTestSupport;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBLoginBean;
import com.elrito.bean.CBUserProfilesBean;
import com.elrito.bean.CSSyncStagingListBean;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.stub.SigCapStubServer;
import com.elrito.util.CBPreferences;
import com.fenbetec.ScanBizCardApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CBAccountManagerTest {

    private static final String EMAIL = "ann@sigcap.example";
    /**
     * One hour in milliseconds, the unit of the token times below.
     */
    private static final long HOUR = 3600000L;

    private SigCapStubServer server;

    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
        server.createUser(EMAIL, "pw1", "Ann", "Lee");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in with a token the service issued with these times (ms from now). */
    private CBLoginBean signInWithToken(long createdIn, long expiresIn) {
        // createdIn and expiresIn are offsets from now; negative values put a time in the past.
        long now = System.currentTimeMillis();
        CBLoginBean login = server.issueToken(EMAIL, now + createdIn, now + expiresIn);
        CBAccountManager.loginSuccess(login.token, EMAIL, "pw1", login.trackingId);
        return login;
    }

    private static int resume() {
        // 99 marks that the listener has not been called; the wait ends when any status is stored.
        int[] status = {99};
        CBAccountManager.resume(s -> status[0] = s);
        await(() -> status[0] != 99);
        return status[0];
    }

    private boolean valid(String token) {
        // The server accepts a token only when it comes with the "CB-API " prefix, the same form
        // getAuthenticatedHeaders builds.
        return server.userForAuthorization("CB-API " + token) != null;
    }

    @Test
    public void signInIsReloadedInFreshStateAndAuthorizesCalls() {
        CBLoginBean login = server.login(EMAIL, "pw1");
        CBAccountManager.loginSuccess(login.token, EMAIL, "pw1", login.trackingId);
        // Clearing the statics acts like a new process, so everything asserted below has been read
        // back from preferences.
        SigCapTestSupport.resetStatics();

        assertTrue(CBAccountManager.isLogin());
        assertEquals(EMAIL, CBAccountManager.email);
        assertEquals("pw1", CBPreferences.getLoginPass());
        assertEquals("CB-API " + login.token.value, CBAccountManager.getAuthenticatedHeaders().get("Authorization"));
        CBUserProfilesBean[] profile = {null};
        // Any error fails the test, which shows the reloaded header really authorizes a call.
        CBSigCapRequests.getUserProfiles(p -> profile[0] = p, e -> { throw new AssertionError(e); });
        await(() -> profile[0] != null);
        assertEquals(EMAIL, profile[0].email);
    }

    @Test
    public void noStoredTokenSignsOutAndTokenOnlyLoginKeepsCredentials() {
        // With no stored token the manager reports signed out and sends no Authorization header.
        assertFalse(CBAccountManager.isLogin());
        assertFalse(CBAccountManager.getAuthenticatedHeaders().containsKey("Authorization"));

        SigCapTestSupport.signIn(server, EMAIL, "pw1");
        CBLoginBean next = server.login(EMAIL, "pw1");
        // A login that passes only a token leaves the email and password stored by the earlier
        // sign-in in place.
        CBAccountManager.loginSuccess(next.token, null, null, null);
        SigCapTestSupport.resetStatics();
        assertTrue(CBAccountManager.isLogin());
        assertEquals(next.token.value, CBAccountManager.tokenBean.value);
        assertEquals(EMAIL, CBPreferences.getLoginUser());
        assertEquals("pw1", CBPreferences.getLoginPass());
    }

    @Test
    public void resumeWithYoungTokenResumesSession() {
        // The token is 15 minutes old and expires in an hour, so resume keeps it and the server
        // records a resume from ScanBizCardESC.
        CBLoginBean login = signInWithToken(-HOUR / 4, HOUR);

        assertEquals(CBAccountManager.ResumeListener.STATUS_CODE_OK, resume());
        assertEquals(login.token.value, CBAccountManager.tokenBean.value);
        assertEquals("ScanBizCardESC", server.state(EMAIL).getAsJsonObject("lastResume").get("applicationName").getAsString());
    }

    @Test
    public void resumeRefreshesPastHalfLifeAndLogsInAgainPastExpiry() {
        // The token is an hour old with half an hour left, so 60 of its 90 minutes have passed,
        // more than half. Resume refreshes it: the new token is stored and works, and the old one
        // is rejected.
        CBLoginBean old = signInWithToken(-HOUR, HOUR / 2);
        assertEquals(CBAccountManager.ResumeListener.STATUS_CODE_OK, resume());
        String refreshed = CBAccountManager.tokenBean.value;
        assertNotEquals(old.token.value, refreshed);
        assertTrue(CBPreferences.getLoginToken().contains(refreshed));
        assertTrue(valid(refreshed));
        assertFalse(valid(old.token.value));

        // For an expired token, resume signs in again with the stored password. The tracking id is
        // cleared first, so finding it equal to the one issued with this token shows it was stored
        // again.
        CBLoginBean expired = signInWithToken(-2 * HOUR, -HOUR);
        CBPreferences.saveTrackingID(null);
        assertEquals(CBAccountManager.ResumeListener.STATUS_CODE_OK, resume());
        assertTrue(valid(CBAccountManager.tokenBean.value));
        assertEquals(expired.trackingId, CBPreferences.getTrackingID());

        signInWithToken(-2 * HOUR, -HOUR);
        // The password is changed on the server, so signing in again fails; resume reports logout
        // and the stored token is removed.
        server.createUser(EMAIL, "changed", null, null);
        assertEquals(CBAccountManager.ResumeListener.STATUS_CODE_LOGOUT, resume());
        assertNull(CBPreferences.getLoginToken());
    }

    @Test
    public void resumeWithoutTokenOrNetwork() {
        assertEquals(CBAccountManager.ResumeListener.STATUS_CODE_LOGOUT, resume());

        CBLoginBean login = signInWithToken(0, HOUR);
        ConnectivityManager cm = (ConnectivityManager) ScanBizCardApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network reported as disconnected, resume reports NO_NETWORK and keeps
        // the stored token.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(CBAccountManager.ResumeListener.STATUS_CODE_NO_NETWORK, resume());
        assertTrue(CBPreferences.getLoginToken().contains(login.token.value));
    }

    @Test
    public void logoutDeletesTokenOnServiceAndClearsLocalState() {
        CBLoginBean login = signInWithToken(0, HOUR);
        // A stored account and staged contact are added so the test can show that logout deletes
        // them.
        CBExternalPrincipal account = new CBExternalPrincipal();
        account.externalPrincipalId = "ep1";
        account.contextType = "EmailScanGmail";
        CBSigCapData.getInstance().addAccount(account, 1);
        CSSyncStagingListBean staged = new CSSyncStagingListBean();
        staged.syncStagingId = "ss1";
        staged.contact = new CBContactBean();
        CBSigCapData.getInstance().insertContacts("b1", Collections.singletonList(staged));

        CBAccountManager.doLogout();
        // The wait ends when the tracking id is cleared, which the test uses as the sign that
        // logout is done.
        await(() -> CBPreferences.getTrackingID() == null);
        assertFalse(valid(login.token.value));
        assertNull(CBPreferences.getLoginToken());
        assertNull(CBPreferences.getLoginPass());
        // Without single sign-on the email stays for the next login, while the token and password
        // are removed.
        assertEquals(EMAIL, CBPreferences.getLoginUser());
        assertEquals("", CBSigCapData.getInstance().getContactID("ss1"));
        assertTrue(CBSigCapData.getInstance().getAccounts().isEmpty());
        assertFalse(CBAccountManager.isLogin());
    }

    @Test
    public void logoutAfterSsoForgetsUserEvenWhenServiceFails() {
        signInWithToken(0, HOUR);
        // Single sign-on is flagged and the server is stopped, so the server-side delete fails;
        // the email is still forgotten.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("cb_signed_in_sso", true).apply();
        server.stop();

        CBAccountManager.doLogout();
        await(() -> CBPreferences.getTrackingID() == null);
        assertNull(CBPreferences.getLoginUser());
        assertNull(CBAccountManager.email);
    }

    @Test
    public void callAnswered401ResumesAndStaysSignedIn() {
        // The expired token makes the call fail with 401. The caller gets that error, and a resume
        // then replaces the token in the background.
        CBLoginBean expired = signInWithToken(-2 * HOUR, -HOUR);
        VolleyError[] error = {null};

        CBSigCapRequests.getUserProfiles(p -> { }, e -> error[0] = e);
        await(() -> error[0] != null);
        assertEquals(401, error[0].networkResponse.statusCode);
        await(() -> !String.valueOf(CBPreferences.getLoginToken()).contains(expired.token.value));
        assertTrue(CBAccountManager.isLogin());
        assertTrue(valid(CBAccountManager.tokenBean.value));
    }

    @Test
    public void callAnswered401ReachesCallerAndEndsInLogout() {
        signInWithToken(-2 * HOUR, -HOUR);
        // The password has changed, so after the 401 the background resume cannot sign in again
        // and ends in logout, clearing the token and tracking id.
        server.createUser(EMAIL, "changed", null, null);
        VolleyError[] error = {null};

        CBSigCapRequests.getUserProfiles(p -> { }, e -> error[0] = e);
        await(() -> error[0] != null);
        assertEquals(401, error[0].networkResponse.statusCode);
        await(() -> CBPreferences.getLoginToken() == null);
        assertNull(CBPreferences.getTrackingID());
        assertFalse(CBAccountManager.isLogin());
    }
}
