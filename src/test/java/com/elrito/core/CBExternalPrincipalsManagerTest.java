/*
 * Robolectric tests of CBExternalPrincipalsManager.fetchExternalSources against SigCapStubServer.
 * They check the account statuses and emails it stores, how it reports failures, and its lookups
 * afterwards. setUp signs in, and fetchAccounts waits until the listener reports fetched or error.
 */
package com.elrito.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elrito.SigCapTestSupport;
import com.elrito.data.CBSigCapData;
import com.elrito.stub.SigCapStubServer;
import com.elrito.util.CBPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CBExternalPrincipalsManagerTest {

    private static final String EMAIL = "ann@sigcap.example";

    private SigCapStubServer server;

    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
        SigCapTestSupport.signIn(server, EMAIL, "pw1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchStoresEachAccountWithItsStatusAndRemembersEmails() {
        server.addPrincipals(EMAIL, "gmail", 0, "a@gmail.com", null);
        server.addPrincipals(EMAIL, "gmail", 1, "b@gmail.com", "InvalidToken");
        server.addPrincipals(EMAIL, "exchange", 0, "c@corp.example", null);
        server.addPrincipals(EMAIL, "microsoft", 0, "d@outlook.com", null);
        // The flags are changed while holding the server's lock, since the server's request
        // threads read the same principals.
        synchronized (server) {
            server.principal(EMAIL, CBExternalPrincipalsManager.NETWORK_EXCHANGE).hasPendingDelete = true;
            server.principal(EMAIL, CBExternalPrincipalsManager.NETWORK_EMAILSCAN_MICROSOFT).isEmailScanEnabled = false;
        }

        assertEquals("fetched", SigCapTestSupport.fetchAccounts());
        CBSigCapData data = CBSigCapData.getInstance();
        // InvalidToken gives STATUS_REAUTH, a pending delete gives STATUS_REMOVE, and a principal
        // with email scan off has status -1 yet still counts among the four accounts.
        assertEquals(CBExternalPrincipalsManager.STATUS_CONNECTED, data.getAccountStatus("EmailScanGmail"));
        assertEquals(CBExternalPrincipalsManager.STATUS_REAUTH, data.getAccountStatus("EmailScanGmail1"));
        assertEquals(CBExternalPrincipalsManager.STATUS_REMOVE, data.getAccountStatus("EmailScanExchange"));
        assertEquals(-1, data.getAccountStatus("EmailScanMicrosoftGraph"));
        assertEquals(4, data.getAccounts().size());
        // The emails of all four principals are remembered, whatever their status.
        assertEquals(new HashSet<>(Arrays.asList("a@gmail.com", "b@gmail.com", "c@corp.example", "d@outlook.com")),
                CBPreferences.getESCEmails());
    }

    @Test
    public void fetchFailingOtherThan401CallsError() {
        // Any failure other than 401 goes to error(); 503 is used here.
        server.register("/v1_6/externalprincipals", exchange -> SigCapStubServer.sendJson(exchange, 503, "{}"));

        assertEquals("error", SigCapTestSupport.fetchAccounts());
    }

    @Test
    public void fetchWithNoResponseCallsError() {
        // Stopping the server means no response arrives, which also ends in error().
        server.stop();

        assertEquals("error", SigCapTestSupport.fetchAccounts());
    }

    @Test
    public void lookupsAndProgressAfterFetch() {
        server.addPrincipals(EMAIL, "gmail", 1, "b@gmail.com", null);
        server.addPrincipals(EMAIL, "exchange", 2, "c@corp.example", null);
        SigCapTestSupport.fetchAccounts();

        CBExternalPrincipalsManager manager = CBExternalPrincipalsManager.getInstance();
        // getNetworkPrincipal finds fetched principals by the numbers used here and returns null
        // for 10.
        assertEquals("EmailScanGmail1", manager.getNetworkPrincipal(201).contextType);
        assertEquals("c@corp.example", manager.getNetworkPrincipal(262).oAuthUserId);
        assertNull(manager.getNetworkPrincipal(10));
        assertEquals(4, manager.getPrincipalList().size());
        // getProgress turns a status string into a percentage: Retrieving gives 20, Complete gives
        // 100 and FailedViaInvalidOAuth gives 0.
        assertEquals(20, CBExternalPrincipalsManager.getProgress("Retrieving"));
        assertEquals(100, CBExternalPrincipalsManager.getProgress("Complete"));
        assertEquals(0, CBExternalPrincipalsManager.getProgress("FailedViaInvalidOAuth"));
    }
}
