/*
 * Tests CBSigCapData, the local database of accounts, per-context history counts and staged
 * contacts, through its public methods and by opening the database file directly. Helpers build
 * staged contacts the way the service returns them, store accounts as CBSigCapManager does, and
 * read contact lists back as staging ids in cursor order. Some tests check how contacts are stored
 * and read back, and how duplicates, a null externalSources and a failed insert are handled.
 * Others cover list order and account filtering, counts, flashback flags, deletes and logout. The
 * last builds a version 1 schema by hand and checks that opening it upgrades to version 2 and
 * keeps the rows.
 */
package com.elrito.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrito.SigCapTestSupport;
import com.elrito.bean.CBAddressBean;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBExternalSourceBean;
import com.elrito.bean.CSSyncStagingListBean;
import com.elrito.util.CBPreferences;
import com.fenbetec.ScanBizCardApplication;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CBSigCapDataTest {

    private static final String GMAIL = "EmailScanGmail";
    private static final String EXCHANGE = "EmailScanExchange";

    /**
     * A captured contact with an entry of each kind, as the service delivers it. The blocked job
     * and email must not be stored.
     */
    private static final String ANN = "{contactId:'c1', prefix:'Dr', firstName:'Ann', middleName:'J', lastName:'Lee', suffix:'PhD',"
            + " nickname:'Annie', jobs:[{type:'work', value:{title:'Engineer', organization:'Initech'}, state:'s'},"
            + " {type:'work', value:{title:'CTO', organization:'Acme', isPrimary:true}, sourceContexts:['EmailScanGmail','android'], state:'s'},"
            + " {type:'work', value:{title:'Intern', organization:'Hidden'}, isblocked:true}],"
            + " emails:[{type:'work', value:'ann@acme.com', state:'s'}, {type:'home', value:'ann@home.com', isblocked:true}],"
            + " phones:[{type:'work', value:'555-0100', state:'s'}], urls:[{type:'work', value:'acme.com', state:'s'}],"
            + " ims:[{type:'skype', value:'ann.lee', state:'s'}], notes:[{type:'note', value:'Met at expo', state:'s'}],"
            + " addresses:[{type:'work', value:{address1:'1 Main St', city:'Springfield', stateOrProvince:'IL', postalCode:'62701',"
            + " countryName:'USA', geoData:{latitude:39.8, longitude:-89.6}}, state:'s'}],"
            + " socialProfiles:[{value:{profileType:'Twitter', url:'twitter.com/annlee'}, state:'s'}],"
            + " profile:{birthDay:3, birthMonth:4, birthYear:1980, state:'s'}}";

    @Before
    public void setUp() {
        // The store is reached through the static getInstance, so statics are reset before every
        // test to keep one test's database and singleton from showing up in the next.
        SigCapTestSupport.resetStatics();
    }

    private static CBSigCapData data() {
        return CBSigCapData.getInstance();
    }

    /**
     * A staged contact as the service returns it: the contact, its staging id, and an external
     * source of the capturing account's context.
     */
    private static CSSyncStagingListBean staged(String syncStagingId, String context, String json) {
        CSSyncStagingListBean staged = new CSSyncStagingListBean();
        staged.syncStagingId = syncStagingId;
        staged.contact = new Gson().fromJson(json, CBContactBean.class);
        CBExternalSourceBean source = new CBExternalSourceBean();
        source.externalSourceId = context + ":" + syncStagingId;
        source.sourceContext = context;
        staged.contact.externalSources.add(source);
        return staged;
    }

    private static void deliver(String batchId, CSSyncStagingListBean... contacts) {
        data().insertContacts(batchId, Arrays.asList(contacts));
    }

    /**
     * Stores the email-scan principal of the context as CBSigCapManager does.
     */
    private static void account(String context, int status) {
        CBExternalPrincipal principal = new CBExternalPrincipal();
        principal.externalPrincipalId = "p-" + context;
        principal.contextType = context;
        principal.oAuthUserId = context + "@example.com";
        principal.tokenType = "AccessToken";
        principal.isEmailScan = true;
        principal.isEmailScanEnabled = true;
        data().addAccount(principal, status);
    }

    /**
     * getContactID returns "" for an unknown staging id, on which parseInt throws. Callers
     * therefore use this only for ids they have just stored.
     */
    private static int localId(String syncStagingId) {
        return Integer.parseInt(data().getContactID(syncStagingId));
    }

    /**
     * The staging ids of the contact list, in its order.
     */
    private static List<String> list(int sortBy, String context) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = data().getContactList(sortBy, context)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("syncStagingId")));
            }
        }
        return ids;
    }

    /**
     * Opens the app's database file in a second connection, to read rows the public methods do not
     * expose. The parent directory is created first because openOrCreateDatabase fails when the
     * directory is missing.
     */
    private static SQLiteDatabase openDb() {
        File file = ScanBizCardApplication.getInstance().getDatabasePath("contactsaver.db");
        file.getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    @Test
    public void stagedContactIsStoredAndReadBackWhole() {
        deliver("b1", staged("ss1", GMAIL, ANN));

        CBContactBean ann = CBSigCapData.getContact(localId("ss1"));
        assertEquals("c1", ann.contactId);
        // getName joins prefix, first, middle and last name and suffix with single spaces.
        assertEquals("Dr Ann J Lee PhD", ann.getName());
        assertEquals("Annie", ann.nickname);
        // The blocked job and the blocked email are dropped, leaving two jobs and one email. The
        // second stored job keeps its isPrimary flag and both source contexts in order.
        assertEquals(2, ann.jobs.size());
        assertEquals("CTO", ann.jobs.get(1).value.title);
        assertTrue(ann.jobs.get(1).value.isPrimary);
        assertEquals(Arrays.asList(GMAIL, "android"), ann.jobs.get(1).sourceContexts);
        assertEquals(1, ann.emails.size());
        assertEquals("ann@acme.com", ann.emails.get(0).value);
        assertEquals("555-0100", ann.phones.get(0).value);
        assertEquals("acme.com", ann.urls.get(0).value);
        assertEquals("ann.lee", ann.ims.get(0).value);
        assertEquals("Met at expo", ann.getNotes());
        CBAddressBean.CBAddressValueBean address = ann.addresses.get(0).value;
        assertEquals("1 Main St Springfield IL 62701 USA",
                address.address1 + " " + address.city + " " + address.stateOrProvince + " " + address.postalCode + " " + address.countryName);
        assertEquals(-89.6, address.geoData.longitude, 0);
        assertEquals("Twitter twitter.com/annlee", ann.socialProfiles.get(0).value.profileType + " " + ann.socialProfiles.get(0).value.url);
        assertEquals(1980, ann.profile.birthYear);
        assertEquals(GMAIL, ann.externalSources.get(0).sourceContext);
        assertEquals(GMAIL + ":ss1", ann.externalSources.get(0).externalSourceId);
    }

    @Test
    public void stagingIdAlreadyStoredIsSkipped() {
        // The second ss1 in the same batch and the ss1 in the later batch are both skipped. The
        // first delivery wins, so the Gmail count is 2 (ss1 and ss2) and ss1 keeps the first name
        // Ann.
        deliver("b1", staged("ss1", GMAIL, "{firstName:'Ann'}"), staged("ss1", GMAIL, "{firstName:'Again'}"));
        deliver("b2", staged("ss1", GMAIL, "{firstName:'Later'}"), staged("ss2", GMAIL, "{firstName:'Bob'}"));

        assertEquals(2, data().getContactCountBasedOnContext(GMAIL));
        assertEquals("Ann", CBSigCapData.getContact(localId("ss1")).firstName);
    }

    @Test
    public void stagedContactWithoutExternalSourcesIsStoredWithTheBatch() {
        CSSyncStagingListBean bob = new CSSyncStagingListBean();
        bob.syncStagingId = "ss2";
        // Built without the staged helper, so externalSources is explicitly null. The contact must
        // still be stored alongside the normal one in the same batch.
        bob.contact = new Gson().fromJson("{firstName:'Bob', externalSources:null}", CBContactBean.class);
        deliver("b1", staged("ss1", GMAIL, "{firstName:'Ann'}"), bob);

        assertEquals("Ann", CBSigCapData.getContact(localId("ss1")).firstName);
        assertEquals("Bob", CBSigCapData.getContact(localId("ss2")).firstName);
    }

    @Test
    public void failedInsertLeavesNoTransactionOpen() {
        CSSyncStagingListBean malformed = new CSSyncStagingListBean();
        malformed.syncStagingId = "ss0";
        // A bean with a null contact makes insertContacts throw. The next batch must still commit,
        // which the second connection below can only see if the failed call did not leave a
        // transaction open.
        assertThrows(NullPointerException.class, () -> deliver("b1", malformed));
        deliver("b2", staged("ss1", GMAIL, "{firstName:'Ann'}"));

        SQLiteDatabase db = openDb();
        try (Cursor cursor = db.rawQuery("SELECT firstName FROM contacts", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Ann", cursor.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void organizationAndTitleComeFromThePrimaryJob() {
        deliver("b1", staged("ss1", GMAIL, ANN), staged("ss2", GMAIL, "{firstName:'Bob', jobs:[{value:{title:'Dev', organization:'Initech'}}]}"));

        SQLiteDatabase db = openDb();
        // In SQLite, || yields NULL if either side is NULL. Bob's result of "/" therefore shows
        // that a contact with no primary job stores empty strings in both columns, not NULL.
        try (Cursor cursor = db.rawQuery("SELECT organization || '/' || title FROM contacts ORDER BY syncStagingId", null)) {
            cursor.moveToFirst();
            assertEquals("Acme/CTO", cursor.getString(0));
            cursor.moveToNext();
            assertEquals("/", cursor.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void contactListShowsTheAccountsContactsInTheChosenOrder() {
        account(GMAIL, 1);
        account(EXCHANGE, 1);
        // Gamma's only job is not primary and nobody has no fields, so neither has a name or
        // organization, and both are left out of the list. Dan belongs to the other context.
        deliver("b1", staged("ann", GMAIL, "{firstName:'Ann', lastName:'Lee', externalModifiedDates:[{sourceContexts:['EmailScanGmail'], value:200}]}"),
                staged("carl", GMAIL, "{firstName:'Carl', lastName:'Adams', externalModifiedDates:[{sourceContexts:['EmailScanGmail'], value:300}]}"),
                staged("beta", GMAIL, "{jobs:[{value:{organization:'Beta', isPrimary:true}}], externalModifiedDates:[{sourceContexts:['EmailScanGmail'], value:100}]}"),
                staged("gamma", GMAIL, "{jobs:[{value:{organization:'Gamma'}}]}"),
                staged("nobody", GMAIL, "{}"),
                staged("dan", EXCHANGE, "{firstName:'Dan'}"));

        // With the default preference, sort 1 orders by the first name or organization: Ann, Beta,
        // Carl.
        assertEquals(Arrays.asList("ann", "beta", "carl"), list(1, GMAIL));
        // Most recent orders by the modified date for this context, newest first: carl 300, ann
        // 200, beta 100.
        assertEquals(Arrays.asList("carl", "ann", "beta"), list(CBSigCapData.CONTACTS_SORT_ORDER.MOST_RECENT, GMAIL));
        // With cb_contact_sort_order set to 1, the same sort 1 orders by last name or organization
        // instead: Adams, Beta, Lee.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt("cb_contact_sort_order", 1).commit();
        assertEquals(Arrays.asList("carl", "beta", "ann"), list(1, GMAIL));
    }

    @Test
    public void accountFilterIsDroppedOnlyForASingleAccountNeedingReauth() {
        deliver("b1", staged("ann", GMAIL, "{firstName:'Ann'}"), staged("dan", EXCHANGE, "{firstName:'Dan'}"));
        // GMAIL is the only stored account and has status 2. Its list still shows its own contact,
        // and dan stays out.
        account(GMAIL, 2);
        assertEquals(Arrays.asList("ann"), list(1, GMAIL));

        account(EXCHANGE, 1);
        // Once a status 1 Exchange account also exists, the Gmail list is empty. Each connected
        // context lists only its own contacts, and an empty context lists all of them.
        assertEquals(Arrays.asList(), list(1, GMAIL));
        assertEquals(Arrays.asList("dan"), list(1, EXCHANGE));
        assertEquals(Arrays.asList("ann", "dan"), list(1, ""));
    }

    @Test
    public void accountsAreStoredByContextAndCounted() {
        account(GMAIL, 1);
        account(EXCHANGE, 1);
        // Replaces the first Gmail account, so two accounts remain. Only the Exchange account,
        // with status 1, counts as connected, while Gmail now reports status 2.
        account(GMAIL, 2);
        deliver("b1", staged("ss1", GMAIL, "{firstName:'Ann'}"), staged("ss2", GMAIL, "{firstName:'Bob'}"), staged("ss3", EXCHANGE, "{firstName:'Dan'}"));

        assertEquals(2, data().getAccountStatus(GMAIL));
        // An unknown context reports -1.
        assertEquals(-1, data().getAccountStatus("EmailScanGmail1"));
        assertEquals(2, data().getAccountCount());
        assertEquals(1, data().getConnectedAccountCount());
        // A fragment such as "Gmail" matches the one stored Gmail account.
        assertEquals(1, data().getAccountCountBasedOnContext("Gmail"));
        assertEquals(Arrays.asList(GMAIL + "@example.com", EXCHANGE + "@example.com"), data().getAccounts());
        assertEquals(3, data().getContactCount());
        assertEquals(2, data().getContactCountBasedOnContext(GMAIL));
    }

    @Test
    public void historyCountsAndFlashbackAreKeptPerContext() {
        data().saveSigCapSavedCount(GMAIL, 3);
        data().updateFlashbackStatus(GMAIL, true);
        data().saveSigCapIgnoredCount(GMAIL, 2);
        // Counts and flags are kept per context. A context with no saved value reports 0 or false,
        // for example Exchange's ignored count.
        data().saveSigCapSavedCount(EXCHANGE, 1);

        assertEquals(3, data().getSigCapSavedCount(GMAIL));
        assertEquals(2, data().getSigCapIgnoredCount(GMAIL));
        assertEquals(0, data().getSigCapIgnoredCount(EXCHANGE));
        assertTrue(data().getFlashbackStatus(GMAIL));
        assertFalse(data().getFlashbackStatus(EXCHANGE));
        assertTrue(data().hasFlashback());
        assertEquals(1, data().getFlashbackAccountsCount());
        try (Cursor cursor = data().getAccountsInFlashback()) {
            assertTrue(cursor.moveToFirst());
            assertEquals(GMAIL, cursor.getString(cursor.getColumnIndex("extCtx")));
            assertEquals(1, cursor.getCount());
        }

        // Clearing the flashback flag leaves the saved count untouched.
        data().updateFlashbackStatus(GMAIL, false);
        assertFalse(data().hasFlashback());
        assertEquals(0, data().getFlashbackAccountsCount());
        assertEquals(3, data().getSigCapSavedCount(GMAIL));

        // Deleting history for one context resets only that context's counts, so Exchange still
        // reports 1.
        data().deleteAccountHistoryBasedOnContext(GMAIL);
        assertEquals(0, data().getSigCapSavedCount(GMAIL));
        assertEquals(1, data().getSigCapSavedCount(EXCHANGE));
    }

    @Test
    public void deletesRemoveOnlyTheirContacts() {
        account(GMAIL, 1);
        account(EXCHANGE, 1);
        deliver("b1", staged("ann", GMAIL, "{firstName:'Ann'}"), staged("bob", GMAIL, "{firstName:'Bob'}"), staged("dan", EXCHANGE, "{firstName:'Dan'}"));

        // Deletes by staging id. The deleted contact then reads back as "" from getContactID and
        // is missing from the all-contexts list.
        data().deleteSavedStatusContact("bob");
        assertEquals("", data().getContactID("bob"));
        assertEquals(Arrays.asList("ann", "dan"), list(1, ""));

        // Removes every contact whose context is Gmail and leaves dan.
        data().deleteContactsBasedOnContext(GMAIL);
        assertEquals(Arrays.asList("dan"), list(1, ""));
        assertEquals(0, data().getContactCountBasedOnContext(GMAIL));
    }

    @Test
    public void logoutEmptiesTheStoreAndResetsTheSelection() {
        account(GMAIL, 1);
        deliver("b1", staged("ss1", GMAIL, ANN));
        int id = localId("ss1");
        data().saveSigCapSavedCount(GMAIL, 3);
        data().updateFlashbackStatus(GMAIL, true);
        CBPreferences.saveSigCapSelectedAccount(10);
        CBPreferences.saveSigCapSavedContactsCount(4);

        data().deleteForLogout();

        assertEquals(0, data().getAccountCount());
        assertEquals("", data().getContactID("ss1"));
        // After logout, getContact for the old local id still returns a bean, but with empty
        // lists, since the entry rows are gone.
        assertTrue(CBSigCapData.getContact(id).jobs.isEmpty());
        assertEquals(0, data().getSigCapSavedCount(GMAIL));
        assertFalse(data().hasFlashback());
        // Logout also resets the selected account and the saved-contacts count in CBPreferences to
        // 0.
        assertEquals(0, CBPreferences.getSigCapSelectedAccount());
        assertEquals(0, CBPreferences.getSigCapSavedContactsCount());
    }

    @Test
    public void versionOneDatabaseGainsTheNewColumnsAndKeepsItsRows() {
        // Builds the version 1 schema by hand, with one contact, one job, one email, one external
        // source, one account and one history row. These tables have no nickname or per-entry
        // state columns.
        SQLiteDatabase db = openDb();
        String id = "_id integer primary key autoincrement, ";
        db.execSQL("create table contacts (" + id + "batchId text, syncStagingId text, contactId text, externalSourceId text, userId text,"
                + " create_date long, update_date long, contactSearchKey text, firstName text, lastName text, organization text, title text,"
                + " sortKeyFirst text, sortKeyLast text, suggestionCount integer, suggestionRank real, isConsolidated integer, isDuplicate integer,"
                + " isUnmergeable integer, isManualMerged integer, suggestionSortDate long, photoId text, photoUrl text)");
        db.execSQL("create table job (" + id + "jobContactId integer, jobType text, jobTitle text, jobOrg text, jobIsPrimary integer, jobSources text)");
        db.execSQL("create table email (" + id + "emailContactId integer, emailType text, emailValue text, emailSources text)");
        db.execSQL("create table phone (" + id + "phoneContactId integer, phoneType text, phoneValue text, phoneSources text)");
        db.execSQL("create table ims (" + id + "phoneContactId integer, imType text, imValue text, imSources text)");
        db.execSQL("create table urls (" + id + "phoneContactId integer, urlType text, urlValue text, urlSources text)");
        db.execSQL("create table notes (" + id + "phoneContactId integer, noteType text, noteValue text, noteSources text)");
        db.execSQL("create table addresss (" + id + "phoneContactId integer, addressType text, addressLine1 text, addressLine2 text, addressCity text,"
                + " addressState text, addressZip text, addressCountry text, addressGeo text, addressSources text)");
        db.execSQL("create table exts (" + id + "phoneContactId integer, extSid text, extCtx text)");
        db.execSQL("create table socials (" + id + "phoneContactId integer, socialType text, socialValue text, socialSources text)");
        db.execSQL("create table profile (" + id + "profileContactId integer, profileDate integer, profileMonth integer, profileYear integer, profileSources text)");
        db.execSQL("create table accounts (extId text primary key, userID text, extCtx text, totalContacts integer, tokenType text, extCtxValue integer,"
                + " isEmailScan integer, isEmailScanEnabled integer, status integer)");
        db.execSQL("create table accounts_history (extCtx text primary key, saved integer default 0, ignored integer default 0, isFlashback integer)");
        db.execSQL("insert into contacts (syncStagingId, firstName, lastName, organization, sortKeyFirst) values ('ss1', 'Ann', 'Lee', 'Acme', 'annlee')");
        db.execSQL("insert into job (jobContactId, jobTitle, jobOrg, jobIsPrimary, jobSources) values (1, 'CTO', 'Acme', 1, 'EmailScanGmail')");
        db.execSQL("insert into email (emailContactId, emailValue, emailSources) values (1, 'ann@acme.com', 'EmailScanGmail')");
        db.execSQL("insert into exts (phoneContactId, extSid, extCtx) values (1, 'EmailScanGmail:ss1', 'EmailScanGmail')");
        db.execSQL("insert into accounts (extId, userID, extCtx, status) values ('p1', 'ann@gmail.com', 'EmailScanGmail', 1)");
        db.execSQL("insert into accounts_history (extCtx, saved) values ('EmailScanGmail', 2)");
        // Marking the file as version 1 makes the next getInstance run the upgrade path on it.
        db.setVersion(1);
        db.close();

        CBContactBean ann = CBSigCapData.getContact(1);
        // The exact string, with its trailing space, is what getName gives for this version 1 row.
        assertEquals("Ann Lee ", ann.getName());
        assertEquals("CTO", ann.jobs.get(0).value.title);
        assertEquals("ann@acme.com", ann.emails.get(0).value);
        assertEquals(Arrays.asList("ss1"), list(1, GMAIL));
        assertEquals(2, data().getSigCapSavedCount(GMAIL));

        // A new contact stored after the upgrade must keep its nickname and every entry's state.
        // This only works if the upgrade added those columns to the old tables.
        deliver("b2", staged("ss2", GMAIL, ANN));
        CBContactBean copy = CBSigCapData.getContact(localId("ss2"));
        assertEquals("Dr Ann J Lee PhD", copy.getName());
        assertEquals("Annie", copy.nickname);
        assertEquals(Arrays.asList("s", "s", "s", "s", "s", "s", "s", "s", "s"), Arrays.asList(copy.jobs.get(0).state, copy.emails.get(0).state,
                copy.phones.get(0).state, copy.ims.get(0).state, copy.urls.get(0).state, copy.notes.get(0).state, copy.addresses.get(0).state,
                copy.socialProfiles.get(0).state, copy.profile.state));
        db = openDb();
        assertEquals(2, db.getVersion());
        db.close();
    }
}
