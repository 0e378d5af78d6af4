/*
 * Checks the request methods of CBSigCapRequests against a SigCapStubServer that each test starts
 * in setUp and stops in tearDown. Every call goes through answer(), which hands the request a
 * success and an error listener and blocks in await until the success listener has fired. The
 * account tests first sign EMAIL in through SigCapTestSupport, then compare the parsed beans with
 * what the server holds. The server is read through state, principal, stagedStatus and
 * userForAuthorization.
 */
package com.elrito.request;

import static com.elrito.SigCapTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.elrito.SigCapTestSupport;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBEmailDomainBean;
import com.elrito.bean.CBExternalPrincipalsOauthBean;
import com.elrito.bean.CBPeopleMeBean;
import com.elrito.bean.CBSSOLoginBean;
import com.elrito.bean.CSSyncStagingDeleteStatusBean;
import com.elrito.bean.CSSyncStagingDeleteStatusListBean;
import com.elrito.bean.CSSyncStagingListBean;
import com.elrito.bean.CSSyncStagingStatusListBean;
import com.elrito.stub.SigCapStubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CBSigCapRequestsTest {

    /**
     * The signed-in user, and also the key the account tests use to read the server's state and
     * principal records afterwards.
     */
    private static final String EMAIL = "ann@sigcap.example";

    /**
     * A fresh server per test, so one test's users, principals and staged contacts never reach the
     * next.
     */
    private SigCapStubServer server;

    /**
     * The common shape of the request methods, a success and an error listener. It lets method
     * references such as CBSigCapRequests::getOauthSettings go to answer() directly, and lambdas
     * fill in the other arguments.
     */
    interface Call<T> {
        void send(Response.Listener<T> listener, Response.ErrorListener errorListener) throws Exception;
    }

    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends the call and returns the answer its listener got; an error fails the test. */
    @SuppressWarnings("unchecked")
    private static <T> T answer(Call<T> call) throws Exception {
        // One-element arrays, because a lambda can only capture effectively final locals but must
        // still hand the result back out.
        Object[] answer = {null};
        // A separate flag rather than a null check on answer[0], so a request whose listener gets
        // null still ends the wait.
        boolean[] done = {false};
        call.send(response -> {
            answer[0] = response;
            done[0] = true;
        }, error -> {
            throw new AssertionError(error);
        });
        await(() -> done[0]);
        // Unchecked cast: T is inferred from the Call the caller passed, so a wrong target type
        // only fails where the caller uses the value.
        return (T) answer[0];
    }

    /**
     * Builds an org.json request body; malformed text throws JSONException, which the tests let
     * propagate.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void signInStandInsAndOpenCalls() throws Exception {
        assertEquals("stub-google-client-id.apps.googleusercontent.com",
                answer(CBSigCapRequests::getOauthSettings).googleClientId);
        // The OAuth sign-in returns a token that the server now maps to a user, when asked in the
        // "CB-API <token>" Authorization form.
        CBSSOLoginBean sso = answer((l, e) -> CBSigCapRequests.postOauth(json("{\"email\":\"sso@gmail.com\"}"), l, e));
        assertNotNull(server.userForAuthorization("CB-API " + sso.token.value));
        assertNotNull(sso.trackingId);
        // Basic auth registers the email sent in the body, so the token resolves to exactly that
        // address.
        sso = answer((l, e) -> CBSigCapRequests.postBasicAuth(json("{\"email\":\"sso@corp.example\"}"), l, e));
        assertEquals("sso@corp.example", server.userForAuthorization("CB-API " + sso.token.value));
        assertTrue(answer(CBSigCapRequests::getGeoIP).isUsIpAddress);
        // getPeopleMe takes the full Authorization value, scheme included, as its first argument.
        CBPeopleMeBean me = answer((l, e) -> CBSigCapRequests.getPeopleMe("Bearer ya29.abc", l, e));
        assertNotNull(me.id);
    }

    @Test
    public void accountCallsOfSignedInUser() throws Exception {
        // The account calls below need a signed-in user first.
        SigCapTestSupport.signIn(server, EMAIL, "pw1");
        CBExternalPrincipalsOauthBean oauth = answer((l, e) -> CBSigCapRequests.postExternalPrincipalsOauth(
                json("{\"oAuthUserId\":\"a@gmail.com\"}"), l, e));
        // Index 1 is the principal this call added; its context type reflects the OAuth route.
        assertEquals("EmailScanGmail", oauth.externalPrincipals.get(1).contextType);
        JSONObject basic = answer((l, e) -> CBSigCapRequests.postExternalPrincipalsBasicAuth(
                json("{\"oAuthUserId\":\"c@corp.example\"}"), l, e));
        // The basic-auth route gives back raw JSONObject rather than a bean, and its new principal
        // carries the Exchange context type.
        assertEquals("EmailScanExchange", basic.getJSONArray("externalPrincipals").getJSONObject(1).getString("contextType"));
        // Deletes the Gmail principal by its id, and the reply is a Boolean.
        Boolean deleted = answer((l, e) -> CBSigCapRequests.deleteExternalPrincipals(oauth.externalPrincipals.get(1).externalPrincipalId, l, e));
        assertTrue(deleted);
        // After the delete, this server lookup for the user comes back null.
        assertNull(server.principal(EMAIL, 200));

        assertEquals(EMAIL, answer(CBSigCapRequests::getUserProfiles).email);
        CBEmailDomainBean domain = answer((l, e) -> CBSigCapRequests.getDomainType("bo@outlook.com", l, e));
        assertEquals("Microsoft", domain.type);
        // Several contexts go as one comma-joined string. The reply is JSON array text with one
        // batch per context in the order given, so element 1 is the Exchange batch.
        String multi = answer((l, e) -> CBSigCapRequests.postSyncStagingMultiBatch("EmailScanGmail,EmailScanExchange", l, e));
        JSONArray batches = new JSONArray(multi);
        assertEquals("EmailScanExchange", batches.getJSONObject(1).getString("contextType"));

        // The answer value is ignored; the check is that the server dropped all state for EMAIL.
        answer(CBSigCapRequests::deleteUsers);
        assertNull(server.state(EMAIL));
    }

    @Test
    public void saveAndIgnoreAnswerOneStatusPerStagingId() throws Exception {
        SigCapTestSupport.signIn(server, EMAIL, "pw1");
        JsonArray contacts = JsonParser.parseString("[{\"lastName\":\"Lee\"},{\"lastName\":\"Chen\"},{\"lastName\":\"Ode\"}]").getAsJsonArray();
        // Stages three contacts for the user and returns their staging ids in the order of the
        // array.
        List<String> ids = server.deliverSignatures(EMAIL, "EmailScanGmail", contacts);

        // Mixes a staged id with an unknown one. The reply holds one status per requested id in
        // request order, and the unknown id fails with its id echoed back.
        CSSyncStagingStatusListBean save = answer((l, e) -> CBSigCapRequests.putSyncStagingSave(
                json("{\"syncStagingIds\":[\"" + ids.get(0) + "\",\"ss-unknown\"]}"), l, e));
        List<CSSyncStagingDeleteStatusBean> saved = save.syncStagingStatusList;
        assertTrue(saved.get(0).success);
        assertFalse(saved.get(1).success);
        assertEquals("ss-unknown", saved.get(1).syncStagingId);
        CSSyncStagingDeleteStatusListBean ignore = answer((l, e) -> CBSigCapRequests.postSyncStagingIgnore(
                json("{\"syncStagingIds\":[\"" + ids.get(1) + "\"]}"), l, e));
        assertTrue(ignore.syncStagingStatusList.get(0).success);

        // Save and ignore change the staged status on the server rather than removing the entry.
        assertEquals(SigCapStubServer.STATUS_SAVED, server.stagedStatus(ids.get(0)));
        assertEquals(SigCapStubServer.STATUS_IGNORED, server.stagedStatus(ids.get(1)));
        // Only the third contact is still pending, so saved and ignored ones drop out of the
        // staging list.
        List<CSSyncStagingListBean> pending = answer(CBSigCapRequests::getSyncStagingContacts).syncStagingList;
        assertEquals(1, pending.size());
        assertEquals(ids.get(2), pending.get(0).syncStagingId);
    }

    @Test
    public void stagedContactWithModifiedDatesCanBeSerialized() throws Exception {
        SigCapTestSupport.signIn(server, EMAIL, "pw1");
        // One contact with a nested externalModifiedDates list, the part the bean must carry
        // through serialization.
        server.deliverSignatures(EMAIL, "EmailScanGmail", JsonParser.parseString(
                "[{\"lastName\":\"Lee\",\"externalModifiedDates\":[{\"type\":\"scan\",\"value\":5}]}]").getAsJsonArray());

        CBContactBean contact = answer(CBSigCapRequests::getSyncStagingContacts).syncStagingList.get(0).contact;
        assertEquals(1, contact.externalModifiedDates.size());
        // writeObject throws NotSerializableException if anything in the contact's object graph is
        // not Serializable; that exception is what this test checks for.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(contact);
    }
}
