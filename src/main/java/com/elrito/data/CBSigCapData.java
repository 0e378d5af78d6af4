/*
 * Stores contacts and connected external accounts in a local SQLite database and reads them back.
 * A lazily created process-wide instance owns one SQLiteOpenHelper. The helper builds a contacts
 * table, ten per-contact child tables keyed by the contact's local row id, an accounts table and
 * an account-history table. insertContacts writes a batch of staged contacts in one transaction,
 * spreading each bean over the contacts row and its child rows, and getContact rebuilds a bean
 * from the same tables. The listing and counting queries join contacts to accounts through the
 * exts table on the context string, so a contact is listed only while its source context has an
 * account row.
 */
package com.elrito.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrito.bean.CBAddressBean;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBContactJobBean;
import com.elrito.bean.CBEmailBean;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBExternalSourceBean;
import com.elrito.bean.CBImBean;
import com.elrito.bean.CBNoteBean;
import com.elrito.bean.CBPhoneBean;
import com.elrito.bean.CBProfileBean;
import com.elrito.bean.CBSocialProfileBean;
import com.elrito.bean.CBUrlBean;
import com.elrito.bean.CSSyncStagingListBean;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.google.gson.Gson;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.salesforce.SalesforceAnalyticsData;

import ezvcard.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CBSigCapData {

	/**
	 * Sort codes for getContactList: MOST_RECENT (0) orders by suggestion sort date, newest first,
	 * and any other value makes searchContacts fall back to the stored name sort preference.
	 */
	public static class CONTACTS_SORT_ORDER {
		public static final int MOST_RECENT = 0;
	}

	/**
	 * Schema version passed to the open helper; raising it makes onUpgrade run one switch case for
	 * each step from the stored version up to this value, so a new version needs a matching case
	 * there.
	 */
	private static final int DB_VERSION = 2;
	private static final String DATABASE_NAME = "contactsaver.db";

	/**
	 * Local autoincrement row id; the child tables store this number, not the contactId string, in
	 * their contact link column.
	 */
	public static final String CONTACTS_ID = "_id";
	/**
	 * The contact's own id string copied from the bean; it is separate from the local _id row
	 * number.
	 */
	public static final String CONTACTS_CB_ID = "contactId";
	private static final String CONTACTS_EXT_ID = "externalSourceId";
	private static final String CONTACT_BATCH_ID = "batchId";
	/**
	 * Staging id a contact arrived under; insertContacts checks it to skip contacts already
	 * stored, and several lookups below find a row by it.
	 */
	public static final String CONTACT_SYNC_STAGING_ID = "syncStagingId";
	private static final String CONTACTS_USER_ID = "userId";
	private static final String CREATED_DATE = "create_date";
	private static final String UPDATED_DATE = "update_date";
	/**
	 * Lower-cased text built by getSearchKeyForContact from names and job fields; searchContacts
	 * matches it with LIKE.
	 */
	private static final String CONTACTS_SEARCH_KEY = "contactSearchKey";
	private static final String CONTACTS_TABLE_NAME = "contacts";
	private static final String CONTACTS_PHOTO_ID = "photoId";
	private static final String CONTACTS_PHOTO_URL = "photoUrl";
	public static final String CONTACTS_PREFIX = "prefix";
	public static final String CONTACTS_FIRST_NAME = "firstName";
	public static final String CONTACTS_MIDDLE_NAME = "middleName";
	public static final String CONTACTS_LAST_NAME = "lastName";
	public static final String CONTACTS_SUFFIX = "suffix";
	public static final String CONTACTS_NICKNAME = "nickname";
	private static final String CONTACTS_IS_CONSOLIDATED = "isConsolidated";
	private static final String CONTACTS_IS_DUPLICATE = "isDuplicate";
	private static final String CONTACTS_IS_UNMERGEABLE = "isUnmergeable";
	private static final String CONTACTS_IS_MANUAL_MERGED = "isManualMerged";
	private static final String CONTACTS_ALL_NEW = "allNew";
	private static final String CONTACTS_IS_EMAIL_SCAN_CONTACT = "isEmailScanContact";
	private static final String CONTACTS_TITLE = "title";
	private static final String CONTACTS_ORGANIZATION = "organization";
	/**
	 * Both sort keys are lower-cased name concatenations, or the primary organization when both
	 * names are empty; searchContacts orders by one of them.
	 */
	private static final String CONTACTS_SORT_KEY_FIRST = "sortKeyFirst";
	private static final String CONTACTS_SORT_KEY_LAST = "sortKeyLast";
	private static final String CONTACTS_SUGGESTION_COUNT = "suggestionCount";
	private static final String CONTACTS_SUGGESTION_RANK = "suggestionRank";
	/**
	 * Filled at insert only from a matching external modified date entry and left NULL otherwise;
	 * SQLite puts NULLs last in a descending sort.
	 */
	private static final String CONTACTS_SUGGESTION_SORT_DATE = "suggestionSortDate";

	private static final String PHONE_TABLE = "phone";
	private static final String PHONE_ID = "_id";
	private static final String PHONE_CONTACT_ID = "phoneContactId";
	private static final String PHONE_TYPE = "phoneType";
	private static final String PHONE_VALUE = "phoneValue";
	private static final String PHONE_SOURCES = "phoneSources";
	private static final String PHONE_STATE = "phoneState";

	private static final String JOB_TABLE = "job";
	private static final String JOB_ID = "_id";
	private static final String JOB_CONTACT_ID = "jobContactId";
	private static final String JOB_TYPE = "jobType";
	private static final String JOB_TITLE = "jobTitle";
	private static final String JOB_ORG = "jobOrg";
	private static final String JOB_IS_PRIMARY = "jobIsPrimary";
	private static final String JOB_SOURCES = "jobSources";
	private static final String JOB_STATE = "jobState";

	private static final String EMAIL_TABLE = "email";
	private static final String EMAIL_ID = "_id";
	private static final String EMAIL_CONTACT_ID = "emailContactId";
	private static final String EMAIL_TYPE = "emailType";
	private static final String EMAIL_VALUE = "emailValue";
	private static final String EMAIL_SOURCES = "emailSources";
	private static final String EMAIL_STATE = "emailState";

	private static final String IM_TABLE = "ims";
	private static final String IM_ID = "_id";
	/**
	 * The ims, urls, notes, addresss, exts and socials tables all name their contact link column
	 * phoneContactId, so queries must go through these constants rather than assume a per-table
	 * prefix.
	 */
	private static final String IM_CONTACT_ID = "phoneContactId";
	private static final String IM_TYPE = "imType";
	private static final String IM_VALUE = "imValue";
	private static final String IM_SOURCES = "imSources";
	private static final String IM_STATE = "imState";

	private static final String URL_TABLE = "urls";
	private static final String URL_ID = "_id";
	private static final String URL_CONTACT_ID = "phoneContactId";
	private static final String URL_TYPE = "urlType";
	private static final String URL_VALUE = "urlValue";
	private static final String URL_SOURCES = "urlSources";
	private static final String URL_STATE = "urlState";

	private static final String NOTE_TABLE = "notes";
	private static final String NOTE_ID = "_id";
	private static final String NOTE_CONTACT_ID = "phoneContactId";
	private static final String NOTE_TYPE = "noteType";
	private static final String NOTE_VALUE = "noteValue";
	private static final String NOTE_SOURCES = "noteSources";
	private static final String NOTE_STATE = "noteState";

	private static final String ADDRESS_TABLE = "addresss";
	private static final String ADDRESS_ID = "_id";
	private static final String ADDRESS_CONTACT_ID = "phoneContactId";
	private static final String ADDRESS_TYPE = "addressType";
	private static final String ADDRESS_LINE1 = "addressLine1";
	private static final String ADDRESS_LINE2 = "addressLine2";
	private static final String ADDRESS_CITY = "addressCity";
	private static final String ADDRESS_STATE = "addressState";
	private static final String ADDRESS_ZIP = "addressZip";
	private static final String ADDRESS_COUNTRY = "addressCountry";
	private static final String ADDRESS_GEO = "addressGeo";
	private static final String ADDRESS_SOURCES = "addressSources";
	private static final String ADDRESS_INFO_STATE = "addressInfoState";

	/**
	 * exts rows tie a contact row to external source ids; their extCtx column is the key that
	 * joins contacts to the accounts table in listing, counting and delete queries.
	 */
	private static final String EXT_TABLE = "exts";
	private static final String EXT_ID = "_id";
	private static final String EXT_CONTACT_ID = "phoneContactId";
	private static final String EXT_SID = "extSid";
	private static final String EXT_CTX = "extCtx";

	private static final String SOCIAL_TABLE = "socials";
	private static final String SOCIAL_ID = "_id";
	private static final String SOCIAL_CONTACT_ID = "phoneContactId";
	private static final String SOCIAL_TYPE = "socialType";
	private static final String SOCIAL_VALUE = "socialValue";
	private static final String SOCIAL_SOURCES = "socialSources";
	private static final String SOCIAL_STATE = "socialState";

	private static final String PROFILE_TABLE = "profile";
	private static final String PROFILE_ID = "_id";
	private static final String PROFILE_CONTACT_ID = "profileContactId";
	private static final String PROFILE_BIRTH_DATE = "profileDate";
	private static final String PROFILE_BIRTH_MONTH = "profileMonth";
	private static final String PROFILE_BIRTH_YEAR = "profileYear";
	private static final String PROFILE_SOURCES = "profileSources";
	private static final String PROFILE_STATE = "profileState";

	/**
	 * One row per external account, with extId as primary key, though addAccount and the status
	 * queries look rows up by extCtx.
	 */
	private static final String ACCOUNTS_TABLE = "accounts";
	private static final String ACCOUNTS_EXT_ID = "extId";
	public static final String ACCOUNTS_USER_ID = "userID";
	public static final String ACCOUNTS_EXT_CTX = "extCtx";
	private static final String ACCOUNTS_TOTAL_CONTACTS = "totalContacts";
	private static final String ACCOUNTS_TOKEN_TYPE = "tokenType";
	private static final String ACCOUNTS_EXT_CTX_VALUE = "extCtxValue";
	private static final String ACCOUNTS_EMAILSCAN = "isEmailScan";
	private static final String ACCOUNTS_EMAILSCAN_ENABLED = "isEmailScanEnabled";
	public static final String ACCOUNTS_STATUS = "status";

	// Accounts status
	// 1: Connected, 2: ReAuth

	private static final String ACCOUNT_HISTORY_TABLE = "accounts_history";
	/**
	 * Account history is keyed by the context string and holds saved and ignored counts plus a
	 * flashback flag; rows are created on demand by the save and update methods.
	 */
	private static final String ACCOUNT_HISTORY_EXT_CTX = "extCtx";
	private static final String ACCOUNT_CONTACTS_SAVED = "saved";
	private static final String ACCOUNT_CONTACTS_IGNORED = "ignored";
	private static final String ACCOUNT_FLASHBACK = "isFlashback";

	/**
	 * Flag columns hold 1 for true and 0 for false, and the readers treat only 1 as true.
	 */
	private static final String CREATE_TABLE_CONTACTS = "create table " + CONTACTS_TABLE_NAME + " (" + CONTACTS_ID + " integer primary key autoincrement, " + CONTACT_BATCH_ID + " text, "
			+ CONTACT_SYNC_STAGING_ID + " text, " + CONTACTS_CB_ID + " text, " + CONTACTS_EXT_ID + " text, " + CONTACTS_USER_ID + " text, " + CREATED_DATE + " long,  " + UPDATED_DATE + " long,  "
			+ CONTACTS_SEARCH_KEY + " text, " + CONTACTS_PREFIX + " text, " + CONTACTS_FIRST_NAME + " text, " + CONTACTS_MIDDLE_NAME + " text, " + CONTACTS_LAST_NAME + " text, " + CONTACTS_SUFFIX
			+ " text, " + CONTACTS_NICKNAME + " text, " + CONTACTS_ORGANIZATION + " text, " + CONTACTS_TITLE + " text, " + CONTACTS_SORT_KEY_FIRST + " text, " + CONTACTS_SORT_KEY_LAST + " text, "
			+ CONTACTS_SUGGESTION_COUNT + " integer, " + CONTACTS_SUGGESTION_RANK + " real, " + CONTACTS_IS_CONSOLIDATED + " integer, " + CONTACTS_IS_DUPLICATE + " integer, " + CONTACTS_IS_UNMERGEABLE
			+ " integer, " + CONTACTS_IS_MANUAL_MERGED + " integer, " + CONTACTS_ALL_NEW + " integer, " + CONTACTS_IS_EMAIL_SCAN_CONTACT + " integer, " + CONTACTS_SUGGESTION_SORT_DATE + " long, "
			+ CONTACTS_PHOTO_ID + " text, " + CONTACTS_PHOTO_URL + " text);";
	/**
	 * Lookup indexes on contactId and externalSourceId; each child table gets a matching index on
	 * its contact link column so per-contact reads and deletes do not scan the table.
	 */
	private static final String CREATE_INDEX_CB_ID = "create index index_cb_id on " + CONTACTS_TABLE_NAME + "(" + CONTACTS_CB_ID + ");";
	private static final String CREATE_INDEX_EXT_ID = "create index index_ext_id on " + CONTACTS_TABLE_NAME + "(" + CONTACTS_EXT_ID + ");";

	private static final String CREATE_TABLE_JOB = "create table " + JOB_TABLE + " (" + JOB_ID + " integer primary key autoincrement, " + JOB_CONTACT_ID + " integer, " + JOB_TYPE + " text, "
			+ JOB_TITLE + " text, " + JOB_ORG + " text, " + JOB_IS_PRIMARY + " integer, " + JOB_SOURCES + " text, " + JOB_STATE + " text);";
	private static final String CREATE_INDEX_JOB_FK = "create index index_job_fk on " + JOB_TABLE + "(" + JOB_CONTACT_ID + ");";

	private static final String CREATE_TABLE_EMAIL = "create table " + EMAIL_TABLE + " (" + EMAIL_ID + " integer primary key autoincrement, " + EMAIL_CONTACT_ID + " integer, " + EMAIL_TYPE + " text, "
			+ EMAIL_VALUE + " text, " + EMAIL_SOURCES + " text, " + EMAIL_STATE + " text);";
	private static final String CREATE_INDEX_EMAIL_FK = "create index index_email_fk on " + EMAIL_TABLE + "(" + EMAIL_CONTACT_ID + ");";

	private static final String CREATE_TABLE_PHONE = "create table " + PHONE_TABLE + " (" + PHONE_ID + " integer primary key autoincrement, " + PHONE_CONTACT_ID + " integer, " + PHONE_TYPE + " text, "
			+ PHONE_VALUE + " text, " + PHONE_SOURCES + " text, " + PHONE_STATE + " text);";
	private static final String CREATE_INDEX_PHONE_FK = "create index index_phone_fk on " + PHONE_TABLE + "(" + PHONE_CONTACT_ID + ");";

	private static final String CREATE_TABLE_IM = "create table " + IM_TABLE + " (" + IM_ID + " integer primary key autoincrement, " + IM_CONTACT_ID + " integer, " + IM_TYPE + " text, " + IM_VALUE
			+ " text, " + IM_SOURCES + " text, " + IM_STATE + " text);";
	private static final String CREATE_INDEX_IM_FK = "create index index_im_fk on " + IM_TABLE + "(" + IM_CONTACT_ID + ");";

	private static final String CREATE_TABLE_URL = "create table " + URL_TABLE + " (" + URL_ID + " integer primary key autoincrement, " + URL_CONTACT_ID + " integer, " + URL_TYPE + " text, " + URL_VALUE
			+ " text, " + URL_SOURCES + " text, " + URL_STATE + " text);";
	private static final String CREATE_INDEX_URL_FK = "create index index_url_fk on " + URL_TABLE + "(" + URL_CONTACT_ID + ");";

	private static final String CREATE_TABLE_NOTE = "create table " + NOTE_TABLE + " (" + NOTE_ID + " integer primary key autoincrement, " + NOTE_CONTACT_ID + " integer, " + NOTE_TYPE + " text, "
			+ NOTE_VALUE + " text, " + NOTE_SOURCES + " text, " + NOTE_STATE + " text);";
	private static final String CREATE_INDEX_NOTE_FK = "create index index_note_fk on " + NOTE_TABLE + "(" + NOTE_CONTACT_ID + ");";

	private static final String CREATE_TABLE_ADDRESS = "create table " + ADDRESS_TABLE + " (" + ADDRESS_ID + " integer primary key autoincrement, " + ADDRESS_CONTACT_ID + " integer, " + ADDRESS_TYPE
			+ " text, " + ADDRESS_LINE1 + " text, " + ADDRESS_LINE2 + " text, " + ADDRESS_CITY + " text, " + ADDRESS_STATE + " text, " + ADDRESS_ZIP + " text, " + ADDRESS_COUNTRY + " text, "
			+ ADDRESS_GEO + " text, " + ADDRESS_SOURCES + " text, " + ADDRESS_INFO_STATE + " text);";
	private static final String CREATE_INDEX_ADDRESS_FK = "create index index_address_fk on " + ADDRESS_TABLE + "(" + ADDRESS_CONTACT_ID + ");";

	private static final String CREATE_TABLE_EXT = "create table " + EXT_TABLE + " (" + EXT_ID + " integer primary key autoincrement, " + EXT_CONTACT_ID + " integer, " + EXT_SID + " text, " + EXT_CTX
			+ " text);";
	private static final String CREATE_INDEX_EXT_FK = "create index index_ext_fk on " + EXT_TABLE + "(" + EXT_CONTACT_ID + ");";

	private static final String CREATE_TABLE_SOCIAL = "create table " + SOCIAL_TABLE + " (" + SOCIAL_ID + " integer primary key autoincrement, " + SOCIAL_CONTACT_ID + " integer, " + SOCIAL_TYPE
			+ " text, " + SOCIAL_VALUE + " text, " + SOCIAL_SOURCES + " text, " + SOCIAL_STATE + " text);";
	private static final String CREATE_INDEX_SOCIAL_FK = "create index index_social_fk on " + SOCIAL_TABLE + "(" + SOCIAL_CONTACT_ID + ");";

	private static final String CREATE_TABLE_PROFILE = "create table " + PROFILE_TABLE + " (" + PROFILE_ID + " integer primary key autoincrement, " + PROFILE_CONTACT_ID + " integer, "
			+ PROFILE_BIRTH_DATE + " integer, " + PROFILE_BIRTH_MONTH + " integer, " + PROFILE_BIRTH_YEAR + " integer, " + PROFILE_SOURCES + " text, " + PROFILE_STATE + " text);";
	private static final String CREATE_INDEX_PROFILE_FK = "create index index_profile_fk on " + PROFILE_TABLE + "(" + PROFILE_CONTACT_ID + ");";

	/**
	 * The two account tables use "if not exists", unlike the contact tables, so their create
	 * statements succeed even when the table is already there.
	 */
	private static final String CREATE_TABLE_ACCOUNTS = "create table if not exists " + ACCOUNTS_TABLE + " (" + ACCOUNTS_EXT_ID + " text primary key, " + ACCOUNTS_USER_ID + " text, "
			+ ACCOUNTS_EXT_CTX + " text, " + ACCOUNTS_TOTAL_CONTACTS + " integer, " + ACCOUNTS_TOKEN_TYPE + " text, " + ACCOUNTS_EXT_CTX_VALUE + " integer, " + ACCOUNTS_EMAILSCAN + " integer, "
			+ ACCOUNTS_EMAILSCAN_ENABLED + " integer, " + ACCOUNTS_STATUS + " integer);";

	/**
	 * Saved and ignored default to 0, so a row created by updateFlashbackStatus reads back zero
	 * counts; isFlashback has no default and stays NULL for rows created by the count savers,
	 * which then never match the "= 1" flashback queries.
	 */
	private static final String CREATE_TABLE_ACCOUNT_HISTORY = "create table if not exists " + ACCOUNT_HISTORY_TABLE + " (" + ACCOUNT_HISTORY_EXT_CTX + " text primary key, " + ACCOUNT_CONTACTS_SAVED
			+ " integer default 0, " + ACCOUNT_CONTACTS_IGNORED + " integer default 0, " + ACCOUNT_FLASHBACK + " integer);";

	/**
	 * The one open helper for this instance; each method asks it for the writable database instead
	 * of keeping a handle.
	 */
	private CBDbSQLiteOpenHelper dbHelper;
	/**
	 * Created on the first getInstance call; the static readers used by getContact reach the
	 * database through it.
	 */
	private static CBSigCapData _instance = null;

	/**
	 * Builds the instance on first use and afterwards returns the same object.
	 */
	public static CBSigCapData getInstance() {
		if (_instance == null) {
			resetInstance();
		}
		return _instance;
	}

	/**
	 * Binds the new instance to the application context, which lives as long as the process rather
	 * than any one screen.
	 */
	private static void resetInstance() {
		_instance = new CBSigCapData(
				ScanBizCardApplication.getInstance().getApplicationContext());
	}

	/**
	 * Takes the local _id, not the contactId string. The base row is read first, then each child
	 * table in turn; a child list stays null when its table has no rows for the id, and an unknown
	 * id yields a bean with only its default field values.
	 */
	public static CBContactBean getContact(int id) {
		CBContactBean contact = new CBContactBean();

		addBaseContact(contact, id);

		addJobsToContact(contact, id);
		addEmailsToContact(contact, id);
		addPhonesToContact(contact, id);
		addImsToContact(contact, id);
		addUrlsToContact(contact, id);
		addNotesToContact(contact, id);
		addAddresesToContact(contact, id);
		addExtToContact(contact, id);
		addSocialsToContact(contact, id);
		addProfileToContact(contact, id);

		return contact;
	}

	private static void addBaseContact(CBContactBean contact, int id) {

		// Reads also go through getWritableDatabase, which runs onCreate or onUpgrade first if the
		// file is new or older than DB_VERSION.
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(CONTACTS_TABLE_NAME, null, CONTACTS_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			// _id is the primary key, so at most one row matches and only the first is read.
			if (cursor.moveToFirst()) {
				contact.contactId = cursor.getString(cursor.getColumnIndex(CONTACTS_CB_ID));
				contact.createdOn = cursor.getLong(cursor.getColumnIndex(CREATED_DATE));
				contact.updatedOn = cursor.getLong(cursor.getColumnIndex(UPDATED_DATE));
				// Only a stored 1 sets the flag; 0 or any other number leaves it false.
				contact.isConsolidated = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_CONSOLIDATED)) == 1;
				contact.isDuplicateInSource = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_DUPLICATE)) == 1;
				contact.isUnmergeable = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_UNMERGEABLE)) == 1;
				contact.isManuallyMerged = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_MANUAL_MERGED)) == 1;
				contact.userId = cursor.getString(cursor.getColumnIndex(CONTACTS_USER_ID));
				contact.prefix = cursor.getString(cursor.getColumnIndex(CONTACTS_PREFIX));
				// Null name parts become empty strings, the same step insertContact applies on
				// write, so callers can join the parts without null checks.
				if (contact.prefix == null) {
					contact.prefix = "";
				}
				contact.firstName = cursor.getString(cursor.getColumnIndex(CONTACTS_FIRST_NAME));
				if (contact.firstName == null) {
					contact.firstName = "";
				}
				contact.middleName = cursor.getString(cursor.getColumnIndex(CONTACTS_MIDDLE_NAME));
				if (contact.middleName == null) {
					contact.middleName = "";
				}
				contact.lastName = cursor.getString(cursor.getColumnIndex(CONTACTS_LAST_NAME));
				if (contact.lastName == null) {
					contact.lastName = "";
				}

				contact.suffix = cursor.getString(cursor.getColumnIndex(CONTACTS_SUFFIX));
				if (contact.suffix == null) {
					contact.suffix = "";
				}

				contact.nickname = cursor.getString(cursor.getColumnIndex(CONTACTS_NICKNAME));
				if (contact.nickname == null) {
					contact.nickname = "";
				}
				contact.allNew = (cursor.getInt(cursor.getColumnIndex(CONTACTS_ALL_NEW)) == 1);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Adds one job bean per job row linked to the id; the list is created only when the first row
	 * arrives, so a contact without jobs keeps jobs as null.
	 */
	private static void addJobsToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(JOB_TABLE, null, JOB_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.jobs == null) {
					contact.jobs = new ArrayList<CBContactJobBean>();
				}
				CBContactJobBean job = new CBContactJobBean();
				job.type = cursor.getString(cursor.getColumnIndex(JOB_TYPE));
				job.value.title = cursor.getString(cursor.getColumnIndex(JOB_TITLE));
				job.value.organization = cursor.getString(cursor.getColumnIndex(JOB_ORG));
				job.value.isPrimary = (cursor.getInt(cursor.getColumnIndex(JOB_IS_PRIMARY)) == 1);
				// The sources column holds a comma-joined list written by addJobForContact;
				// splitting on commas with optional spaces restores it, e.g. "a, b,c" gives a, b
				// and c, while an empty stored value gives one empty entry.
				job.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(JOB_SOURCES)).split("\\s*,\\s*")));
				job.state = cursor.getString(cursor.getColumnIndex(JOB_STATE));
				contact.jobs.add(job);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Same row-to-bean pattern as addJobsToContact, for the email table; emails stays null when no
	 * row matches.
	 */
	private static void addEmailsToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(EMAIL_TABLE, null, EMAIL_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.emails == null) {
					contact.emails = new ArrayList<CBEmailBean>();
				}
				CBEmailBean email = new CBEmailBean();
				email.type = cursor.getString(cursor.getColumnIndex(EMAIL_TYPE));
				email.value = cursor.getString(cursor.getColumnIndex(EMAIL_VALUE));
				// Sources round-trip through the comma-joined string written by
				// addEmailForContact.
				email.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(EMAIL_SOURCES)).split("\\s*,\\s*")));
				email.state = cursor.getString(cursor.getColumnIndex(EMAIL_STATE));
				contact.emails.add(email);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Phone rows for the contact become phone beans; phones stays null when there are none.
	 */
	private static void addPhonesToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(PHONE_TABLE, null, PHONE_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.phones == null) {
					contact.phones = new ArrayList<CBPhoneBean>();
				}
				CBPhoneBean phone = new CBPhoneBean();
				phone.type = cursor.getString(cursor.getColumnIndex(PHONE_TYPE));
				phone.value = cursor.getString(cursor.getColumnIndex(PHONE_VALUE));
				phone.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(PHONE_SOURCES)).split("\\s*,\\s*")));
				phone.state = cursor.getString(cursor.getColumnIndex(PHONE_STATE));
				contact.phones.add(phone);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * URL rows for the contact become URL beans, read through the phoneContactId link column.
	 */
	private static void addUrlsToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(URL_TABLE, null, URL_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.urls == null) {
					contact.urls = new ArrayList<CBUrlBean>();
				}
				CBUrlBean url = new CBUrlBean();
				url.type = cursor.getString(cursor.getColumnIndex(URL_TYPE));
				url.value = cursor.getString(cursor.getColumnIndex(URL_VALUE));
				url.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(URL_SOURCES)).split("\\s*,\\s*")));
				url.state = cursor.getString(cursor.getColumnIndex(URL_STATE));
				contact.urls.add(url);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Instant-messaging rows become IM beans; the list is made lazily, as in the other child
	 * readers.
	 */
	private static void addImsToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(IM_TABLE, null, IM_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.ims == null) {
					contact.ims = new ArrayList<CBImBean>();
				}
				CBImBean im = new CBImBean();
				im.type = cursor.getString(cursor.getColumnIndex(IM_TYPE));
				im.value = cursor.getString(cursor.getColumnIndex(IM_VALUE));
				im.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(IM_SOURCES)).split("\\s*,\\s*")));
				im.state = cursor.getString(cursor.getColumnIndex(IM_STATE));
				contact.ims.add(im);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Note rows for the contact become note beans; notes stays null without rows.
	 */
	private static void addNotesToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(NOTE_TABLE, null, NOTE_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.notes == null) {
					contact.notes = new ArrayList<CBNoteBean>();
				}
				CBNoteBean note = new CBNoteBean();
				note.type = cursor.getString(cursor.getColumnIndex(NOTE_TYPE));
				note.value = cursor.getString(cursor.getColumnIndex(NOTE_VALUE));
				note.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(NOTE_SOURCES)).split("\\s*,\\s*")));
				note.state = cursor.getString(cursor.getColumnIndex(NOTE_STATE));
				contact.notes.add(note);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Each address row becomes an address bean with its line, city, region, postal code and
	 * country fields, plus the optional geo data.
	 */
	private static void addAddresesToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(ADDRESS_TABLE, null, ADDRESS_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.addresses == null) {
					contact.addresses = new ArrayList<CBAddressBean>();
				}
				CBAddressBean address = new CBAddressBean();
				address.type = cursor.getString(cursor.getColumnIndex(ADDRESS_TYPE));
				address.value.address1 = cursor.getString(cursor.getColumnIndex(ADDRESS_LINE1));
				address.value.address2 = cursor.getString(cursor.getColumnIndex(ADDRESS_LINE2));
				address.value.city = cursor.getString(cursor.getColumnIndex(ADDRESS_CITY));
				address.value.stateOrProvince = cursor.getString(cursor.getColumnIndex(ADDRESS_STATE));
				address.value.postalCode = cursor.getString(cursor.getColumnIndex(ADDRESS_ZIP));
				address.value.countryName = cursor.getString(cursor.getColumnIndex(ADDRESS_COUNTRY));
				// Geo data is stored as a Gson JSON string and parsed only when
				// CommonUtils.isEmpty does not report it empty, so a missing value leaves geoData
				// as the bean built it.
				String locationJson = cursor.getString(cursor.getColumnIndex(ADDRESS_GEO));
				if (!CommonUtils.isEmpty(locationJson)) {
					Gson gson = new Gson();
					address.value.geoData = gson.fromJson(locationJson, CBAddressBean.CBGeoDataBean.class);
				}
				address.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(ADDRESS_SOURCES)).split("\\s*,\\s*")));
				address.state = cursor.getString(cursor.getColumnIndex(ADDRESS_INFO_STATE));
				contact.addresses.add(address);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * External-source rows carry only the source id and the context string; they have no sources
	 * or state column to restore.
	 */
	private static void addExtToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(EXT_TABLE, null, EXT_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);

			while (cursor.moveToNext()) {
				if (contact.externalSources == null) {
					contact.externalSources = new ArrayList<CBExternalSourceBean>();
				}
				CBExternalSourceBean extSource = new CBExternalSourceBean();
				extSource.externalSourceId = cursor.getString(cursor.getColumnIndex(EXT_SID));
				extSource.sourceContext = cursor.getString(cursor.getColumnIndex(EXT_CTX));
				contact.externalSources.add(extSource);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Social rows become social profile beans; socialProfiles stays null without rows.
	 */
	private static void addSocialsToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(SOCIAL_TABLE, null, SOCIAL_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			while (cursor.moveToNext()) {
				if (contact.socialProfiles == null) {
					contact.socialProfiles = new ArrayList<CBSocialProfileBean>();
				}
				CBSocialProfileBean social = new CBSocialProfileBean();
				// The table's type column holds the profile type and its value column holds the
				// URL; there is no column for the bean's own type, so it is fixed to "other" on
				// read.
				social.value.profileType = cursor.getString(cursor.getColumnIndex(SOCIAL_TYPE));
				social.value.url = cursor.getString(cursor.getColumnIndex(SOCIAL_VALUE));
				social.type = "other";
				social.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(SOCIAL_SOURCES)).split("\\s*,\\s*")));
				social.state = cursor.getString(cursor.getColumnIndex(SOCIAL_STATE));
				contact.socialProfiles.add(social);
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Only the first profile row for the contact is used; the profile bean is created if the
	 * contact does not have one yet.
	 */
	private static void addProfileToContact(CBContactBean contact, int id) {
		SQLiteDatabase db = getInstance().dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(PROFILE_TABLE, null, PROFILE_CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
			if (cursor.moveToFirst()) {
				if (contact.profile == null) {
					contact.profile = new CBProfileBean();
				}
				// Birth day, month and year are stored as separate integers and read back the same
				// way.
				contact.profile.birthDay = cursor.getInt(cursor.getColumnIndex(PROFILE_BIRTH_DATE));
				contact.profile.birthMonth = cursor.getInt(cursor.getColumnIndex(PROFILE_BIRTH_MONTH));
				contact.profile.birthYear = cursor.getInt(cursor.getColumnIndex(PROFILE_BIRTH_YEAR));
				contact.profile.sourceContexts.addAll(Arrays.asList(cursor.getString(cursor.getColumnIndex(PROFILE_SOURCES)).split("\\s*,\\s*")));
				contact.profile.state = cursor.getString(cursor.getColumnIndex(PROFILE_STATE));
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	// Inserts the staged contacts that are not stored yet
	public void insertContacts(String batchId, List<CSSyncStagingListBean> contactList) {

		// One transaction wraps the whole batch; the existence checks and the child inserts made
		// from insertContact ask the helper again and get the same database object, so they run
		// inside this transaction and commit together.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		boolean isContactsSaved = false;
		try {
			for (CSSyncStagingListBean contact : contactList) {
				// The existence check runs inside the open transaction and sees its own earlier
				// inserts, so a staging id repeated later in the same list is skipped once its
				// first copy is stored.
				if (!checkContactExists(contact.syncStagingId)) {
					insertContact(batchId, contact.syncStagingId, contact.contact);
					// Analytics is told the contact id of each contact this loop stores, and the
					// flag below makes the saved event fire once per call.
					SalesforceAnalyticsData.getInstance().addContactId(contact.contact.contactId);
					isContactsSaved = true;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// A failed insert rolls the whole call back and still frees the connection.
			db.endTransaction();
		}

		// Reached only after the transaction has ended without an exception; a failure leaves the
		// batch rolled back and the exception skips this report.
		if (isContactsSaved) {
			SalesforceAnalyticsData.getInstance().addSignatureSaved();
		}
	}

	/**
	 * Writes one contacts row and then the child rows linked to it, or nothing at all when the
	 * contact, the staging id or the batch id is null.
	 */
	private void insertContact(String batchId, String syncStagingId, CBContactBean contact) {
		if (contact == null || syncStagingId == null || batchId == null) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contactValues = new ContentValues();
		contactValues.put(CONTACTS_CB_ID, contact.contactId);
		contactValues.put(CONTACT_BATCH_ID, batchId);
		contactValues.put(CONTACT_SYNC_STAGING_ID, syncStagingId);
		contactValues.put(CREATED_DATE, contact.createdOn);
		contactValues.put(UPDATED_DATE, contact.updatedOn);
		contactValues.put(CONTACTS_USER_ID, contact.userId);

		// Null name parts are replaced in the caller's bean itself, not only in the values
		// written, so the bean passed in is changed.
		if (contact.prefix == null) {
			contact.prefix = "";
		}
		contactValues.put(CONTACTS_PREFIX, contact.prefix);
		if (contact.firstName == null) {
			contact.firstName = "";
		}
		contactValues.put(CONTACTS_FIRST_NAME, contact.firstName);
		if (contact.middleName == null) {
			contact.middleName = "";
		}
		contactValues.put(CONTACTS_MIDDLE_NAME, contact.middleName);
		if (contact.lastName == null) {
			contact.lastName = "";
		}
		contactValues.put(CONTACTS_LAST_NAME, contact.lastName);
		if (contact.suffix == null) {
			contact.suffix = "";
		}
		contactValues.put(CONTACTS_SUFFIX, contact.suffix);
		if (contact.nickname == null) {
			contact.nickname = "";
		}
		contactValues.put(CONTACTS_NICKNAME, contact.nickname);

		// Built after the null-to-empty steps, so missing names add empty text rather than the
		// word "null".
		contactValues.put(CONTACTS_SEARCH_KEY, getSearchKeyForContact(contact));
		// Sort keys join names with no separator, e.g. first "Ann" and last "Lee" give "annlee"
		// and "leeann" after the lower-casing further down.
		String sortKeyFirst = contact.firstName + contact.lastName;
		String sortKeyLast = contact.lastName + contact.firstName;

		// Organization and title are written only when the contact has at least one job; otherwise
		// both columns stay NULL, which the ifnull in searchContacts treats like empty text.
		if (contact.jobs != null && contact.jobs.size() > 0) {
			CBContactJobBean primaryJob = null;
			int pos = CBUtil.getPrimaryJobIndex(contact.jobs);
			// A negative index from getPrimaryJobIndex is treated as no primary job, and both
			// columns are then written as empty text.
			if (pos >= 0) {
				primaryJob = contact.jobs.get(pos);
			}

			if (primaryJob != null && primaryJob.value != null) {

				if (!CommonUtils.isEmpty(primaryJob.value.organization)) {
					contactValues.put(CONTACTS_ORGANIZATION, primaryJob.value.organization);
					// With both names empty, the primary organization becomes both sort keys, e.g.
					// organization "Xyz" gives "xyz" for each, so a contact without names still
					// sorts by company.
					if (CommonUtils.isEmpty(sortKeyFirst)) {
						sortKeyFirst = primaryJob.value.organization;
						sortKeyLast = primaryJob.value.organization;
					}
				} else {
					contactValues.put(CONTACTS_ORGANIZATION, "");
				}

				if (!CommonUtils.isEmpty(primaryJob.value.title)) {
					contactValues.put(CONTACTS_TITLE, primaryJob.value.title);
				} else {
					contactValues.put(CONTACTS_TITLE, "");
				}
			} else {
				contactValues.put(CONTACTS_ORGANIZATION, "");
				contactValues.put(CONTACTS_TITLE, "");
			}
		}

		contactValues.put(CONTACTS_IS_CONSOLIDATED, contact.isConsolidated ? 1 : 0);
		contactValues.put(CONTACTS_IS_DUPLICATE, contact.isDuplicateInSource ? 1 : 0);
		contactValues.put(CONTACTS_IS_MANUAL_MERGED, contact.isManuallyMerged ? 1 : 0);
		contactValues.put(CONTACTS_IS_UNMERGEABLE, contact.isUnmergeable ? 1 : 0);

		// Sort keys are lower-cased so the ascending name order in searchContacts does not depend
		// on letter case.
		contactValues.put(CONTACTS_SORT_KEY_FIRST, sortKeyFirst.toLowerCase());
		contactValues.put(CONTACTS_SORT_KEY_LAST, sortKeyLast.toLowerCase());

		// The suggestion count starts at zero for each newly inserted contact.
		contactValues.put(CONTACTS_SUGGESTION_COUNT, 0);
		contactValues.put(CONTACTS_ALL_NEW, contact.allNew ? 1 : 0);

		// isEmailScanContact
		contactValues.put(CONTACTS_IS_EMAIL_SCAN_CONTACT, contact.isEmailScanContact ? 1 : 0);

		// externalSourceId is set only when getEsidFromContact finds a matching android source;
		// otherwise the column is left NULL.
		String esid = getEsidFromContact(contact);
		if (esid != null) {
			contactValues.put(CONTACTS_EXT_ID, esid);
		}

		// The first Gmail email scan date becomes the suggestion sort date
		if (contact.externalModifiedDates != null) {
			for (CBContactBean.CBExternalModifiedDateBean emdb : contact.externalModifiedDates) {
				if (emdb.sourceContexts != null && emdb.sourceContexts.contains("EmailScanGmail")) {
					contactValues.put(CONTACTS_SUGGESTION_SORT_DATE, emdb.value);
					break;
				}
			}
		}

		// SQLiteDatabase.insert returns the new row id, or -1 on error; the value is cast to int
		// and passed to each child writer as the link key.
		int contactId = (int) db.insert(CONTACTS_TABLE_NAME, null, contactValues);
		updateJobsForContact(contactId, contact.jobs);
		updateEmailsForContact(contactId, contact.emails);
		updatePhonesForContact(contactId, contact.phones);
		updateImsForContact(contactId, contact.ims);
		updateUrlsForContact(contactId, contact.urls);
		updateNotesForContact(contactId, contact.notes);
		updateAddressesForContact(contactId, contact.addresses);
		updateExtsForContact(contactId, contact.externalSources);
		updateSocialsForContact(contactId, contact.socialProfiles);
		updateProfileForContact(contactId, contact.profile);
	}

	/**
	 * Inserts one job row for each job not marked blocked; nothing is updated or deleted, so
	 * running it twice for one contact id would store the jobs twice.
	 */
	private void updateJobsForContact(int contactId, ArrayList<CBContactJobBean> jobs) {
		if (jobs == null) {
			return;
		}
		for (CBContactJobBean job : jobs) {
			if (job.isblocked)
				continue;
			addJobForContact(contactId, job);
		}
	}

	private void addJobForContact(int contactId, CBContactJobBean job) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(JOB_CONTACT_ID, contactId);
		values.put(JOB_TYPE, job.type);
		values.put(JOB_TITLE, job.value.title);
		values.put(JOB_ORG, job.value.organization);
		values.put(JOB_IS_PRIMARY, job.value.isPrimary ? 1 : 0);
		// Sources are joined with a bare comma; the reader's split also accepts spaces around
		// commas, so both forms read back the same.
		values.put(JOB_SOURCES, StringUtils.join(job.sourceContexts, ","));
		// A null state is replaced in the bean itself before it is written.
		if (job.state == null) {
			job.state = "";
		}
		values.put(JOB_STATE, job.state);

		db.insert(JOB_TABLE, null, values);
	}

	/**
	 * Inserts an email row for each email that is not blocked; a null list writes nothing.
	 */
	private void updateEmailsForContact(int contactId, ArrayList<CBEmailBean> emails) {
		if (emails == null) {
			return;
		}
		for (CBEmailBean email : emails) {
			if (email.isblocked)
				continue;
			addEmailForContact(contactId, email);
		}
	}

	private void addEmailForContact(int contactId, CBEmailBean email) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(EMAIL_CONTACT_ID, contactId);
		values.put(EMAIL_TYPE, email.type);
		values.put(EMAIL_VALUE, email.value);
		// Sources are stored as one comma-joined string and split again by addEmailsToContact.
		values.put(EMAIL_SOURCES, StringUtils.join(email.sourceContexts, ","));
		if (email.state == null) {
			email.state = "";
		}
		values.put(EMAIL_STATE, email.state);
		db.insert(EMAIL_TABLE, null, values);
	}

	/**
	 * Inserts a phone row for each phone that is not blocked; a null list writes nothing.
	 */
	private void updatePhonesForContact(int contactId, ArrayList<CBPhoneBean> phones) {
		if (phones == null) {
			return;
		}
		for (CBPhoneBean phone : phones) {
			if (phone.isblocked)
				continue;
			addPhoneForContact(contactId, phone);
		}
	}

	private void addPhoneForContact(int contactId, CBPhoneBean phone) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(PHONE_CONTACT_ID, contactId);
		values.put(PHONE_TYPE, phone.type);
		values.put(PHONE_VALUE, phone.value);
		// Sources are stored as one comma-joined string for addPhonesToContact to split.
		values.put(PHONE_SOURCES, StringUtils.join(phone.sourceContexts, ","));
		if (phone.state == null) {
			phone.state = "";
		}
		values.put(PHONE_STATE, phone.state);

		db.insert(PHONE_TABLE, null, values);
	}

	/**
	 * Inserts an IM row for each IM entry that is not blocked.
	 */
	private void updateImsForContact(int contactId, ArrayList<CBImBean> ims) {
		if (ims == null) {
			return;
		}
		for (CBImBean im : ims) {
			if (im.isblocked)
				continue;
			addImForContact(contactId, im);
		}
	}

	private void addImForContact(int contactId, CBImBean im) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// The IM link column is phoneContactId, shared by name with the phone table's link column.
		values.put(IM_CONTACT_ID, contactId);
		values.put(IM_TYPE, im.type);
		values.put(IM_VALUE, im.value);
		values.put(IM_SOURCES, StringUtils.join(im.sourceContexts, ","));
		if (im.state == null) {
			im.state = "";
		}
		values.put(IM_STATE, im.state);

		db.insert(IM_TABLE, null, values);
	}

	/**
	 * Inserts a URL row for each URL that is not blocked.
	 */
	private void updateUrlsForContact(int contactId, ArrayList<CBUrlBean> urls) {
		if (urls == null) {
			return;
		}
		for (CBUrlBean url : urls) {
			if (url.isblocked) {
				continue;
			}
			addUrlForContact(contactId, url);
		}
	}

	private void addUrlForContact(int contactId, CBUrlBean url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(URL_CONTACT_ID, contactId);
		values.put(URL_TYPE, url.type);
		values.put(URL_VALUE, url.value);
		values.put(URL_SOURCES, StringUtils.join(url.sourceContexts, ","));
		if (url.state == null) {
			url.state = "";
		}
		values.put(URL_STATE, url.state);

		db.insert(URL_TABLE, null, values);
	}

	/**
	 * Inserts a note row for each note that is not blocked.
	 */
	private void updateNotesForContact(int contactId, ArrayList<CBNoteBean> notes) {
		if (notes == null) {
			return;
		}
		for (CBNoteBean note : notes) {
			if (note.isblocked) {
				continue;
			}
			addNoteForContact(contactId, note);
		}
	}

	private void addNoteForContact(int contactId, CBNoteBean note) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(NOTE_CONTACT_ID, contactId);
		values.put(NOTE_TYPE, note.type);
		values.put(NOTE_VALUE, note.value);
		values.put(NOTE_SOURCES, StringUtils.join(note.sourceContexts, ","));
		if (note.state == null) {
			note.state = "";
		}
		values.put(NOTE_STATE, note.state);

		db.insert(NOTE_TABLE, null, values);
	}

	/**
	 * Inserts an address row for each address that is not blocked.
	 */
	private void updateAddressesForContact(int contactId, ArrayList<CBAddressBean> addresses) {
		if (addresses == null) {
			return;
		}
		for (CBAddressBean address : addresses) {
			if (address.isblocked) {
				continue;
			}
			addAddressForContact(contactId, address);
		}
	}

	private void addAddressForContact(int contactId, CBAddressBean address) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(ADDRESS_CONTACT_ID, contactId);
		values.put(ADDRESS_TYPE, address.type);
		values.put(ADDRESS_LINE1, address.value.address1);
		values.put(ADDRESS_LINE2, address.value.address2);
		values.put(ADDRESS_CITY, address.value.city);
		values.put(ADDRESS_STATE, address.value.stateOrProvince);
		values.put(ADDRESS_ZIP, address.value.postalCode);
		values.put(ADDRESS_COUNTRY, address.value.countryName);
		// Geo data is written as Gson JSON only when present, leaving the column NULL otherwise,
		// which the reader skips.
		if (address.value.geoData != null) {
			Gson gson = new Gson();
			values.put(ADDRESS_GEO, gson.toJson(address.value.geoData));
		}
		values.put(ADDRESS_SOURCES, StringUtils.join(address.sourceContexts, ","));
		if (address.state == null) {
			address.state = "";
		}
		values.put(ADDRESS_INFO_STATE, address.state);

		db.insert(ADDRESS_TABLE, null, values);
	}

	/**
	 * Unlike the other child writers there is no blocked check, so every external source in the
	 * list gets a row.
	 */
	private void updateExtsForContact(int contactId, ArrayList<CBExternalSourceBean> exts) {
		if (exts == null) {
			return;
		}
		for (CBExternalSourceBean ext : exts) {
			addExtForContact(contactId, ext);
		}
	}

	private void addExtForContact(int contactId, CBExternalSourceBean ext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(EXT_CONTACT_ID, contactId);
		values.put(EXT_SID, ext.externalSourceId);
		values.put(EXT_CTX, ext.sourceContext);

		db.insert(EXT_TABLE, null, values);
	}

	/**
	 * Inserts a social row for each social profile that is not blocked.
	 */
	private void updateSocialsForContact(int contactId, ArrayList<CBSocialProfileBean> socials) {
		if (socials == null) {
			return;
		}
		for (CBSocialProfileBean social : socials) {
			if (social.isblocked) {
				continue;
			}
			addSocialForContact(contactId, social);
		}
	}

	private void addSocialForContact(int contactId, CBSocialProfileBean social) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(SOCIAL_CONTACT_ID, contactId);
		// Profile type goes to the type column and the URL to the value column, the mapping
		// addSocialsToContact reads back.
		values.put(SOCIAL_TYPE, social.value.profileType);
		values.put(SOCIAL_VALUE, social.value.url);
		values.put(SOCIAL_SOURCES, StringUtils.join(social.sourceContexts, ","));
		if (social.state == null) {
			social.state = "";
		}
		values.put(SOCIAL_STATE, social.state);

		db.insert(SOCIAL_TABLE, null, values);
	}

	/**
	 * Writes at most one profile row per call; a null profile writes nothing.
	 */
	private void updateProfileForContact(int contactId, CBProfileBean profile) {
		if (profile == null) {
			return;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(PROFILE_CONTACT_ID, contactId);
		values.put(PROFILE_BIRTH_DATE, profile.birthDay);
		values.put(PROFILE_BIRTH_MONTH, profile.birthMonth);
		values.put(PROFILE_BIRTH_YEAR, profile.birthYear);
		values.put(PROFILE_SOURCES, StringUtils.join(profile.sourceContexts, ","));
		if (profile.state == null) {
			profile.state = "";
		}
		values.put(PROFILE_STATE, profile.state);

		db.insert(PROFILE_TABLE, null, values);
	}

	/**
	 * Reports whether any contacts row carries this staging id, fetching only _id; String.valueOf
	 * turns a null id into the text "null", which is then matched literally.
	 */
	private boolean checkContactExists(String syncStagingId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(CONTACTS_TABLE_NAME, new String[] { CONTACTS_ID }, CONTACT_SYNC_STAGING_ID + " = ?", new String[] { String.valueOf(syncStagingId) }, null, null, null);
			if (cursor.moveToFirst()) {
				return true;
			}
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Joins the names, then the title and organization of every job with a non-null value,
	 * including blocked ones, and lower-cases the result; e.g. "Ann", "Lee" and one job "CEO" at
	 * "Xyz" give "ann lee  ceo xyz", with two spaces before the title.
	 */
	private String getSearchKeyForContact(CBContactBean contact) {
		String searchKey = contact.firstName + " " + contact.lastName + " ";

		if (contact.jobs != null) {
			for (CBContactJobBean job : contact.jobs) {
				if (job.value == null) {
					continue;
				}
				if (job.value.title != null) {
					searchKey = searchKey + (" " + job.value.title);
				}
				if (job.value.organization != null) {
					searchKey = searchKey + (" " + job.value.organization);
				}
			}
		}

		searchKey = searchKey.toLowerCase();
		return searchKey;
	}

	/**
	 * Lists contacts with no text filter; the caller owns the returned cursor and must close it.
	 */
	public Cursor getContactList(int sortBy, String accountContext) {
		return searchContacts(null, sortBy, accountContext);
	}

	private Cursor searchContacts(String query, int sortBy, String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String orderBy = CONTACTS_SORT_KEY_FIRST;
		// MOST_RECENT sorts newest suggestion date first; contacts without that date fall to the
		// end.
		if (sortBy == CONTACTS_SORT_ORDER.MOST_RECENT) {
			orderBy = CONTACTS_SUGGESTION_SORT_DATE + " DESC";

		} else {
			// Preference 0 picks the first-name key and any other value the last-name key, both
			// ascending.
			int sortType = CBPreferences.getContactSortOrder();
			if (sortType == 0)
				orderBy = CONTACTS_SORT_KEY_FIRST;
			else
				orderBy = CONTACTS_SORT_KEY_LAST;

			orderBy += " ASC";
		}

		List<String> args = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT contacts._id, contactId, syncStagingId, prefix, firstName, middleName, lastName, suffix, organization, sortKeyFirst, sortKeyLast FROM contacts");
		// The subquery keeps contacts that have an exts row whose context has an account row;
		// GROUP BY extSid yields one contact id per external id, so local contacts sharing one
		// external id are listed once.
		sb.append(" WHERE contacts._id in (SELECT exts.phoneContactId FROM exts INNER JOIN accounts ON (exts.extCtx = accounts.extCtx) ");
		// The account filter is used only when a context is given, and is dropped when there is
		// exactly one account and some account has re-auth status; e.g. a single account in
		// re-auth still has all its contacts listed.
		if (!CommonUtils.isEmpty(accountContext) && (getAccountCount() != 1 || !hasAccountStatus(CBExternalPrincipalsManager.STATUS_REAUTH))) {
			// Limits the subquery to connected (status 1) accounts of the given context.
			sb.append("WHERE accounts.status = 1 AND exts.extCtx = ? GROUP BY exts.extSid) AND ");
			args.add(accountContext);
		} else {
			sb.append(" GROUP BY exts.extSid) AND ");
		}
		// The lower-cased query is wrapped in wildcards, e.g. "Lee" becomes "%lee%", and matched
		// against the lower-cased search key.
		sb.append(query == null ? "" : CONTACTS_SEARCH_KEY + " like ? AND ");
		if (query != null) {
			args.add("%" + query.toLowerCase() + "%");
		}
		// Leaves out rows whose first name, last name and organization are all NULL or empty.
		sb.append("NOT (ifnull(" + CONTACTS_FIRST_NAME + ", '') = '" + "' AND " + "ifnull(" + CONTACTS_LAST_NAME + ", '') ='" + "' AND " + "ifnull(" + CONTACTS_ORGANIZATION + ", '') = '" + "') ");
		sb.append("ORDER BY " + orderBy);

		// Arguments are added in placeholder order: the account context first, then the search
		// pattern.
		return db.rawQuery(sb.toString(), args.toArray(new String[0]));
	}

	/**
	 * Returns the id of an android source whose id contains the marked device unique id; the loop
	 * does not stop at a match, so with several matches the last one wins.
	 */
	private String getEsidFromContact(CBContactBean contact) {

		String esid = null;
		// A contact with no external sources has no external id.
		if (contact.externalSources == null) {
			return esid;
		}
		for (CBExternalSourceBean ext : contact.externalSources) {
			if (ext.sourceContext.equalsIgnoreCase("android")) {
				// The match is a substring test. It also requires each entry's context and id to
				// be non-null.
				if (ext.externalSourceId.contains("d<" + CBPreferences.getUniqueId() + ">")) {
					esid = ext.externalSourceId;
				}
			}
		}
		return esid;
	}

	/**
	 * Creates and upgrades the schema; the outer class only asks it for the writable database.
	 */
	private static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {

		private CBDbSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when the database file is first created and builds the current schema
		 * directly, each index right after its table, so the upgrade steps do not run for a new
		 * file.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_CONTACTS);
			db.execSQL(CREATE_INDEX_CB_ID);
			db.execSQL(CREATE_INDEX_EXT_ID);
			db.execSQL(CREATE_TABLE_JOB);
			db.execSQL(CREATE_INDEX_JOB_FK);
			db.execSQL(CREATE_TABLE_EMAIL);
			db.execSQL(CREATE_INDEX_EMAIL_FK);
			db.execSQL(CREATE_TABLE_PHONE);
			db.execSQL(CREATE_INDEX_PHONE_FK);
			db.execSQL(CREATE_TABLE_IM);
			db.execSQL(CREATE_INDEX_IM_FK);
			db.execSQL(CREATE_TABLE_URL);
			db.execSQL(CREATE_INDEX_URL_FK);
			db.execSQL(CREATE_TABLE_NOTE);
			db.execSQL(CREATE_INDEX_NOTE_FK);
			db.execSQL(CREATE_TABLE_ADDRESS);
			db.execSQL(CREATE_INDEX_ADDRESS_FK);
			db.execSQL(CREATE_TABLE_EXT);
			db.execSQL(CREATE_INDEX_EXT_FK);
			db.execSQL(CREATE_TABLE_SOCIAL);
			db.execSQL(CREATE_INDEX_SOCIAL_FK);
			db.execSQL(CREATE_TABLE_PROFILE);
			db.execSQL(CREATE_INDEX_PROFILE_FK);
			db.execSQL(CREATE_TABLE_ACCOUNTS);

			db.execSQL(CREATE_TABLE_ACCOUNT_HISTORY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A stored version above the target is refused with an exception.
			if (oldVersion > newVersion) {
				throw new UnsupportedOperationException("Old version on new db - BAD!");
			}
			// Applies the steps in order, e.g. stored 1 and target 2 runs case 2 once; a file
			// already at version 2 enters no case.
			for (int nextVersion = oldVersion + 1; nextVersion <= newVersion; nextVersion++)
				switch (nextVersion) {
					case 2:
						// The column list is re-read before each add, and columns already present
						// are skipped, so the step can run over a table that already has them;
						// SQLite accepts the type name given.
						addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_PREFIX, "string");
						addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_MIDDLE_NAME, "string");
						addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_SUFFIX, "string");
						addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_NICKNAME, "string");
						addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_ALL_NEW, "integer");
						addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_IS_EMAIL_SCAN_CONTACT, "integer");

						addColumnIfNotExists(db, EMAIL_TABLE, getColumnNames(db, EMAIL_TABLE), EMAIL_STATE, "string");
						addColumnIfNotExists(db, JOB_TABLE, getColumnNames(db, JOB_TABLE), JOB_STATE, "string");
						addColumnIfNotExists(db, PHONE_TABLE, getColumnNames(db, PHONE_TABLE), PHONE_STATE, "string");
						addColumnIfNotExists(db, IM_TABLE, getColumnNames(db, IM_TABLE), IM_STATE, "string");
						addColumnIfNotExists(db, URL_TABLE, getColumnNames(db, URL_TABLE), URL_STATE, "string");
						addColumnIfNotExists(db, NOTE_TABLE, getColumnNames(db, NOTE_TABLE), NOTE_STATE, "string");
						addColumnIfNotExists(db, ADDRESS_TABLE, getColumnNames(db, ADDRESS_TABLE), ADDRESS_INFO_STATE, "string");
						addColumnIfNotExists(db, SOCIAL_TABLE, getColumnNames(db, SOCIAL_TABLE), SOCIAL_STATE, "string");
						addColumnIfNotExists(db, PROFILE_TABLE, getColumnNames(db, PROFILE_TABLE), PROFILE_STATE, "string");
						break;
				}
		}

		/**
		 * Adds the column only when its exact name is missing from the list; the comparison is
		 * case-sensitive because it uses List.contains.
		 */
		private void addColumnIfNotExists(SQLiteDatabase db, String tableName, List<String> columnNamesInTable, String columnToAdd, String type) {
			if (!columnNamesInTable.contains(columnToAdd)) {
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnToAdd + " " + type);
			}
		}

		/**
		 * Get a list of Columns for a Table in a SQLite database.
		 */
		List<String> getColumnNames(SQLiteDatabase db, String tableName) {
			List<String> columnNamesInTable = new ArrayList<>();

			Cursor cursor = db.rawQuery("PRAGMA table_info( " + tableName + " )", null);
			try {
				if (cursor.moveToFirst()) {
					int nameColumnIndex = cursor.getColumnIndex("name");
					do {

						columnNamesInTable.add(cursor.getString(nameColumnIndex));

					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			return columnNamesInTable;
		}

	}

	/**
	 * Opening and closing the writable database here makes onCreate or onUpgrade run when the
	 * instance is built; later calls reopen it through getWritableDatabase.
	 */
	public CBSigCapData(Context context) {
		dbHelper = new CBDbSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
		SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
		writableDb.close();
	}

	// ACCOUNTS:
	public void addAccount(CBExternalPrincipal account, int status) {

		// Upserts by context string: rows with the same extCtx are updated, otherwise a new row is
		// inserted.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// Accounts table content values
		values.put(ACCOUNTS_EXT_ID, account.externalPrincipalId);
		values.put(ACCOUNTS_USER_ID, account.oAuthUserId);
		values.put(ACCOUNTS_EXT_CTX, account.contextType);
		values.put(ACCOUNTS_TOTAL_CONTACTS, account.totalContacts);
		values.put(ACCOUNTS_TOKEN_TYPE, account.tokenType);
		values.put(ACCOUNTS_EXT_CTX_VALUE, account.contextTypeValue);
		values.put(ACCOUNTS_EMAILSCAN, account.isEmailScan ? 1 : 0);
		values.put(ACCOUNTS_EMAILSCAN_ENABLED, account.isEmailScanEnabled ? 1 : 0);
		values.put(ACCOUNTS_STATUS, status);

		if (isSigCapAccountExists(account.contextType)) {
			db.update(ACCOUNTS_TABLE, values, ACCOUNTS_EXT_CTX + " = ?", new String[] { account.contextType });
		} else {
			db.insert(ACCOUNTS_TABLE, null, values);
		}

	}

	/**
	 * True when an accounts row has this context; only the extId column is fetched.
	 */
	private boolean isSigCapAccountExists(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNTS_TABLE, new String[] { ACCOUNTS_EXT_ID }, ACCOUNTS_EXT_CTX + " = ?", new String[] { accountContext }, null, null, null);
			if (cursor.moveToFirst()) {
				return true;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes account rows only; contacts and their exts rows remain but drop out of the joined
	 * listing and counts until an account with a matching context is added again.
	 */
	public void deleteAllAccounts() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(ACCOUNTS_TABLE, null, null);
	}

	/**
	 * Returns the contexts whose history row has the flashback flag set to 1; the caller closes
	 * the cursor.
	 */
	public Cursor getAccountsInFlashback() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selectQuery = "SELECT " + ACCOUNT_HISTORY_EXT_CTX + " FROM " + ACCOUNT_HISTORY_TABLE + " WHERE " + ACCOUNT_FLASHBACK + " = 1";
		return db.rawQuery(selectQuery, null);
	}

	/**
	 * Returns context and user id of accounts with status 1; the caller closes the cursor.
	 */
	public Cursor getConnectedAccounts() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selectQuery = "SELECT " + ACCOUNTS_EXT_CTX + "," + ACCOUNTS_USER_ID + " FROM " + ACCOUNTS_TABLE + " WHERE " + ACCOUNTS_STATUS + " = 1";

		return db.rawQuery(selectQuery, null);
	}

	/**
	 * Returns context and user id of accounts with status 2; the caller closes the cursor.
	 */
	public Cursor getReAuthAccounts() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selectQuery = "SELECT " + ACCOUNTS_EXT_CTX + "," + ACCOUNTS_USER_ID + " FROM " + ACCOUNTS_TABLE + " WHERE " + ACCOUNTS_STATUS + " = 2";

		return db.rawQuery(selectQuery, null);
	}

	/**
	 * Collects the user id of every account row, whatever its status.
	 */
	public List<String> getAccounts() {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		List<String> list = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNTS_TABLE, new String[] { ACCOUNTS_USER_ID }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(cursor.getColumnIndex(ACCOUNTS_USER_ID)));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns the status of the first account row with this context, or -1 when there is none.
	 */
	public int getAccountStatus(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNTS_TABLE, new String[] { ACCOUNTS_STATUS }, ACCOUNTS_EXT_CTX + " = ?", new String[] { String.valueOf(accountContext) }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(cursor.getColumnIndex(ACCOUNTS_STATUS));
			}
			return -1;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * True only when the history row for the context exists and its flag is 1; a missing row gives
	 * false.
	 */
	public boolean getFlashbackStatus(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[] { ACCOUNT_FLASHBACK }, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext }, null, null, null);

			if (cursor.moveToFirst()) {
				return (cursor.getInt(cursor.getColumnIndex(ACCOUNT_FLASHBACK)) == 1);
			}

			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * True when at least one history row has the flashback flag set to 1.
	 */
	public boolean hasFlashback() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[] { "COUNT(*)" }, ACCOUNT_FLASHBACK + " = ?", new String[] { String.valueOf(1) }, null, null, null);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count >= 1)
					return true;
			}

			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Upserts the history row for the context: an update changes only the flag and keeps the
	 * counts, while an insert leaves both counts at their default of 0.
	 */
	public void updateFlashbackStatus(String accountContext, boolean flashback) {
		
		if (CommonUtils.isEmpty(accountContext)) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(ACCOUNT_HISTORY_EXT_CTX, accountContext);
		cv.put(ACCOUNT_FLASHBACK, flashback ? 1 : 0);

		if (isContextExistsForSavedAndIgnoreCapture(accountContext)) {
			db.update(ACCOUNT_HISTORY_TABLE, cv, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext });
		} else {
			db.insert(ACCOUNT_HISTORY_TABLE, null, cv);
		}

	}

	/**
	 * True when a history row exists for the context; the flashback and count setters use it to
	 * choose between update and insert.
	 */
	private boolean isContextExistsForSavedAndIgnoreCapture(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[] { ACCOUNT_HISTORY_EXT_CTX }, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext }, null, null, null);
			if (cursor.moveToFirst()) {
				return true;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same result as getFlashbackStatus, except that a context CommonUtils.isEmpty reports empty
	 * returns false without querying.
	 */
	public boolean hasFlashbackBasedOnContext(String accountContext) {

		if (CommonUtils.isEmpty(accountContext)) {
			return false;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[] { ACCOUNT_FLASHBACK }, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext }, null, null, null);
			if (cursor.moveToFirst()) {
				int flashback = cursor.getInt(0);
				if (flashback == 1)
					return true;
			}

			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Counts history rows whose flag is greater than 0, so any positive value counts, not only 1.
	 */
	public int getFlashbackAccountsCount() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[] { "COUNT(*)" }, ACCOUNT_FLASHBACK + " > 0", null, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * LIKE with wildcards on both sides makes this a substring match, e.g. "abc" also counts a
	 * context "xabcx"; rows with NULL or negative status are not counted.
	 */
	public int getAccountCountBasedOnContext(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(ACCOUNTS_TABLE, new String[] { "COUNT(*)" }, ACCOUNTS_STATUS + " >= 0 AND " + ACCOUNTS_EXT_CTX + " LIKE ?", new String[] { "%" + accountContext + "%" }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Compares status with LIKE against quoted text, e.g. status 2 builds WHERE status LIKE '2';
	 * COUNT always returns one row, so moveToFirst succeeds.
	 */
	public boolean hasAccountStatus(int status) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selectQuery = "SELECT COUNT(*) FROM " + ACCOUNTS_TABLE + " WHERE " + ACCOUNTS_STATUS + " LIKE " + "'" + status + "'";

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(selectQuery, null);

			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if (count >= 1)
				return true;

			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Counts account rows whose status is zero or more; NULL status does not satisfy >= 0 and is
	 * left out.
	 */
	public int getAccountCount() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNTS_TABLE, new String[] { "COUNT(*)" }, ACCOUNTS_STATUS + " >= 0", null, null, null, null);

			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns how many rows the grouped query gives: one per external id among exts rows whose
	 * context has an account row, with repeated contact ids then merged by DISTINCT.
	 */
	public int getContactCount() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selectQuery = "SELECT DISTINCT " + EXT_TABLE + "." + EXT_CONTACT_ID + " FROM  " + EXT_TABLE + " INNER JOIN " + ACCOUNTS_TABLE + " ON (" + EXT_TABLE + "." + EXT_CTX + " = " + ACCOUNTS_TABLE
				+ "." + ACCOUNTS_EXT_CTX + ") GROUP BY " + EXT_TABLE + "." + EXT_SID;
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				return cursor.getCount();
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts distinct contacts with an exts row in the context, whether or not an account row
	 * exists; the aggregate always returns one row, so no matches gives 0.
	 */
	public int getContactCountBasedOnContext(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selectQuery = "SELECT COUNT(DISTINCT " + EXT_TABLE + "." + EXT_CONTACT_ID + ") AS COUNT FROM " + CONTACTS_TABLE_NAME + " INNER JOIN " + EXT_TABLE + " ON " + CONTACTS_TABLE_NAME + "."
				+ CONTACTS_ID + " = " + EXT_TABLE + "." + EXT_CONTACT_ID + " WHERE " + EXT_TABLE + "." + EXT_CTX + " = ?";

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(accountContext) });
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts accounts whose status equals the manager's connected status value.
	 */
	public int getConnectedAccountCount() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNTS_TABLE, new String[] { "COUNT(*)" }, ACCOUNTS_STATUS + " = ?", new String[] { String.valueOf(CBExternalPrincipalsManager.STATUS_CONNECTED) }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns one row per matching exts and account pair for the contactId string, with staging
	 * id, context, status and user id; an empty contextType drops the context filter and its
	 * argument. The caller closes the cursor.
	 */
	public Cursor getContactContextAndSyncStagingId(String contactId, String contextType) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuilder sb = new StringBuilder();

		sb.append("SELECT " + CONTACTS_TABLE_NAME + "." + CONTACT_SYNC_STAGING_ID);
		sb.append(", " + EXT_TABLE + "." + EXT_CTX);
		sb.append(", " + ACCOUNTS_TABLE + "." + ACCOUNTS_STATUS);
		sb.append(", " + ACCOUNTS_TABLE + "." + ACCOUNTS_USER_ID);
		sb.append(" FROM " + CONTACTS_TABLE_NAME + " INNER JOIN " + EXT_TABLE + " ON " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + " = " + EXT_TABLE + "." + EXT_CONTACT_ID);
		sb.append(" INNER JOIN " + ACCOUNTS_TABLE + " ON " + EXT_TABLE + "." + EXT_CTX + " = " + ACCOUNTS_TABLE + "." + ACCOUNTS_EXT_CTX);
		sb.append(" WHERE " + CONTACTS_TABLE_NAME + "." + CONTACTS_CB_ID + " = ?");
		sb.append(CommonUtils.isEmpty(contextType) ? "" : " AND " + EXT_TABLE + "." + EXT_CTX + " = ?");
		String[] args = CommonUtils.isEmpty(contextType) ? new String[] { String.valueOf(contactId) } : new String[] { String.valueOf(contactId), contextType };

		return db.rawQuery(sb.toString(), args);

	}

	/**
	 * Returns the local _id as text for the staging id, or an empty string when no row matches.
	 */
	public String getContactID(String stagingId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(CONTACTS_TABLE_NAME, new String[] { CONTACTS_ID }, CONTACT_SYNC_STAGING_ID + " = ?", new String[] { String.valueOf(stagingId) }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex(CONTACTS_ID));
			}
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the stored contactId string for the staging id, or an empty string when no row
	 * matches.
	 */
	public String getContactCBID(String stagingId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(CONTACTS_TABLE_NAME, new String[] { CONTACTS_CB_ID }, CONTACT_SYNC_STAGING_ID + " = ?", new String[] { String.valueOf(stagingId) }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex(CONTACTS_CB_ID));
			}

			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the context of the first joined exts row for the staging id, or an empty string;
	 * with no ORDER BY, which row comes first is not fixed when there are several.
	 */
	public String getContextBasedOnSyncStagingId(String syncStagingId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selectQuery = "SELECT " + EXT_CTX + " FROM " + EXT_TABLE + " INNER JOIN " + CONTACTS_TABLE_NAME + " ON " + EXT_TABLE + "." + EXT_CONTACT_ID + " = " + CONTACTS_TABLE_NAME + "."
				+ CONTACTS_ID + " WHERE " + CONTACTS_TABLE_NAME + "." + CONTACT_SYNC_STAGING_ID + " = ?";

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(syncStagingId) });
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return "";

	}

	/**
	 * Stores the given saved count for the context, replacing any earlier value rather than adding
	 * to it; an update leaves the flashback flag and ignored count unchanged.
	 */
	public void saveSigCapSavedCount(String accountContext, int savedContactCount) {

		if (CommonUtils.isEmpty(accountContext)) {
			return;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(ACCOUNT_HISTORY_EXT_CTX, accountContext);
		cv.put(ACCOUNT_CONTACTS_SAVED, savedContactCount);

		if (isContextExistsForSavedAndIgnoreCapture(accountContext)) {
			db.update(ACCOUNT_HISTORY_TABLE, cv, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext });
		} else {
			db.insert(ACCOUNT_HISTORY_TABLE, null, cv);
		}

	}

	/**
	 * Returns the saved count for the context, or 0 when no history row exists.
	 */
	public int getSigCapSavedCount(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[] { ACCOUNT_CONTACTS_SAVED }, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(cursor.getColumnIndex(ACCOUNT_CONTACTS_SAVED));
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Stores the ignored count for the context, replacing any earlier value; it uses the same
	 * upsert as saveSigCapSavedCount.
	 */
	public void saveSigCapIgnoredCount(String accountContext, int ignoredContactCount) {
		if (CommonUtils.isEmpty(accountContext)) {
			return;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(ACCOUNT_HISTORY_EXT_CTX, accountContext);
		cv.put(ACCOUNT_CONTACTS_IGNORED, ignoredContactCount);

		if (isContextExistsForSavedAndIgnoreCapture(accountContext)) {
			db.update(ACCOUNT_HISTORY_TABLE, cv, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext });
		} else {
			db.insert(ACCOUNT_HISTORY_TABLE, null, cv);
		}
	}

	/**
	 * Returns the ignored count for the context, or 0 when no history row exists.
	 */
	public int getSigCapIgnoredCount(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[] { ACCOUNT_CONTACTS_IGNORED }, ACCOUNT_HISTORY_EXT_CTX + " = ?", new String[] { accountContext }, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(cursor.getColumnIndex(ACCOUNT_CONTACTS_IGNORED));
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * The contacts delete comes first because its subquery finds the contact ids through the exts
	 * rows; deleting exts first would leave nothing to match.
	 */
	public void deleteContactsBasedOnContext(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String deleteContactQuery = "DELETE FROM " + CONTACTS_TABLE_NAME + " WHERE " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + " in ("
				+ "SELECT " + EXT_TABLE + "." + EXT_CONTACT_ID + " FROM " + EXT_TABLE + " INNER JOIN " + CONTACTS_TABLE_NAME + " ON (" + EXT_TABLE + "." + EXT_CONTACT_ID + " = " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID
						+ ") WHERE " + EXT_TABLE + "." + EXT_CTX + " = ?)";

		String deleteExtQuery = "DELETE FROM " + EXT_TABLE +
				" WHERE " + EXT_CTX + " = ?";

		String[] queries = { deleteContactQuery, deleteExtQuery };

		for (String query : queries) {
			db.execSQL(query, new Object[] { String.valueOf(accountContext) });
		}
	}

	/**
	 * Removes the saved, ignored and flashback history row for the context.
	 */
	public void deleteAccountHistoryBasedOnContext(String accountContext) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String newQuery = "DELETE FROM " + ACCOUNT_HISTORY_TABLE + " WHERE " + ACCOUNT_HISTORY_EXT_CTX + " = ?";
		db.execSQL(newQuery, new Object[] { String.valueOf(accountContext) });
	}

	/**
	 * Deletes the first contact found for the staging id, together with its child rows.
	 */
	public void deleteSavedStatusContact(String syncStagingId) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.query(CONTACTS_TABLE_NAME, new String[] { CONTACTS_ID }, CONTACT_SYNC_STAGING_ID + " = ?", new String[] { syncStagingId }, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				deleteContact(cursor.getInt(0));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes the contacts row and every child row linked to its _id; there is no transaction
	 * here, so each delete takes effect on its own.
	 */
	private void deleteContact(int contactId) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(CONTACTS_TABLE_NAME, CONTACTS_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(JOB_TABLE, JOB_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(EMAIL_TABLE, EMAIL_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(PHONE_TABLE, PHONE_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(IM_TABLE, IM_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(URL_TABLE, URL_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(NOTE_TABLE, NOTE_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(ADDRESS_TABLE, ADDRESS_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(EXT_TABLE, EXT_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(SOCIAL_TABLE, SOCIAL_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		db.delete(PROFILE_TABLE, PROFILE_CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
	}

	/**
	 * Empties the contacts table and its ten child tables; accounts and account history are kept.
	 */
	public void deleteAllContacts() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(CONTACTS_TABLE_NAME, null, null);
		db.delete(JOB_TABLE, null, null);
		db.delete(EMAIL_TABLE, null, null);
		db.delete(PHONE_TABLE, null, null);
		db.delete(IM_TABLE, null, null);
		db.delete(URL_TABLE, null, null);
		db.delete(NOTE_TABLE, null, null);
		db.delete(ADDRESS_TABLE, null, null);
		db.delete(EXT_TABLE, null, null);
		db.delete(SOCIAL_TABLE, null, null);
		db.delete(PROFILE_TABLE, null, null);
	}

	/**
	 * Empties the account-history table, dropping every saved count, ignored count and flashback
	 * flag.
	 */
	private void deleteAllSavedIgnoredContacts() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(ACCOUNT_HISTORY_TABLE, null, null);
	}

	/**
	 * Clears contacts, accounts and history, then resets the related stored preferences to zero or
	 * empty text.
	 */
	public void deleteForLogout() {
		deleteAllContacts();
		deleteAllAccounts();
		deleteAllSavedIgnoredContacts();
		CBPreferences.saveContactSaverStatus(0);
		CBPreferences.saveSigCapSelectedEmail("");
		CBPreferences.saveSigCapSelectedContext("");
		CBPreferences.saveSigCapSelectedAccount(0);
		CBPreferences.saveSigCapSavedContactsCount(0);
	}
}
