/*
 * Robolectric tests of SigCapEditActivity against a SigCapStubServer. Before each test the app
 * signs in and fetches one captured contact into local storage. Each test then opens the edit
 * screen with that contact's local id and staging id, and edits, saves or backs out. A save is
 * started by clicking an action-bar view, and the test runs the main looper until the activity
 * finishes. It then checks the card written to BizCardDataStore, the local saved counters, and the
 * contact and status the server received. The helpers row, found and shown read the screen by
 * walking the children of scroll_content.
 */
package com.elrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrito.core.CBSigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.stub.SigCapStubServer;
import com.elrito.util.CBPreferences;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SigCapEditActivityTest {

    private static final String EMAIL = "ann@sigcap.example";
    /**
     * Lenient JSON with unquoted keys and single quotes, which Gson's parser accepts. It holds two
     * jobs, five phones whose last is blocked, an email with a type but no value, and four social
     * profiles. The expected screen and card texts below therefore show which entries reach the
     * screen, which become card items and which are dropped.
     */
    private static final String CONTACT = "{firstName:'Ann',lastName:'Lee',"
            + "jobs:[{value:{title:'CTO',organization:'Acme'}},{value:{title:'Advisor',organization:'Beta'}}],"
            + "phones:[{type:'work',value:'555-0100'},{type:'work mobile',value:'555-0101'},{type:'work fax',value:'555-0102'},"
            + "{type:'home',value:'555-0103'},{type:'work',value:'555-0199',isblocked:true}],"
            + "emails:[{type:'work',value:'ann@acme.example'},{type:'home',value:'ann@home.example'},{type:'home'}],"
            + "urls:[{type:'work',value:'acme.example'},{type:'home',value:'ann.example'}],"
            + "addresses:[{type:'work',value:{address1:'1 Main St',address2:'Suite 2',city:'Austin',stateOrProvince:'Texas',postalCode:'73301'}}],"
            + "ims:[{type:'skype',value:'ann.lee'}],"
            + "socialProfiles:[{value:{profileType:'skype',url:'ann.sk'}},{value:{profileType:'twitter',url:'@annlee'}},"
            + "{value:{profileType:'linkedin',url:'in/annlee'}},{value:{profileType:'facebook',url:'fb/ann'}}]}";

    /**
     * A new server per test, started in setUp and stopped in tearDown, so no state carries between
     * tests.
     */
    private SigCapStubServer server;
    /**
     * Staging id of the contact the tests open; the entries test replaces it with a contact of its
     * own.
     */
    private String stagingId;

    /** Signs in with a connected Gmail account and fetches one captured contact from the server. */
    @Before
    public void setUp() {
        // startServer clears the app's static state first, so it must run before the sign-in done
        // by fetchCapturedContacts.
        server = SigCapTestSupport.startServer();
        // Returns only once the contact has a local row, which open needs because it parses that
        // row's id.
        stagingId = SigCapTestSupport.fetchCapturedContacts(server, EMAIL, "EmailScanGmail",
                JsonParser.parseString("[" + CONTACT + "]").getAsJsonArray()).get(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savesTheEditedContactAsACardInFolder997() {
        // Both jobs show NOT PRIMARY, while the blocked phone 555-0199 and the email with no value
        // are absent from the screen text.
        SigCapEditActivity activity = open();
        assertEquals("Ann Lee | TITLE & COMPANY: CTO Acme [NOT PRIMARY] Advisor Beta [NOT PRIMARY] "
                + "| PHONE: 555-0100 [WORK] 555-0101 [WORK MOBILE] 555-0102 [WORK FAX] 555-0103 [HOME] "
                + "| EMAIL: ann@acme.example [WORK] ann@home.example [HOME] | WEBSITE: acme.example [WORK] ann.example [HOME] "
                + "| ADDRESS: 1 Main St Suite 2 Austin Texas 73301 [WORK] | MESSENGER: ann.lee [SKYPE] "
                + "| SOCIAL: ann.sk [SKYPE] @annlee [TWITTER] in/annlee [LINKEDIN] fb/ann [FACEBOOK] ", shown(activity));
        // Auto-export is on, but without the enterprise licence no export screen opens.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("esc_auto_export_sf", true).commit();

        ((EditText) activity.findViewById(R.id.firstname)).setText("Anna");
        // Waits up to ten seconds for the screen to finish after the done button is clicked.
        saveAndWait(activity);

        // RESULT_OK together with no next started activity shows that the auto-export preference
        // set above opened no export screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("1 contact saved", ShadowToast.getTextOfLatestToast());
        BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
        assertEquals(1, store.getNumberOfCards());
        Cursor cards = store.getAllItems();
        cards.moveToFirst();
        // Column 0 of the getAllItems cursor is read as the card id used for the item and folder
        // lookups below.
        long cardId = cards.getLong(0);
        cards.close();
        StringBuilder items = new StringBuilder();
        for (ScanItem item : store.getCardScanItems(cardId)) {
            // Cuts the first "OCRElementType".length() characters from each type name and trims
            // the data, giving entries such as "Title=CTO; ".
            items.append(item.getType().name().substring("OCRElementType".length())).append('=').append(item.getData().trim()).append("; ");
        }
        // Shows the mapping. work mobile becomes PhoneCell, work fax becomes PhoneFax and home
        // becomes PhoneOther. Only the work email and the work URL become items. The address is
        // split into Address, City, State and ZipCode, with Country added. Of the social profiles
        // only skype, twitter and linkedin appear, and the IM entry gives no item.
        assertEquals("FirstNameLastName=Anna Lee; Title=CTO; Company=Acme; Title=Advisor; Company=Beta; EmailWork=ann@acme.example; "
                + "URL=acme.example; PhoneWork=555-0100; PhoneCell=555-0101; PhoneFax=555-0102; PhoneOther=555-0103; "
                + "Address=1 Main St, Suite 2; City=Austin; State=Texas; ZipCode=73301; Country=United States; "
                + "Skype=ann.sk; Twitter=@annlee; Linkedin=in/annlee; ", items.toString());
        Cursor folders = store.getFoldersByCard(cardId);
        assertTrue(folders.moveToFirst());
        // The saved card's first folder row has id 997.
        assertEquals(997, folders.getLong(0));
        folders.close();
        assertEquals(1, CBPreferences.getSigCapSavedContactsCount());
        assertEquals(1, CBSigCapData.getInstance().getSigCapSavedCount("EmailScanGmail"));
        // After a successful save the staging id no longer maps to a local contact row, so
        // getContactID returns an empty string.
        assertEquals("", CBSigCapData.getInstance().getContactID(stagingId));
        // The service got the edited contact under the current batch.
        assertEquals("Anna", server.stagedContact(stagingId).get("firstName").getAsString());
        // The staged entry is marked saved and carries the batch id CBSigCapManager held when
        // saving.
        JsonObject staged = server.state(EMAIL).getAsJsonArray("staged").get(0).getAsJsonObject();
        assertEquals(SigCapStubServer.STATUS_SAVED, staged.get("status").getAsString());
        assertEquals(CBSigCapManager.batchId, staged.get("batchId").getAsString());
    }

    @Test
    public void addDeleteUndoAndPrimaryJobChangeTheSavedContact() {
        // Changes the contact in four ways on one screen and then checks what the server receives:
        // an added phone, a swapped primary job, a deleted IM and a website deleted and then
        // undone.
        SigCapEditActivity activity = open();
        LinearLayout content = activity.findViewById(R.id.scroll_content);
        // The second "Add new" button closes the phone section.
        int adds = 0;
        // Counts the children that hold an addnew button; at the second one it clicks it and types
        // into child i's edit text. This needs at least two such children, because the loop stops
        // only when adds reaches 2.
        for (int i = 0; adds < 2; i++) {
            View add = content.getChildAt(i).findViewById(R.id.addnew);
            if (add != null && ++adds == 2) {
                add.performClick();
                ((EditText) content.getChildAt(i).findViewById(R.id.edittext)).setText("555-0177");
            }
        }
        // Choosing a second primary job turns the first one back.
        ((Spinner) row(activity, "CTO").findViewById(R.id.spinner)).setSelection(0);
        // Idling lets the spinner's selection callback run before the next spinner is changed.
        idle();
        ((Spinner) row(activity, "Advisor").findViewById(R.id.spinner)).setSelection(0);
        idle();
        assertEquals("NOT PRIMARY", ((Spinner) row(activity, "CTO").findViewById(R.id.spinner)).getSelectedItem());

        // The IM row is deleted without undo, so the saved contact must lose it.
        row(activity, "ann.lee").findViewById(R.id.delete).performClick();
        View website = row(activity, "ann.example");
        // The position is recorded so the test can show that undo puts the row back in the same
        // place, not at the end.
        int websiteIndex = content.indexOfChild(website);
        website.findViewById(R.id.delete).performClick();
        idle();
        assertNull(row(activity, "ann.example"));
        // The deletion notice and its Undo view are located by their text anywhere in the window,
        // not only inside the list.
        assertEquals(1, found(activity.getWindow().getDecorView(), "1 website deleted.").size());
        found(activity.getWindow().getDecorView(), "Undo").get(0).performClick();
        idle();
        assertEquals(websiteIndex, content.indexOfChild(website));
        // After undo, no view with the text Undo remains in the window.
        assertTrue(found(activity.getWindow().getDecorView(), "Undo").isEmpty());

        saveAndWait(activity);
        JsonObject sent = server.stagedContact(stagingId);
        assertFalse(sent.getAsJsonArray("jobs").get(0).getAsJsonObject().getAsJsonObject("value").get("isPrimary").getAsBoolean());
        assertTrue(sent.getAsJsonArray("jobs").get(1).getAsJsonObject().getAsJsonObject("value").get("isPrimary").getAsBoolean());
        // The new phone row defaults to type work.
        assertTrue(sent.getAsJsonArray("phones").toString().contains("\"type\":\"work\",\"value\":\"555-0177\""));
        // ims is sent as an empty array, not left out, once the only IM has been deleted.
        assertEquals(0, sent.getAsJsonArray("ims").size());
        assertTrue(sent.getAsJsonArray("urls").toString().contains("ann.example"));
    }

    @Test
    public void entriesWithNeitherTypeNorValueDoNotStopTheSave() {
        // Already signed in with accounts fetched by setUp, so this test only delivers a second
        // contact whose emails, phones and urls hold empty objects, then triggers a fetch.
        stagingId = server.deliverSignatures(EMAIL, "EmailScanGmail",
                JsonParser.parseString("[{firstName:'Bo',emails:[{}],phones:[{}],urls:[{}]}]").getAsJsonArray()).get(0);
        CBSigCapManager.fetchUpdatesFromServer();
        // Waits until the new contact has a local row, so open can parse its id.
        SigCapTestSupport.await(() -> !CBSigCapData.getInstance().getContactID(stagingId).isEmpty());

        SigCapEditActivity activity = open();
        saveAndWait(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, ScanBizCardApplication.getInstance().getDataStore().getNumberOfCards());
    }

    @Test
    public void saveErrorOrAnAnswerWithoutStatusesKeepsTheScreenOpenWithTheEdits() {
        SigCapEditActivity activity = open();
        ((EditText) activity.findViewById(R.id.firstname)).setText("Anna");
        // A 200 answer whose status list is empty counts as a failed save, as the assertions below
        // show.
        server.register("/v1_6/syncstaging/", exchange -> SigCapStubServer.sendJson(exchange, 200, "{\"syncStagingStatusList\":[]}"));
        // Clicking custom_title_text starts the save here. The wait ends when the latest dialog
        // has closed.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.custom_title_text).performClick();
        SigCapTestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // Replaces the handler, so the second save gets HTTP 500.
        server.register("/v1_6/syncstaging/", exchange -> SigCapStubServer.sendJson(exchange, 500, "{\"error\":\"down\"}"));

        activity.getSupportActionBar().getCustomView().findViewById(R.id.custom_title_text).performClick();
        SigCapTestSupport.await(() -> ShadowToast.getLatestToast() != null);

        // A server error shows network_server_error, closes the dialog and keeps the screen and
        // its edit. No card is stored, and the server still holds the contact as pending.
        assertEquals(activity.getString(R.string.network_server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("Anna", ((EditText) activity.findViewById(R.id.firstname)).getText().toString());
        assertEquals(0, ScanBizCardApplication.getInstance().getDataStore().getNumberOfCards());
        assertEquals(SigCapStubServer.STATUS_PENDING, server.stagedStatus(stagingId));
    }

    @Test
    public void backClosesACleanScreenAndAsksBeforeDiscardingEdits() {
        // With nothing edited, back closes the screen at once and shows no dialog.
        SigCapEditActivity clean = open();
        back(clean);
        assertTrue(clean.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        SigCapEditActivity edited = open();
        ((EditText) edited.findViewById(R.id.lastname)).setText("Leigh");
        back(edited);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After an edit, back asks first, using the discard_alert text as the dialog title.
        assertEquals(edited.getString(R.string.discard_alert), shadowOf(dialog).getTitle().toString());
        // The negative button cancels the discard and the screen stays open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(edited.isFinishing());

        back(edited);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Discarding does not finish the activity at once; the close comes only after the main
        // looper runs another 100 ms, so the finish is posted with a delay.
        assertFalse(edited.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(edited.isFinishing());
        assertEquals(0, ScanBizCardApplication.getInstance().getDataStore().getNumberOfCards());
        // Discarding stores no card and leaves the staged contact pending on the server.
        assertEquals(SigCapStubServer.STATUS_PENDING, server.stagedStatus(stagingId));
    }

    /** Starts the screen as the app does: the contact's local row id and its staging id. */
    private SigCapEditActivity open() {
        // Both extras come from the fetched contact. The local id is stored as a string and parsed
        // to int, so this throws if the contact has no local row yet.
        Intent intent = new Intent(ScanBizCardApplication.getInstance(), SigCapEditActivity.class)
                .putExtra(SigCapEditActivity.KEY_CONTACT_ID, Integer.parseInt(CBSigCapData.getInstance().getContactID(stagingId)))
                .putExtra(SigCapEditActivity.KEY_CONTACT_SYNC_STAGING_ID, stagingId);
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // work it posted, such as filling the rows.
        SigCapEditActivity activity = Robolectric.buildActivity(SigCapEditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void saveAndWait(SigCapEditActivity activity) {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.custom_done_button).performClick();
        // Waits until the screen finishes, which fails after ten seconds if the save never
        // completes.
        SigCapTestSupport.await(activity::isFinishing);
    }

    private static void back(Activity activity) {
        // Calls onKeyDown directly, so the activity's own back handling runs without a key
        // dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<View> found(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Collects every view under root whose text contains text, so a partial string such as a
        // row's value finds the view that shows it.
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    /** The row of the edit list that shows text, or null. */
    private static View row(Activity activity, String text) {
        // Returns the first direct child of scroll_content that contains text anywhere inside it.
        // That child serves as the row handle for spinners and delete buttons, and null means the
        // row is gone.
        LinearLayout content = activity.findViewById(R.id.scroll_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!found(content.getChildAt(i), text).isEmpty()) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    /** The section headers, the filled-in fields and the spinners' choices, in screen order. */
    private static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.findViewById(R.id.scroll_content), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup and would
        // otherwise be walked into. For example, a phone section adds "| PHONE: 555-0100 [WORK] ".
        if (view instanceof Spinner) {
            out.append('[').append(((Spinner) view).getSelectedItem()).append("] ");
        } else if (view instanceof EditText && ((EditText) view).length() > 0) {
            out.append(((EditText) view).getText()).append(' ');
        } else if (view.getId() == R.id.header) {
            out.append("| ").append(((TextView) view).getText()).append(": ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
