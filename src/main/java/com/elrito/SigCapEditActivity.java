/*
 * Builds an editing screen for one captured contact loaded by id, lets the user change its name,
 * jobs, phones, emails, websites, addresses, messengers and social profiles, and posts the result
 * to the server against a sync staging id. onCreate appends, for each section, a header, the
 * existing rows and an add-new row into one scrolling container, and tracks the next child index
 * in _children so each freshly inflated row can be fetched back by position. Text watchers,
 * spinner listeners, delete and add buttons write straight into the shared contactBean and can set
 * _dirty, which the back key checks before leaving. After a successful save the contact is also
 * copied into the local card store and may be handed to a Salesforce export screen, whose return
 * then closes this one.
 */
package com.elrito;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBAddressBean;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBContactJobBean;
import com.elrito.bean.CBEmailBean;
import com.elrito.bean.CBImBean;
import com.elrito.bean.CBPhoneBean;
import com.elrito.bean.CBSocialProfileBean;
import com.elrito.bean.CBUrlBean;
import com.elrito.bean.CSContactResponseBean;
import com.elrito.bean.CSSyncStagingDeleteStatusBean;
import com.elrito.core.CBSigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.elrito.widgets.CBSpinnerAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jensdriller.libs.undobar.UndoBar;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;
import com.fenbetec.SalesForceActivity;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.salesforce.SalesforceBatchExportScreen;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.ArrayList;

import org.json.JSONObject;

public class SigCapEditActivity extends AppCompatActivity {

	/**
	 * Source-context tag added to each bean created by an add-new button on this screen.
	 */
	private static final String USER_ENTERED = "UserEntered";
	/**
	 * Intent extra with the int id used to load the contact from CBSigCapData; a missing extra is
	 * read as -1.
	 */
	public static final String KEY_CONTACT_ID = "CONTACT_ID";
	/**
	 * Intent extra with the staging id that the save request is posted against and that onCreate
	 * copies into the bean.
	 */
	public static final String KEY_CONTACT_SYNC_STAGING_ID = "CONTACT_SYNC_STAGING_ID";
	public static final int CONTACT_EDIT_CODE = 2;

	/**
	 * The contact being edited; every row's listeners mutate this object directly, and it is
	 * serialized as it stands when the user saves.
	 */
	private CBContactBean contactBean;
	/**
	 * _children is the container index where the next appended row will land; it is advanced only
	 * while rows are appended with pos below zero.
	 */
	private int _contactId, _children;
	private String _syncStagingId;
	/**
	 * Set by edits, adds, deletes and later spinner choices; the back key uses it to decide
	 * between closing at once and asking first.
	 */
	private boolean _dirty = false;
	private LinearLayout _scrollContent;
	/**
	 * Scratch holder reused for the two name fields' layout params.
	 */
	RelativeLayout.LayoutParams layoutParams;
	/**
	 * The three undo fields are shared by every section and every delete overwrites them, so they
	 * describe the most recent delete.
	 */
	private int undoPos;
	private Object undoObject;
	private View undoView;
	/**
	 * Shown while a save request is in flight; null until the first save.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Request code of the export screen; onActivityResult closes this screen when that code comes
	 * back.
	 */
	private static final int REQUESTCODE_SALESFORCE_EXPORT=100;
	/**
	 * Company header row; setPrimaryJob finds the job rows by counting children after it.
	 */
	private View companyHeaderView = null;
	/**
	 * Per-section counters of onItemSelected calls, used to separate the calls fired while rows
	 * are first laid out from later user choices.
	 */
	private int countCompany = 0;
	private int countPhones = 0;
	private int countEmails = 0;
	private int countWebsites = 0;
	private int countAddress = 0;
	private int countIms = 0;
	private int countSocials = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// -1 when the extra is absent.
		_contactId = it.getIntExtra(KEY_CONTACT_ID, -1);
		_syncStagingId = it.getStringExtra(KEY_CONTACT_SYNC_STAGING_ID);
		contactBean = CBSigCapData.getContact(_contactId);
		// A contact with no first name closes the screen.
		if (contactBean.firstName == null) {
			finish();
		}

		setContentView(R.layout.activity_contact_edit);

		// The action bar uses a custom layout whose styled title text and done button both start
		// the save.
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			SpannableString styledString= new SpannableString(getResources().getString(R.string.done));
			// The title text gets the bold font, a 12 dp size converted to pixels and the
			// colorWhiteAlpha color, each span covering the whole string.
			styledString.setSpan(new CBFont(CBFont.TYPEFACE.museoSans700()), 0, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			styledString.setSpan(new AbsoluteSizeSpan(CBUtil.convertDpToPixels(12,this)),
					0,styledString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorWhiteAlpha)),
					0,styledString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ab.setCustomView(R.layout.actionbar_custom);
			// With only DISPLAY_SHOW_CUSTOM set, the standard title and home display are turned
			// off and only the custom layout shows.
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ab.setTitle("");
			TextView title = ab.getCustomView().findViewById(R.id.custom_title_text);
			title.setText(styledString);
			ImageButton  done = ab.getCustomView().findViewById(R.id.custom_done_button);
			TextView esc = ab.getCustomView().findViewById(R.id.custom_title_esc);
			esc.setTypeface(CBFont.TYPEFACE.museoSans500());
			// The esc label is hidden by default in the custom layout and shown here.
			esc.setVisibility(View.VISIBLE);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The two false flags make the dialog not indeterminate and not cancelable, so
					// it stays up until the response or error listener dismisses it.
					progressDialog = ProgressDialog.show(SigCapEditActivity.this,
							"", CBFont.getMuseo300Font(R.string.saving_contact), false, false);
					JSONObject json = new JSONObject();
					try {
						// HTML escaping is off so characters such as < or & stay literal in names
						// and URLs; the exclusion strategy decides which bean fields are left out
						// of the payload.
						Gson gson =  new GsonBuilder()
								.disableHtmlEscaping()
								.addSerializationExclusionStrategy(new CBUtil.ContactSaverExclusionStrategy())
								.create();
						JSONObject contact = new JSONObject(gson.toJson(contactBean));
						// Payload shape is {"batchId": ..., "contact": {...}}, with batchId read
						// from the static field on CBSigCapManager.
						json.put("batchId", CBSigCapManager.batchId);
						json.put("contact", contact);
					} catch (Exception ex) {
						Log.d("log.circleback", ex.toString());
					}
					// The request targets the staging entry by its id; success and failure come
					// back on the two listeners below.
					CBSigCapRequests.postSyncStagingEditAndSave(json, _syncStagingId, new Response.Listener<CSContactResponseBean>() {
						@Override
						public void onResponse(CSContactResponseBean resultBean) {
							// All handling, including closing the screen, happens only when the
							// server returns at least one status; without one the dialog is only
							// dismissed and the edits stay on screen.
							if (resultBean.syncStagingStatusList.size() != 0) {
								// Ids of the local cards created for successful statuses, later
								// handed to the export.
								ArrayList<Long> cardIds = new ArrayList<>();
								for (CSSyncStagingDeleteStatusBean status : resultBean.syncStagingStatusList) {
									if (status.success) {
										// Each successful status copies the same edited
										// contactBean into a new local card, so two successful
										// statuses create two cards with the same content.
										cardIds.add(saveSBCContact(contactBean));
										// Per-context saved counter: look up the context for the
										// status's staging id, read its count and write it back
										// plus one.
										CBSigCapData.getInstance().saveSigCapSavedCount(CBSigCapData.getInstance().getContextBasedOnSyncStagingId(status.syncStagingId),
												CBSigCapData.getInstance().getSigCapSavedCount(CBSigCapData.getInstance().getContextBasedOnSyncStagingId(status.syncStagingId)) + 1);
										// Drops the saved status record for that staging id once
										// it has been counted.
										CBSigCapData.getInstance().deleteSavedStatusContact(status.syncStagingId);
									}
								}
								// The plural suffix is "s" when more than one status came back;
								// the number shown counts every returned status, successful or
								// not.
								String savedMsg = String.format(getString(R.string.saved_contacts), resultBean.syncStagingStatusList.size() > 1 ? "s" : "");
								Toast.makeText(SigCapEditActivity.this, resultBean.syncStagingStatusList.size() + " " + CBFont.getMuseo300Font(savedMsg), Toast.LENGTH_LONG).show();
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								// The overall saved-contacts counter grows by one per save
								// response, however many statuses it held.
								CBPreferences.saveSigCapSavedContactsCount(CBPreferences.getSigCapSavedContactsCount() + 1);
								// Export runs only when the enterprise license and auto-export
								// settings are both on and at least one card was created;
								// otherwise the screen returns RESULT_OK and closes now, while in
								// the export case closing waits for onActivityResult.
								if (SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus()
										&& SharePrefsDataProvider.getInstance().getESCAutoExportSF()
										&& cardIds.size() != 0) {
									saveSFCaptures(cardIds);
								} else {
									setResult(Activity.RESULT_OK);
									finish();
								}
							} else if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network or server failure the edits stay on screen and the user
							// can press done again.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							Toast.makeText(SigCapEditActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
						}
					});

				}
			};
			// The same listener serves the done button and the title text, so tapping either
			// saves.
			done.setOnClickListener(listener);
			title.setOnClickListener(listener);
		}

		EditText firstname = findViewById(R.id.firstname);
		// The cast needs the first-name field's parent to be a RelativeLayout; setMargins takes
		// pixels, so the 30 is a top margin of 30 px, not dp.
		layoutParams = (RelativeLayout.LayoutParams)	firstname.getLayoutParams();
		layoutParams.setMargins(0, 30, 0, 0);
		firstname.setLayoutParams(layoutParams);
		firstname.setTypeface(CBFont.TYPEFACE.museoSans300());
		firstname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		firstname.setText(contactBean.firstName);
		// setText runs before the watcher is attached, so filling the field from the bean does not
		// mark the screen dirty; the same order is kept in every row below.
		firstname.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				contactBean.firstName = s.toString();
				_dirty = true;
			}
		});

		EditText lastName = findViewById(R.id.lastname);
		layoutParams = (RelativeLayout.LayoutParams)	lastName.getLayoutParams();
		// Same params object reused for the last name with a 10 px top margin.
		layoutParams.setMargins(0, 10, 0, 0);
		lastName.setLayoutParams(layoutParams);
		lastName.setTypeface(CBFont.TYPEFACE.museoSans300());
		lastName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		lastName.setText(contactBean.lastName);
		lastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				contactBean.lastName = s.toString();
				_dirty = true;
			}
		});
		// Avatar, photo and avatar text are not shown on this screen.
		findViewById(R.id.avatar).setVisibility(View.GONE);
		findViewById(R.id.photo).setVisibility(View.GONE);
		findViewById(R.id.avatar_text).setVisibility(View.GONE);
		// Copies the staging id into the bean so the edited contact holds the id it was opened
		// with.
		contactBean.syncStagingId = _syncStagingId;
		_scrollContent = findViewById(R.id.scroll_content);
		// Starting at 1 means the first header is read back from child index 1, so the container
		// must hold exactly one child before rows are appended.
		_children = 1;

		// Kept so setPrimaryJob can find job rows relative to the company header.
		companyHeaderView = inflateHeaderRow(R.string.title_company_caps);
		if (contactBean.jobs != null) {
			for (CBContactJobBean job : contactBean.jobs) {
				// Only jobs with a value that are not blocked get rows; the rest stay in the bean
				// unchanged.
				if (job.value != null && job.isblocked == false) {
					// A pos of -1 appends at the end and advances _children.
					inflateJobRow(job, -1);
				}
			}
		}
		inflateAddNewJobRow();

		inflateHeaderRow(R.string.phone_caps);
		if (contactBean.phones != null) {
			for (CBPhoneBean phone : contactBean.phones) {
				if (phone.value != null && phone.isblocked == false) {
					inflatePhoneRow(phone, -1);
				} else {
					// A hidden phone has no spinner, so its first selection call is counted here.
					countPhones++;
				}
			}
		}
		// The add-new row sits last in the section, and rows it creates are inserted at its index,
		// just above it.
		inflateAddNewPhoneRow();

		inflateHeaderRow(R.string.email_caps);
		if (contactBean.emails != null) {
			for (CBEmailBean email : contactBean.emails) {
				if (email.value != null && email.isblocked == false) {
					inflateEmailRow(email, -1);
				}
			}
		}
		inflateAddNewEmailRow();

		inflateHeaderRow(R.string.website_caps);
		if (contactBean.urls != null) {
			for (CBUrlBean url : contactBean.urls) {
				if (url.value != null && url.isblocked == false) {
					inflateWebsiteRow(url, -1);
				}
			}
		}
		inflateAddNewWebsiteRow();

		inflateHeaderRow(R.string.address_caps);
		if (contactBean.addresses != null) {
			for (CBAddressBean address : contactBean.addresses) {
				if (address.value != null && address.isblocked == false) {
					inflateAddressRow(address, -1);
				}
			}
		}
		inflateAddNewAddressRow();

		inflateHeaderRow(R.string.messenger_caps);
		if (contactBean.ims != null) {
			for (CBImBean im : contactBean.ims) {
				if (im.value != null && im.isblocked == false) {
					inflateMessengerRow(im, -1);
				}
			}
		}
		inflateAddNewMessengerRow();

		inflateHeaderRow(R.string.social_caps);
		if (contactBean.socialProfiles != null) {
			for (CBSocialProfileBean sp : contactBean.socialProfiles) {
				if (sp.value != null && sp.isblocked == false) {
					inflateSocialRow(sp, -1);
				}
			}
		}
		inflateAddNewSocialRow();

		// Each inflated row requested focus as it was built, leaving focus on the last one; these
		// two calls move it back to the first name.
		findViewById(R.id.firstname).requestFocus();
		findViewById(R.id.firstname).requestFocusFromTouch();
	}

	/**
	 * Called with a root, inflate attaches the new row and returns the root rather than the row,
	 * so the row is read back by index _children, which is then advanced; returns the header row.
	 */
	private View inflateHeaderRow(int headerText) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_details_header, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		TextView textView = v.findViewById(R.id.header);
		textView.setTypeface(CBFont.TYPEFACE.museoSans700());
		textView.setText(getResources().getString(headerText));
		return v;
	}

	/**
	 * Builds a job row with title and company fields, a delete button and a primary/other spinner.
	 * A negative pos appends during the initial build and advances _children; pos zero or more
	 * inserts at that index, the add-new row's position, without touching _children, which only
	 * matters while appending.
	 */
	private View inflateJobRow(final CBContactJobBean job, int pos) {
		View v;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pos < 0) {
			inflater.inflate(R.layout.row_contact_edit_job, _scrollContent);
			v = _scrollContent.getChildAt(_children++);
		} else {
			v = inflater.inflate(R.layout.row_contact_edit_job, null);
			_scrollContent.addView(v, pos);
		}

		EditText title = v.findViewById(R.id.title);
		title.setTypeface(CBFont.TYPEFACE.museoSans300());
		title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// job.value is read without a null check, so a job passed here must have a value; onCreate
		// only passes such jobs.
		title.setText(job.value.title != null ? job.value.title : "");
		title.setHint(getResources().getString(R.string.title));
		// Focus goes to the new title field, so a row made by the add-new button is ready for
		// typing.
		title.requestFocus();
		title.requestFocusFromTouch();
		title.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				job.value.title = s.toString();
				_dirty = true;
			}
		});

		EditText organization = v.findViewById(R.id.edittext);
		organization.setTypeface(CBFont.TYPEFACE.museoSans300());
		organization.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		organization.setText(job.value.organization != null ? job.value.organization : "");
		organization.setHint(getResources().getString(R.string.company));
		organization.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				job.value.organization = s.toString();
				_dirty = true;
			}
		});
		final View row = v;
		ImageButton del = v.findViewById(R.id.delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's index is taken before removal so undo can put it back in the same
				// slot.
				undoPos = _scrollContent.indexOfChild(row);
				undoView = row;
				undoObject = job;
				// The undo bar is shown first, and the row and bean are removed right after on the
				// same click.
				new UndoBar.Builder(SigCapEditActivity.this)
						.setMessage("1 company deleted.")
						.setListener(new UndoBar.Listener() {
							@Override
							public void onUndo(Parcelable parcelable) {
								// removeView is a no-op for a detached row; it keeps addView from
								// getting a view that still has a parent, which addView rejects
								// with an IllegalStateException.
								_scrollContent.removeView(undoView);
								_scrollContent.addView(undoView, undoPos);
								// The job is appended to the end of jobs, so after undo its list
								// order can differ from its row order.
								contactBean.jobs.add((CBContactJobBean) undoObject);
							}

							@Override
							public void onHide() {
							}
						}).setStyle(UndoBar.Style.KITKAT).create().show();
				// remove drops the first element equal to this job.
				contactBean.jobs.remove(job);
				_scrollContent.removeView(row);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});
		final Spinner spinner = v.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(SigCapEditActivity.this, R.array.job_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Index 0 is primary and 1 is other. Example: jobs [A primary, B] show A at 0 and B at 1;
		// with jobs [C] not primary, the next line still shows C at 0 because a list of one or
		// zero jobs forces 0.
		int selection = job.value != null && job.value.isPrimary ? 0 : 1;
		selection = contactBean.jobs == null || contactBean.jobs.size() > 1 ? selection : 0;
		spinner.setSelection(selection);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Position 0 marks this job primary and pushes the other job spinners to index 1;
				// when that changes their selection, their own listeners clear their isPrimary.
				job.value.isPrimary = position == 0;
				if (position == 0) {
					setPrimaryJob(_scrollContent.indexOfChild(row));
				}
				// The first jobs.size() calls are taken as the ones fired after layout, and only
				// later calls mark the screen dirty. Example with two jobs: calls at counts 0 and
				// 1 pass, the call at count 2 sets _dirty.
				if (countCompany > (contactBean.jobs.size() - 1)) {
					_dirty = true;
				}
				countCompany++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return v;
	}

	/**
	 * Walks the jobs.size() children right after the company header and sets every found spinner
	 * except the one at index to 1. Example: header at 1, job rows at 2 and 3, index 3: child 2 is
	 * set to 1 and child 3 is skipped. Children without a spinner, such as the add-new row when it
	 * falls in range, are passed by the null check.
	 */
	private void setPrimaryJob(int index) {
		int headerIndex = _scrollContent.indexOfChild(companyHeaderView);
		if (contactBean.jobs != null) {
			int jobCount = contactBean.jobs.size();
			for (int i = 1; i <= jobCount; i++) {
				View view = _scrollContent.getChildAt(headerIndex + i);
				if (view != null && index != (headerIndex + i)) {
					Spinner spinner = view.findViewById(R.id.spinner);
					if (spinner != null) {
						spinner.setSelection(1);
					}
				}
			}
		}
	}

	/**
	 * The add-new button creates an empty job tagged as user-entered, appends it to jobs (creating
	 * the list when null) and inserts its row just above the button.
	 */
	private View inflateAddNewJobRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		Button addnew = v.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				// The button's parent is the add-new row; its current index is used because rows
				// above it may have been added or deleted since it was built.
				int pos = _scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.jobs == null) {
					contactBean.jobs = new ArrayList<CBContactJobBean>();
				}
				CBContactJobBean job = new CBContactJobBean();
				job.sourceContexts.add(USER_ENTERED);
				contactBean.jobs.add(job);
				// The last element is the job just added.
				inflateJobRow(contactBean.jobs.get(contactBean.jobs.size() - 1), pos);
			}
		});
		return v;
	}

	/**
	 * Phone row: text field with a phone keypad, type spinner and delete button, with the same pos
	 * rules as inflateJobRow.
	 */
	private View inflatePhoneRow(final CBPhoneBean phone, int pos) {
		View v;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pos < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			v = _scrollContent.getChildAt(_children++);
		} else {
			v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(v, pos);
		}

		EditText phoneField = v.findViewById(R.id.edittext);
		phoneField.setTypeface(CBFont.TYPEFACE.museoSans300());
		phoneField.setText(phone.value);
		phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneField.setHint(getResources().getString(R.string.phone));
		phoneField.requestFocus();
		phoneField.requestFocusFromTouch();
		phoneField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				phone.value = s.toString();
				_dirty = true;
			}
		});
		final View row = v;
		ImageButton del = v.findViewById(R.id.delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(row);
				undoView = row;
				undoObject = phone;
				new UndoBar.Builder(SigCapEditActivity.this)
						.setMessage("1 phone deleted.")
						.setListener(new UndoBar.Listener() {
							@Override
							public void onUndo(Parcelable parcelable) {
								_scrollContent.removeView(undoView);
								_scrollContent.addView(undoView, undoPos);
								contactBean.phones.add((CBPhoneBean) undoObject);
							}

							@Override
							public void onHide() {
							}
						}).setStyle(UndoBar.Style.KITKAT).create().show();
				// Same delete and undo flow as jobs, on the phones list.
				contactBean.phones.remove(phone);
				_scrollContent.removeView(row);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		final Spinner spinner = v.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(SigCapEditActivity.this, R.array.phone_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Stored types are looked up upper-cased in the adapter, and the listener writes the
		// chosen entry back lower-cased, the form saveSBCContact switches on. Example: a stored
		// "work" is looked up as "WORK". With no type the first entry is selected.
		spinner.setSelection(phone.type != null ? adapter.getPosition(phone.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				phone.type = ((String) parentView.getItemAtPosition(position)).toLowerCase();
				// onCreate pre-counts hidden phones, so with one shown and one hidden phone
				// countPhones starts at 1; the shown spinner's first call at 1 is not above 1, and
				// the next call at 2 sets _dirty.
				if (countPhones > (contactBean.phones.size() - 1)) {
					_dirty = true;
				}
				countPhones++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return v;
	}

	/**
	 * Same add flow as the job section, on the phones list.
	 */
	private View inflateAddNewPhoneRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		Button addnew = v.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int pos = _scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.phones == null) {
					contactBean.phones = new ArrayList<CBPhoneBean>();
				}
				CBPhoneBean phone = new CBPhoneBean();
				phone.sourceContexts.add(USER_ENTERED);
				contactBean.phones.add(phone);
				inflatePhoneRow(contactBean.phones.get(contactBean.phones.size() - 1), pos);
			}
		});
		return v;
	}

	/**
	 * Email row, built like the phone row but with an email-address keyboard.
	 */
	private View inflateEmailRow(final CBEmailBean email, int pos) {
		View v;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pos < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			v = _scrollContent.getChildAt(_children++);
		} else {
			v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(v, pos);
		}

		EditText emailField = v.findViewById(R.id.edittext);
		emailField.setTypeface(CBFont.TYPEFACE.museoSans300());
		emailField.setText(email.value);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setHint(getResources().getString(R.string.email));
		emailField.requestFocus();
		emailField.requestFocusFromTouch();
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				email.value = s.toString();
				_dirty = true;
			}
		});
		final View row = v;
		ImageButton del = v.findViewById(R.id.delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(row);
				undoView = row;
				undoObject = email;
				new UndoBar.Builder(SigCapEditActivity.this)
						.setMessage("1 email deleted.")
						.setListener(new UndoBar.Listener() {
							@Override
							public void onUndo(Parcelable parcelable) {
								_scrollContent.removeView(undoView);
								_scrollContent.addView(undoView, undoPos);
								contactBean.emails.add((CBEmailBean) undoObject);
							}

							@Override
							public void onHide() {
							}
						}).setStyle(UndoBar.Style.KITKAT).create().show();
				// Same delete and undo flow as phones, on the emails list.
				contactBean.emails.remove(email);
				_scrollContent.removeView(row);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		final Spinner spinner = v.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(SigCapEditActivity.this, R.array.email_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Same upper-case lookup and lower-case write-back as phones.
		spinner.setSelection(email.type != null ? adapter.getPosition(email.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				email.type = ((String) parentView.getItemAtPosition(position)).toLowerCase();
				// Same initial-call counting as jobs, with countEmails against the emails list
				// size.
				if (countEmails > (contactBean.emails.size() - 1)) {
					_dirty = true;
				}
				countEmails++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return v;
	}

	/**
	 * Same add flow as jobs, on the emails list.
	 */
	private View inflateAddNewEmailRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		Button addnew = v.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int pos = _scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.emails == null) {
					contactBean.emails = new ArrayList<CBEmailBean>();
				}
				CBEmailBean email = new CBEmailBean();
				email.sourceContexts.add(USER_ENTERED);
				contactBean.emails.add(email);
				inflateEmailRow(contactBean.emails.get(contactBean.emails.size() - 1), pos);
			}
		});
		return v;
	}

	/**
	 * Website row; the field keeps its layout's default input type.
	 */
	private View inflateWebsiteRow(final CBUrlBean url, int pos) {
		View v;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pos < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			v = _scrollContent.getChildAt(_children++);
		} else {
			v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(v, pos);
		}

		EditText websiteField = v.findViewById(R.id.edittext);
		websiteField.setTypeface(CBFont.TYPEFACE.museoSans300());
		websiteField.setText(url.value);
		websiteField.setHint(getResources().getString(R.string.website));
		websiteField.requestFocus();
		websiteField.requestFocusFromTouch();
		websiteField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				url.value = s.toString();
				_dirty = true;
			}
		});
		final View row = v;
		ImageButton del = v.findViewById(R.id.delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(row);
				undoView = row;
				undoObject = url;
				new UndoBar.Builder(SigCapEditActivity.this)
						.setMessage("1 website deleted.")
						.setListener(new UndoBar.Listener() {
							@Override
							public void onUndo(Parcelable parcelable) {
								_scrollContent.removeView(undoView);
								_scrollContent.addView(undoView, undoPos);
								contactBean.urls.add((CBUrlBean) undoObject);
							}

							@Override
							public void onHide() {
							}
						}).setStyle(UndoBar.Style.KITKAT).create().show();
				// Same delete and undo flow, on the urls list.
				contactBean.urls.remove(url);
				_scrollContent.removeView(row);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		final Spinner spinner = v.findViewById(R.id.spinner);
		// The type choices come from the same resource array as emails.
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(SigCapEditActivity.this, R.array.email_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(url.type != null ? adapter.getPosition(url.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				url.type = ((String) parentView.getItemAtPosition(position)).toLowerCase();
				// Same initial-call counting, with countWebsites against the urls list size.
				if (countWebsites > (contactBean.urls.size() - 1)) {
					_dirty = true;
				}
				countWebsites++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return v;
	}

	/**
	 * Same add flow, on the urls list.
	 */
	private View inflateAddNewWebsiteRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		Button addnew = v.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int pos = _scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.urls == null) {
					contactBean.urls = new ArrayList<CBUrlBean>();
				}
				CBUrlBean website = new CBUrlBean();
				website.sourceContexts.add(USER_ENTERED);
				contactBean.urls.add(website);
				inflateWebsiteRow(contactBean.urls.get(contactBean.urls.size() - 1), pos);
			}
		});
		return v;
	}

	/**
	 * Address row: six fields each bound to one part of address.value, a type spinner and a delete
	 * button; address.value must be non-null since every field reads it directly.
	 */
	private View inflateAddressRow(final CBAddressBean address, int pos) {
		View v;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pos < 0) {
			inflater.inflate(R.layout.row_contact_edit_address, _scrollContent);
			v = _scrollContent.getChildAt(_children++);
		} else {
			v = inflater.inflate(R.layout.row_contact_edit_address, null);
			_scrollContent.addView(v, pos);
		}

		EditText street1 = v.findViewById(R.id.street1);
		street1.setTypeface(CBFont.TYPEFACE.museoSans300());
		street1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		street1.setText(address.value.address1 != null ? address.value.address1 : "");
		street1.setHint(getResources().getString(R.string.street));
		// Only the first street field takes focus when the row is built.
		street1.requestFocus();
		street1.requestFocusFromTouch();
		street1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				address.value.address1 = s.toString();
				_dirty = true;
			}
		});

		EditText street2 = v.findViewById(R.id.street2);
		street2.setTypeface(CBFont.TYPEFACE.museoSans300());
		street2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		street2.setText(address.value.address2 != null ? address.value.address2 : "");
		// Both street fields share the street hint.
		street2.setHint(getResources().getString(R.string.street));
		street2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				address.value.address2 = s.toString();
				_dirty = true;
			}
		});

		EditText city = v.findViewById(R.id.city);
		city.setTypeface(CBFont.TYPEFACE.museoSans300());
		city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		city.setText(address.value.city != null ? address.value.city : "");
		city.setHint(getResources().getString(R.string.city));
		city.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				address.value.city = s.toString();
				_dirty = true;
			}
		});

		EditText state = v.findViewById(R.id.state);
		state.setTypeface(CBFont.TYPEFACE.museoSans300());
		state.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		state.setText(address.value.stateOrProvince != null ? address.value.stateOrProvince : "");
		state.setHint(getResources().getString(R.string.state));
		state.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				address.value.stateOrProvince = s.toString();
				_dirty = true;
			}
		});

		EditText zip = v.findViewById(R.id.zip);
		zip.setTypeface(CBFont.TYPEFACE.museoSans300());
		// Zip uses text input with word caps, so letters are accepted.
		zip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		zip.setText(address.value.postalCode != null ? address.value.postalCode : "");
		zip.setHint(getResources().getString(R.string.zip));
		zip.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				address.value.postalCode = s.toString();
				_dirty = true;
			}
		});

		EditText country = v.findViewById(R.id.country);
		country.setTypeface(CBFont.TYPEFACE.museoSans300());
		country.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		country.setText(address.value.countryName != null ? address.value.countryName : "");
		country.setHint(getResources().getString(R.string.country));
		country.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				address.value.countryName = s.toString();
				_dirty = true;
			}
		});

		final Spinner spinner = v.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(SigCapEditActivity.this, R.array.info_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Same upper-case lookup and lower-case write-back as phones.
		spinner.setSelection(address.type != null ? adapter.getPosition(address.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				address.type = ((String) parentView.getItemAtPosition(position)).toLowerCase();
				// Same initial-call counting, with countAddress against the addresses list size.
				if (countAddress > (contactBean.addresses.size() - 1)) {
					_dirty = true;
				}
				countAddress++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		final View row = v;
		ImageButton del = v.findViewById(R.id.delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(row);
				undoView = row;
				undoObject = address;
				new UndoBar.Builder(SigCapEditActivity.this)
						.setMessage("1 address deleted.")
						.setListener(new UndoBar.Listener() {
							@Override
							public void onUndo(Parcelable parcelable) {
								_scrollContent.removeView(undoView);
								_scrollContent.addView(undoView, undoPos);
								contactBean.addresses.add((CBAddressBean) undoObject);
							}

							@Override
							public void onHide() {
							}
						}).setStyle(UndoBar.Style.KITKAT).create().show();
				// Same delete and undo flow, on the addresses list.
				contactBean.addresses.remove(address);
				_scrollContent.removeView(row);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});
		return v;
	}

	/**
	 * Same add flow, on the addresses list.
	 */
	private View inflateAddNewAddressRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		Button addnew = v.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int pos = _scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.addresses == null) {
					contactBean.addresses = new ArrayList<CBAddressBean>();
				}
				CBAddressBean addressBean = new CBAddressBean();
				addressBean.sourceContexts.add(USER_ENTERED);
				contactBean.addresses.add(addressBean);
				inflateAddressRow(contactBean.addresses.get(contactBean.addresses.size() - 1), pos);
			}
		});
		return v;
	}

	/**
	 * Messenger row, built like the phone row but with a word-capitalizing text field.
	 */
	private View inflateMessengerRow(final CBImBean im, int pos) {
		View v;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pos < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			v = _scrollContent.getChildAt(_children++);
		} else {
			v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(v, pos);
		}

		EditText messengerField = v.findViewById(R.id.edittext);
		messengerField.setTypeface(CBFont.TYPEFACE.museoSans300());
		messengerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		messengerField.setText(im.value);
		messengerField.setHint(getResources().getString(R.string.messenger));
		messengerField.requestFocus();
		messengerField.requestFocusFromTouch();
		messengerField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				im.value = s.toString();
				_dirty = true;
			}
		});
		final View row = v;
		ImageButton del = v.findViewById(R.id.delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(row);
				undoView = row;
				undoObject = im;
				new UndoBar.Builder(SigCapEditActivity.this)
						.setMessage("1 messenger deleted.")
						.setListener(new UndoBar.Listener() {
							@Override
							public void onUndo(Parcelable parcelable) {
								_scrollContent.removeView(undoView);
								_scrollContent.addView(undoView, undoPos);
								contactBean.ims.add((CBImBean) undoObject);
							}

							@Override
							public void onHide() {
							}
						}).setStyle(UndoBar.Style.KITKAT).create().show();
				// Same delete and undo flow, on the ims list.
				contactBean.ims.remove(im);
				_scrollContent.removeView(row);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		final Spinner spinner = v.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(SigCapEditActivity.this, R.array.im_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Same upper-case lookup and lower-case write-back as phones.
		spinner.setSelection(im.type != null ? adapter.getPosition(im.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				im.type = ((String) parentView.getItemAtPosition(position)).toLowerCase();
				// Same initial-call counting, with countIms against the ims list size.
				if (countIms > (contactBean.ims.size() - 1)) {
					_dirty = true;
				}
				countIms++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return v;
	}

	/**
	 * Same add flow, on the ims list.
	 */
	private View inflateAddNewMessengerRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		Button addnew = v.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int pos = _scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.ims == null) {
					contactBean.ims = new ArrayList<CBImBean>();
				}
				CBImBean im = new CBImBean();
				im.sourceContexts.add(USER_ENTERED);
				contactBean.ims.add(im);
				inflateMessengerRow(contactBean.ims.get(contactBean.ims.size() - 1), pos);
			}
		});
		return v;
	}

	/**
	 * Social row: the field edits sp.value.url and the spinner edits sp.value.profileType, both
	 * inside the value object rather than on the bean itself.
	 */
	private View inflateSocialRow(final CBSocialProfileBean sp, int pos) {
		View v;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pos < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			v = _scrollContent.getChildAt(_children++);
		} else {
			v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(v, pos);
		}

		EditText socialField = v.findViewById(R.id.edittext);
		socialField.setTypeface(CBFont.TYPEFACE.museoSans300());
		socialField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		socialField.setText(sp.value.url);
		socialField.setHint(getResources().getString(R.string.social));
		socialField.requestFocus();
		socialField.requestFocusFromTouch();
		socialField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				sp.value.url = s.toString();
				_dirty = true;
			}
		});
		final View row = v;
		ImageButton del = v.findViewById(R.id.delete);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(row);
				undoView = row;
				undoObject = sp;
				new UndoBar.Builder(SigCapEditActivity.this)
						.setMessage("1 social profile deleted.")
						.setListener(new UndoBar.Listener() {
							@Override
							public void onUndo(Parcelable parcelable) {
								_scrollContent.removeView(undoView);
								_scrollContent.addView(undoView, undoPos);
								contactBean.socialProfiles.add((CBSocialProfileBean) undoObject);
							}

							@Override
							public void onHide() {
							}
						}).setStyle(UndoBar.Style.KITKAT).create().show();
				// Same delete and undo flow, on the socialProfiles list.
				contactBean.socialProfiles.remove(sp);
				_scrollContent.removeView(row);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});
		final Spinner spinner = v.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(SigCapEditActivity.this, R.array.social_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// profileType is looked up upper-cased; saveSBCContact later compares it ignoring case.
		spinner.setSelection(sp.value.profileType != null ? adapter.getPosition(sp.value.profileType.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				sp.value.profileType = ((String) parentView.getItemAtPosition(position)).toLowerCase();
				// Same initial-call counting, with countSocials against the socialProfiles list
				// size.
				if (countSocials > (contactBean.socialProfiles.size() - 1)) {
					_dirty = true;
				}
				countSocials++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return v;
	}

	/**
	 * Same add flow, on the socialProfiles list.
	 */
	private View inflateAddNewSocialRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_children++);
		Button addnew = v.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int pos = _scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.socialProfiles == null) {
					contactBean.socialProfiles = new ArrayList<CBSocialProfileBean>();
				}
				CBSocialProfileBean sp = new CBSocialProfileBean();
				sp.sourceContexts.add(USER_ENTERED);
				contactBean.socialProfiles.add(sp);
				inflateSocialRow(contactBean.socialProfiles.get(contactBean.socialProfiles.size() - 1), pos);
			}
		});
		return v;
	}

	/**
	 * Copies a contact into a new card in the app's local data store as typed scan items and
	 * returns the card id; a null contact returns -1 and no card is created.
	 */
	private long saveSBCContact(CBContactBean contact) {
		if (contact == null) {
			return -1;
		}
		BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();
		long cardId = dataStore.createNewBizcard();
		// The name item is added only when the combined name is non-empty.
		if (!CommonUtils.isEmpty(contact.getName())) {
			dataStore.addCardScanItem(cardId, new ScanItem(contact.getName(), ScanItem.Type.OCRElementTypeFirstNameLastName));
		}
		if (contact.jobs != null && contact.jobs.size() > 0) {
			// Each job can add a title item and a company item; a job with neither adds nothing.
			for (CBContactJobBean job : contact.jobs) {
				if (job.value != null && !CommonUtils.isEmpty(job.value.title)) {
					dataStore.addCardScanItem(cardId, new ScanItem(job.value.title, ScanItem.Type.OCRElementTypeTitle));
				}
				if (job.value != null && !CommonUtils.isEmpty(job.value.organization)) {
					dataStore.addCardScanItem(cardId, new ScanItem(job.value.organization, ScanItem.Type.OCRElementTypeCompany));
				}
			}
		}
		if (contact.emails != null && contact.emails.size() > 0) {
			for (CBEmailBean email : contact.emails) {
				// Only emails typed "work" are copied; a null type becomes "", which matches no
				// case, so untyped emails are skipped too.
				switch (email.type != null ? email.type : "") {
					case "work":
						dataStore.addCardScanItem(cardId, new ScanItem(email.value, ScanItem.Type.OCRElementTypeEmailWork));
						break;
				}
			}
		}
		if (contact.urls != null && contact.urls.size() > 0) {
			for (CBUrlBean url : contact.urls) {
				// Websites follow the same rule: only "work" ones are copied.
				switch (url.type != null ? url.type : "") {
					case "work":
						dataStore.addCardScanItem(cardId, new ScanItem(url.value, ScanItem.Type.OCRElementTypeURL));
						break;
				}
			}
		}
		if (contact.phones != null && contact.phones.size() > 0) {
			for (CBPhoneBean phone : contact.phones) {
				// Every phone is copied: "work", "work mobile" and "work fax" map to their own
				// item types, and any other or missing type falls into the default. Example:
				// "home" becomes an other-phone item.
				switch (phone.type != null ? phone.type : "") {
					case "work":
						dataStore.addCardScanItem(cardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneWork));
						break;
					case "work mobile":
						dataStore.addCardScanItem(cardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneCell));
						break;
					case "work fax":
						dataStore.addCardScanItem(cardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneFax));
						break;
					default:
						dataStore.addCardScanItem(cardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneOther));
						break;
				}
			}
		}
		if (contact.addresses != null && contact.addresses.size() > 0) {
			for (CBAddressBean address : contact.addresses) {
				// Street lines are joined with ", " only when both are present. Example: "1 Main
				// St" and "Suite 2" give "1 Main St, Suite 2"; with only the second line there is
				// no leading comma. The address item is added even when the result is empty.
				String addr = "";
				if (!CommonUtils.isEmpty(address.value.address1)) {
					addr += address.value.address1;
				}
				if (!CommonUtils.isEmpty(address.value.address2)) {
					addr += (addr.isEmpty() ? "" : ", ") + address.value.address2;
				}
				// The address's list index goes with each of its parts, so city, state, zip and
				// country items carry the same number as their street item.
				dataStore.addCardScanItem(cardId, new ScanItem(addr, ScanItem.Type.OCRElementTypeAddress, contact.addresses.indexOf(address)));
				if (!CommonUtils.isEmpty(address.value.city)) {
					dataStore.addCardScanItem(cardId, new ScanItem(address.value.city, ScanItem.Type.OCRElementTypeCity, contact.addresses.indexOf(address)));
				}
				String state = address.value.stateOrProvince;
				if (!CommonUtils.isEmpty(state)) {
					dataStore.addCardScanItem(cardId, new ScanItem(state, ScanItem.Type.OCRElementTypeState, contact.addresses.indexOf(address)));
				}
				if (!CommonUtils.isEmpty(address.value.postalCode)) {
					dataStore.addCardScanItem(cardId, new ScanItem(address.value.postalCode, ScanItem.Type.OCRElementTypeZipCode, contact.addresses.indexOf(address)));
				}
				String country = address.value.countryName;
				// A missing country is derived from the state; with neither, no country item is
				// added.
				if (CommonUtils.isEmpty(country) && !CommonUtils.isEmpty(state)) {
					country = CommonUtils.getCountryForState(state);
				}
				if (!CommonUtils.isEmpty(country)) {
					dataStore.addCardScanItem(cardId, new ScanItem(country, ScanItem.Type.OCRElementTypeCountry, contact.addresses.indexOf(address)));
				}
			}
		}
		if (contact.socialProfiles != null && contact.socialProfiles.size() > 0) {
			for (CBSocialProfileBean socialProfile : contact.socialProfiles) {
				// Skype, Twitter and LinkedIn profiles are matched ignoring case; other profile
				// types are not copied.
				if ("Skype".equalsIgnoreCase(socialProfile.value.profileType)) {
					dataStore.addCardScanItem(cardId, new ScanItem(socialProfile.value.url, ScanItem.Type.OCRElementTypeSkype));
				} else if ("Twitter".equalsIgnoreCase(socialProfile.value.profileType)) {
					dataStore.addCardScanItem(cardId, new ScanItem(socialProfile.value.url, ScanItem.Type.OCRElementTypeTwitter));
				} else if ("Linkedin".equalsIgnoreCase(socialProfile.value.profileType)) {
					dataStore.addCardScanItem(cardId, new ScanItem(socialProfile.value.url, ScanItem.Type.OCRElementTypeLinkedin));
				}
			}
		}
		// The finished card is moved to folder 997 before its id is returned.
		dataStore.moveCardToFolder(cardId, 997L);
		return cardId;
	}

	/**
	 * Opens the export for the new cards: the batch screen with the whole id list when there are
	 * several, the single-card screen with card_id otherwise. Both get the export_esc and
	 * hide_success_model flags and are started for a result, so onActivityResult closes this
	 * screen afterward. Failures while building or starting the intent are only logged and the
	 * screen stays open.
	 */
	private void saveSFCaptures(ArrayList<Long> cardIds) {
		try {
			Intent intent;
			// The caller passes a non-empty list, so the single-card branch always has an element
			// 0.
			if (cardIds.size() > 1) {
				intent = new Intent(SigCapEditActivity.this, SalesforceBatchExportScreen.class);
				intent.putExtra("cardIds", cardIds);
			} else {
				intent = new Intent(SigCapEditActivity.this, SalesForceActivity.class);
				intent.putExtra("card_id", cardIds.get(0).longValue());
			}
			intent.putExtra("export_esc", true);
			intent.putExtra("hide_success_model", true);
			startActivityForResult(intent, REQUESTCODE_SALESFORCE_EXPORT);
		} catch (Exception ex) {
			Log.d("log.circleback", ex.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_dirty) {
				showDiscardAlert();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Discard closes the screen 100 ms after the click through a Handler on the current thread's
	 * looper, without sending any edits; Cancel does nothing beyond the dialog closing itself.
	 */
	private void showDiscardAlert() {
		new AlertDialog.Builder(this)
				.setPositiveButton(CBFont.getMuseo300Font(R.string.discard), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 100);
					}
				})
				.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setTitle(CBFont.getMuseo700Font(R.string.discard_alert))
				.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the export screen, including a cancel, ends with RESULT_OK because the
		// contact was saved before the export opened; other request codes are ignored.
		switch (requestCode){
			case REQUESTCODE_SALESFORCE_EXPORT : {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
