/*
 * Tests for CBSigCapManager.fetchUpdatesFromServer and its flashback timer, run against a
 * SigCapStubServer. setUp starts the stub, signs in and registers one local receiver for both the
 * fetch-complete and fetch-fail actions. Each test then seeds principals and staged contacts on
 * the stub, refreshes the local account list and triggers a fetch. It checks the broadcasts, the
 * contacts stored in CBSigCapData, and the batch the service recorded for each staged contact.
 * tearDown unregisters the receiver before stopping the stub, so a late broadcast cannot reach a
 * finished test.
 */
package com.elrito.core;

import static com.elrito.SigCapTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrito.SigCapTestSupport;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.data.CBSigCapData;
import com.elrito.stub.SigCapStubServer;
import com.elrito.util.CBPreferences;
import com.fenbetec.ScanBizCardApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CBSigCapManagerTest {

    private static final String EMAIL = "ann@sigcap.example";

    private SigCapStubServer server;
    /**
     * Filled by the receiver as broadcasts arrive. Tests read it by position, so index 0 is the
     * first broadcast sent after setUp. JUnit builds a new instance per test, so the list never
     * carries over between tests.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
        SigCapTestSupport.signIn(server, EMAIL, "pw1");
        // Both actions go to the same receiver and list, so a test can wait for "the next
        // broadcast" without knowing whether the fetch succeeded or failed.
        IntentFilter filter = new IntentFilter("broadcast_cs_fetch_complete");
        filter.addAction("broadcast_cs_fetch_fail");
        LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().getApplicationContext()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().getApplicationContext()).unregisterReceiver(receiver);
        server.stop();
    }

    /**
     * Stages one contact per last name, all with first name Ann, under the given context for
     * EMAIL. The returned staging ids are used by position, in the same order as lastNames.
     */
    private List<String> deliver(String context, String... lastNames) {
        JsonArray contacts = new JsonArray();
        for (String lastName : lastNames) {
            contacts.add(JsonParser.parseString("{\"firstName\":\"Ann\",\"lastName\":\"" + lastName + "\"}"));
        }
        return server.deliverSignatures(EMAIL, context, contacts);
    }

    /** The batch the service filed a staged contact under, "" when none. */
    private String batchOf(String syncStagingId) {
        for (JsonElement staged : server.state(EMAIL).getAsJsonArray("staged")) {
            if (staged.getAsJsonObject().get("syncStagingId").getAsString().equals(syncStagingId)) {
                JsonElement batch = staged.getAsJsonObject().get("batchId");
                return batch == null ? "" : batch.getAsString();
            }
        }
        return null;
    }

    /**
     * Blocks until at least count broadcasts have arrived and returns the count-th one. count is
     * 1-based, so awaitBroadcast(2) returns broadcasts.get(1).
     */
    private Intent awaitBroadcast(int count) {
        await(() -> broadcasts.size() >= count);
        return broadcasts.get(count - 1);
    }

    @Test
    public void fetchForSelectedAccountStoresStagedContactsUnderItsBatch() {
        server.addPrincipals(EMAIL, "gmail", 0, "a@gmail.com", null);
        server.addPrincipals(EMAIL, "gmail", 1, "b@gmail.com", null);
        // Two contacts go to the second Gmail slot's context and one to the plain Gmail context.
        // Only the selected account's contacts should be fetched.
        List<String> ids = deliver("EmailScanGmail1", "Lee", "Chen");
        List<String> other = deliver("EmailScanGmail", "Ode");
        // Sets a selected account, so the fetch below polls one account rather than every
        // connected one.
        CBPreferences.saveSigCapSelectedAccount(11);
        SigCapTestSupport.fetchAccounts();

        CBSigCapManager.fetchUpdatesFromServer();
        Intent done = awaitBroadcast(1);
        assertEquals("broadcast_cs_fetch_complete", done.getAction());
        assertTrue(done.getBooleanExtra(CBSigCapManager.HAS_CHANGED, false));
        // Only the two EmailScanGmail1 contacts are stored locally; the EmailScanGmail contact is
        // not fetched.
        assertEquals(2, CBSigCapData.getInstance().getContactCountBasedOnContext("EmailScanGmail1"));
        // The service files the fetched contact under the batch id the manager kept from this
        // fetch. The unfetched contact in the other context has no batch, which batchOf reports as
        // "".
        assertEquals(CBSigCapManager.batchId, batchOf(ids.get(1)));
        assertEquals("", batchOf(other.get(0)));
    }

    @Test
    public void fetchWithNoAccountSelectedPollsEachConnectedAccount() {
        server.addPrincipals(EMAIL, "gmail", 0, "a@gmail.com", null);
        server.addPrincipals(EMAIL, "exchange", 0, "c@corp.example", null);
        // The third principal carries a token the stub reports as invalid, so its contact should
        // never be batched.
        server.addPrincipals(EMAIL, "gmail", 1, "b@gmail.com", "InvalidToken");
        String exchange = deliver("EmailScanExchange", "Lee").get(0);
        String gmail = deliver("EmailScanGmail", "Chen").get(0);
        String reauth = deliver("EmailScanGmail1", "Ode").get(0);
        SigCapTestSupport.fetchAccounts();

        CBSigCapManager.fetchUpdatesFromServer();
        // With no selection, one broadcast arrives per polled account. Two are awaited here for
        // the two principals without a token problem.
        awaitBroadcast(2);
        assertTrue(broadcasts.get(0).getBooleanExtra(CBSigCapManager.HAS_CHANGED, false));
        assertTrue(broadcasts.get(1).getBooleanExtra(CBSigCapManager.HAS_CHANGED, false));
        assertEquals(1, CBSigCapData.getInstance().getContactCountBasedOnContext("EmailScanExchange"));
        assertFalse(batchOf(exchange).isEmpty());
        assertFalse(batchOf(gmail).isEmpty());
        assertEquals("", batchOf(reauth));
    }

    @Test
    public void pollOfAccountWithNoScanOperationsCompletesUnchangedAndClosesItsCursor() {
        SigCapTestSupport.fetchAccounts();
        Cursor[] accounts = {null};
        // Subclass that records the cursor getConnectedAccounts returns, so the test can check
        // that the manager closed it.
        CBSigCapData data = new CBSigCapData(ScanBizCardApplication.getInstance()) {
            @Override
            public Cursor getConnectedAccounts() {
                return accounts[0] = super.getConnectedAccounts();
            }
        };
        // Replaces the singleton so that CBSigCapManager, which reaches the store through
        // CBSigCapData.getInstance, uses the recording subclass.
        SigCapTestSupport.setStatic(CBSigCapData.class, "_instance", data);
        CBExternalPrincipal principal = new CBExternalPrincipal();
        principal.externalPrincipalId = "ep1";
        principal.contextType = "EmailScanGmail";
        // A locally stored account with status 1 and no matching scan operations on the stub, so
        // the poll finds nothing to fetch.
        data.addAccount(principal, 1);

        CBSigCapManager.fetchUpdatesFromServer();
        // Checked before any broadcast is awaited: the cursor must already be closed when
        // fetchUpdatesFromServer returns.
        assertTrue(accounts[0].isClosed());
        Intent done = awaitBroadcast(1);
        assertEquals("broadcast_cs_fetch_complete", done.getAction());
        assertFalse(done.getBooleanExtra(CBSigCapManager.HAS_CHANGED, true));
    }

    @Test
    public void fetchFailingBroadcastsFail() {
        server.addPrincipals(EMAIL, "gmail", 0, "a@gmail.com", null);
        CBPreferences.saveSigCapSelectedAccount(10);
        SigCapTestSupport.fetchAccounts();
        // Stopping the stub after the accounts are fetched makes the fetch's own server call fail,
        // which must produce the fail action.
        server.stop();

        CBSigCapManager.fetchUpdatesFromServer();
        assertEquals("broadcast_cs_fetch_fail", awaitBroadcast(1).getAction());
    }

    @Test
    public void flashbackPollsUntilServiceReportsAnotherMode() {
        server.addPrincipals(EMAIL, "gmail", 0, "a@gmail.com", null);
        // The selected account's context is put in the Initializing scan mode, which keeps
        // flashback polling going.
        server.setScanMode(EMAIL, "EmailScanGmail", "Initializing", 1);
        CBPreferences.saveSigCapSelectedAccount(10);
        SigCapTestSupport.fetchAccounts();

        CBSigCapManager.startFlashback();
        assertTrue(CBSigCapManager.isFlashback());
        // The first poll in flashback reports a change and the second, with nothing new on the
        // stub, reports none.
        CBSigCapManager.fetchUpdatesFromServer();
        assertTrue(awaitBroadcast(1).getBooleanExtra(CBSigCapManager.HAS_CHANGED, false));
        CBSigCapManager.fetchUpdatesFromServer();
        assertFalse(awaitBroadcast(2).getBooleanExtra(CBSigCapManager.HAS_CHANGED, true));

        // The next poll is the timer's, five seconds after startFlashback.
        server.setScanMode(EMAIL, "EmailScanGmail", "Complete", 1);
        // Waits for the newest broadcast to report a change, which only the timer's poll can send
        // once the mode is Complete.
        await(() -> broadcasts.get(broadcasts.size() - 1).getBooleanExtra(CBSigCapManager.HAS_CHANGED, false));
        assertFalse(CBSigCapManager.isFlashback());
        // Leaving flashback also drops the static timer, so no further polls are scheduled.
        assertEquals(null, SigCapTestSupport.getStatic(CBSigCapManager.class, "timer"));
    }
}
