/*
 * Checks that fetching accounts after a new account email grants the manual transcription credit
 * offer only when a web sync email is stored in preferences. The listener counts queued requests
 * whose URL ends in "/credits". The first fetch, without that email, must send none; the second
 * must raise the portal's 3 credits by the offer, both locally and on the server.
 */
package com.fenbetec.tasks;

import static org.junit.Assert.assertEquals;

import com.android.volley.RequestQueue;
import com.elrito.SigCapTestSupport;
import com.elrito.stub.SigCapStubServer;
import com.elrito.stub.WebSyncStub;
import com.elrito.util.CBUtil;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ScanBizCardApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AddManualTranscriptionTaskTest {

    private SigCapStubServer server;
    private final AtomicInteger creditRequests = new AtomicInteger();
    /**
     * Counts only queued requests to the credits endpoint, so other traffic from the fetch is
     * ignored.
     */
    private final RequestQueue.RequestEventListener events = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/credits")) creditRequests.incrementAndGet();
    };

    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
        CBUtil.getRequestQueue().addRequestEventListener(events);
    }

    @After
    public void tearDown() {
        CBUtil.getRequestQueue().removeRequestEventListener(events);
        server.stop();
    }

    @Test
    public void newAccountEmailAddsOfferedCreditsOnlyWhileWebSyncIsRegistered() {
        SigCapTestSupport.signIn(server, "user@sigcap.example", "secret");
        WebSyncStub.of(server).addCredits("me@websync.example", 3);

        // Not registered: the new account email asks the portal for nothing.
        server.addPrincipals("user@sigcap.example", "gmail", 0, "first@gmail.com", null);
        // No websync_email is stored yet, so this fetch must not ask for credits.
        assertEquals("fetched", SigCapTestSupport.fetchAccounts());

        // apply updates the in-memory preferences at once, so the next fetch already sees the
        // email.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putString("websync_email", "me@websync.example").apply();
        server.addPrincipals("user@sigcap.example", "gmail", 1, "second@gmail.com", null);
        assertEquals("fetched", SigCapTestSupport.fetchAccounts());
        // The local count must reach the portal's 3 plus the offer.
        SigCapTestSupport.await(() -> ManualTranscriptionManager.getInstance().getCredits() == 3 + ManualTranscriptionManager.MANUAL_TRANSCRIPTIONS_CREDITS_OFFER);
        // AsyncTasks run one after another, so a task of the first fetch would have asked by now.
        assertEquals(1, creditRequests.get());
        // The portal's own count must match, so the credits were added on the server and not only
        // locally.
        assertEquals(3 + ManualTranscriptionManager.MANUAL_TRANSCRIPTIONS_CREDITS_OFFER, WebSyncStub.of(server).credits("me@websync.example"));
    }
}
