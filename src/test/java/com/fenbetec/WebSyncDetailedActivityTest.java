/*
 * Drives WebSyncDetailedActivity over cards written straight into the store with card(), while a
 * SigCapStubServer runs for each test. Rows are read from the list adapter, and every click idles
 * the main looper, so assertions see the screen after its handlers ran. The tests cover the
 * summary texts and tabs, the intents behind the buttons, the sort popup and its saved choice, and
 * the polling alert. The poll and sort checks rely on the store and the shared preferences keeping
 * their values between start() calls within one test.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrito.SigCapTestSupport;
import com.elrito.stub.SigCapStubServer;
import com.fenbetec.preference.SettingsTranscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebSyncDetailedActivityTest {

    private SigCapStubServer server;
    private BizCardDataStore store;

    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
        store = ScanBizCardApplication.getInstance().getDataStore();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A card with the given id, creation time, transcription status, name and company. */
    public static void card(BizCardDataStore store, long id, long created, int status, String name, String company) {
        // Creation time also serves as modification time. The card is a first side with no other
        // side, and its status is 1 for pending or 5 for transcribed, as the counts in these tests
        // show.
        store.createBizCardFromBackup(id, created, true, created, 0, status, null);
        store.addCardScanItem(id, new ScanItem(name, ScanItem.Type.OCRElementTypeFirstNameLastName));
        store.addCardScanItem(id, new ScanItem(company, ScanItem.Type.OCRElementTypeCompany));
    }

    /** The fragment's rows as "name/company". */
    private static List<String> rows(WebSyncDetailedActivity activity) {
        // Each row comes from getView with a null convertView, so every row is built fresh from
        // the adapter's data, whatever the ListView has on screen.
        ListView list = activity.findViewById(R.id.cards);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.name) + "/" + text(row, R.id.company));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private WebSyncDetailedActivity start() {
        // setup() runs through onResume, so the first transcription poll has already run when this
        // returns.
        return Robolectric.buildActivity(WebSyncDetailedActivity.class, new Intent()).setup().get();
    }

    private static void click(WebSyncDetailedActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The creation times 300, 100 and 200 and the name and company spellings are picked so that
     * each of the six sort orders gives a different sequence.
     */
    private void transcribedCards() {
        card(store, 3, 300, 5, "Carl Diaz", "Beta");
        card(store, 4, 100, 5, "Bea Evans", "acme");
        card(store, 5, 200, 5, "Ann Fox", "Gamma");
    }

    @Test
    public void showsCountsEmailCreditsTabsAndOpensScreens() {
        card(store, 1, 10, 1, "Zoe Adams", "Zeta");
        card(store, 2, 20, 1, "Al Brown", "Acme");
        transcribedCards();
        // The address shown in the email view comes from this preference, and the credits from the
        // saved count.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putString("websync_email", "me@websync.example").apply();
        ManualTranscriptionManager.getInstance().saveCredits(42);

        WebSyncDetailedActivity activity = start();
        assertEquals("You have 2 cards waiting for transcription and 3 transcribed cards.", text(activity, R.id.manual_transcription_description));
        assertEquals("me@websync.example", text(activity, R.id.email));
        assertEquals("42", text(activity, R.id.credits));
        assertEquals("2 cards pending transcription", text(activity, R.id.pending_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailed_pending_layout).getVisibility());
        assertEquals(Arrays.asList("Zoe Adams/Zeta", "Al Brown/Acme"), rows(activity));

        click(activity, R.id.transcribed_layout);
        assertEquals("3 cards transcribed", text(activity, R.id.transcribed_count));
        assertEquals(View.GONE, activity.findViewById(R.id.detailed_pending_layout).getVisibility());
        // With no saved sort order, the transcribed tab lists by name from A to Z.
        assertEquals(Arrays.asList("Ann Fox/Gamma", "Bea Evans/acme", "Carl Diaz/Beta"), rows(activity));
        click(activity, R.id.pending_layout);
        assertEquals(Arrays.asList("Zoe Adams/Zeta", "Al Brown/Acme"), rows(activity));

        click(activity, R.id.add_credits);
        // Add credits opens HTMLActivity with the pricing page as its data URI.
        Intent html = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("https://www.vendor.example/pricing/#buy-mt", html.getDataString());
        click(activity, R.id.settings);
        assertEquals(SettingsTranscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.select_card);
        Intent cards = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListCardsActivity.class.getName(), cards.getComponent().getClassName());
        // Card selection opens the card list on the all-cards view, named both as a string extra
        // and inside the serialized Folder.
        assertEquals("All Cards", cards.getStringExtra("specialType"));
        assertEquals("All Cards", ((Folder) cards.getSerializableExtra("folder")).getSpecialType());
    }

    /** Opens the sort popup and returns its list, checking it has the six orders. */
    private static ListView openSort(WebSyncDetailedActivity activity) {
        activity.onWindowFocusChanged(true);
        click(activity, R.id.sort_cards);
        // The popup is found through the application's shadow, since it is not part of the
        // activity's view tree.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        return list;
    }

    /** The row of the popup list whose check mark shows; -1 for none. */
    private static int checkedRow(ListView list) {
        // Fails if more than one row shows a check mark.
        int checked = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.selected).getVisibility() == View.VISIBLE) {
                assertEquals(-1, checked);
                checked = i;
            }
        }
        return checked;
    }

    @Test
    public void sortPopupOrdersTranscribedListAndKeepsChoice() {
        transcribedCards();
        // Saved order 2 is Company (Z-A): Gamma (Ann), Beta (Carl), acme (Bea). The lowercase
        // "acme" still sorts last, so the company comparison ignores case.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt("MT_LIST_SORT_ORDER", 2).apply();
        WebSyncDetailedActivity activity = start();
        click(activity, R.id.transcribed_layout);
        assertEquals(Arrays.asList("Ann Fox/Gamma", "Carl Diaz/Beta", "Bea Evans/acme"), rows(activity));
        assertEquals(2, checkedRow(openSort(activity)));

        // mt_sort_array: Name (A-Z), Name (Z-A), Company (Z-A), Company (A-Z), Oldest first, Newest first.
        String[][] orders = {{"Ann", "Bea", "Carl"}, {"Carl", "Bea", "Ann"}, {"Ann", "Carl", "Bea"},
                {"Bea", "Carl", "Ann"}, {"Bea", "Ann", "Carl"}, {"Carl", "Ann", "Bea"}};
        for (int i = 0; i < 6; i++) {
            ListView list = openSort(activity);
            // Choosing an entry closes the popup and reorders the list. Oldest first gives Bea
            // (100), Ann (200), Carl (300), and newest first the reverse.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            List<String> rows = rows(activity);
            for (int r = 0; r < 3; r++) {
                // Only the first name is checked, which is enough because each card's first name
                // differs.
                assertTrue(i + ": " + rows, rows.get(r).startsWith(orders[i][r]));
            }
        }

        // A new activity reads the order saved by the last choice, 5 (Newest first): Carl 300, Ann
        // 200, Bea 100.
        activity = start();
        click(activity, R.id.transcribed_layout);
        assertEquals(Arrays.asList("Carl Diaz/Beta", "Ann Fox/Gamma", "Bea Evans/acme"), rows(activity));
        assertEquals(5, checkedRow(openSort(activity)));
    }

    @Test
    public void pollAlertsOnlyWhenMoreCardsAreTranscribed() {
        card(store, 1, 10, 5, "Old Card", "Done");
        card(store, 2, 20, 1, "Al Brown", "Acme");
        card(store, 3, 30, 1, "Zoe Adams", "Zeta");
        WebSyncDetailedActivity activity = start();
        // The first poll ran in onResume: the card transcribed before it is not new.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only the store changes; the activity can learn of it only through its next poll.
        store.setTranscriptionStatus(2, BizCardDataStore.TRANSCRIPTION_STATUS_TRANSCRIBED);
        // Advances the looper clock 5 seconds, long enough for the next poll in this test. It sees
        // 2 transcribed cards where the last poll saw 1, so it reports 1 new card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("1 new cards have been transcribed.", shadowOf(alert).getMessage().toString());
        assertEquals("You have 1 cards waiting for transcription and 2 transcribed cards.", text(activity, R.id.manual_transcription_description));
        assertEquals("1 cards pending transcription", text(activity, R.id.pending_count));
        // The same poll refreshes the pending list, so Al Brown has left it.
        assertEquals(Arrays.asList("Zoe Adams/Zeta"), rows(activity));

        alert.dismiss();
        // Ten more seconds with no status change bring no second alert, so exactly one dialog has
        // been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
