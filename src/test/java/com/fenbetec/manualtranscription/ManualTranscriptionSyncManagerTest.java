/*
 * Checks the periodic manual transcription poll that WebSyncDetailedActivity starts. Four pending
 * cards are set up, three with web ids known to a portal on the local server. The test counts
 * requests on the shared Volley queue to see when polling starts and how many cards it asks about.
 * Once they finish, only the card the portal has finished should be transcribed with the portal's
 * items; the others stay pending with their scanned items.
 */
package com.fenbetec.manualtranscription;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.elrito.SigCapTestSupport;
import com.elrito.stub.SigCapStubServer;
import com.elrito.stub.WebSyncStub;
import com.elrito.util.CBUtil;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.WebSyncDetailedActivity;
import com.fenbetec.WebSyncDetailedActivityTest;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ManualTranscriptionSyncManagerTest {

    private SigCapStubServer server;
    /**
     * Atomic counters, so the test thread sees increments made from the queue's event callbacks.
     */
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicInteger finished = new AtomicInteger();
    private final RequestQueue.RequestEventListener events = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
    };

    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
        // The queue from CBUtil is shared across tests, so the listener is removed in tearDown to
        // keep it from counting another test's requests.
        CBUtil.getRequestQueue().addRequestEventListener(events);
    }

    @After
    public void tearDown() {
        CBUtil.getRequestQueue().removeRequestEventListener(events);
        server.stop();
    }

    private static List<String> items(BizCardDataStore store, long cardId) {
        List<String> items = new ArrayList<>();
        for (ScanItem item : store.getCardScanItems(cardId)) items.add(item.getIntType() + ":" + item.getData());
        return items;
    }

    private static List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        cursor.close();
        return ids;
    }

    @Test
    public void twelfthPollTakesOnlyFinishedTranscriptionsFromPortal() {
        BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
        WebSyncStub portal = WebSyncStub.of(server);
        for (long id = 1; id <= 4; id++) {
            WebSyncDetailedActivityTest.card(store, id, id, 1, "scan " + id, "co " + id);
        }
        // Card 1 the portal has finished, 2 it is still working on, 3 it does not know; 4 has no web id.
        for (long id = 1; id <= 3; id++) store.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, 100 + id, id);
        portal.createCard(101);
        portal.createCard(102);
        // Card 101 gets three items of types 1, 3 and 12; 102 exists but has no result, and 103 is
        // never created.
        portal.finishTranscription(101, JsonParser.parseString(
                "[{\"type\":1,\"data\":\"Ann Fox\"},{\"type\":3,\"data\":\"Acme\"},{\"type\":12,\"data\":\"ann@acme.example\"}]").getAsJsonArray());

        Robolectric.buildActivity(WebSyncDetailedActivity.class, new Intent()).setup();
        // Looper time advances to 50 seconds with nothing queued, then past 55 seconds, when
        // exactly three requests must be queued: one for each card with a web id, and none for
        // card 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(0, queued.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, queued.get());
        // Waits until all three responses have been handled, including the one for the card the
        // portal does not know.
        SigCapTestSupport.await(() -> finished.get() == 3);

        assertEquals(Arrays.asList(1L), ids(store.getTranscribedCards()));
        assertEquals(Arrays.asList("1:Ann Fox", "3:Acme", "12:ann@acme.example"), items(store, 1));
        assertEquals(Arrays.asList(2L, 3L, 4L), ids(store.getTranscriptionPendingCards()));
        // The unfinished card keeps its scanned items, type 1 "scan 2" and type 3 "co 2".
        assertEquals(Arrays.asList("1:scan 2", "3:co 2"), items(store, 2));
    }
}
