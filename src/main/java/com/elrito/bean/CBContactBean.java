/*
 * Serializable contact record with public name, id and flag fields and one list per kind of
 * detail, each list starting out empty rather than null. Its getters turn these fields into
 * display text: a joined full name, the company and title of the first job, the city and state of
 * the first address, and all notes joined line by line.
 */
package com.elrito.bean;

import com.fenbetec.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class CBContactBean implements Serializable {

    public String contactId;
	public String syncStagingId;
	public String suggestionId;
	public String userId;
	public long createdOn;
	public long updatedOn;
    public boolean isConsolidated;
	public boolean isFromContactAndNotStored;
	public boolean isUnmergeable;
	public boolean isManuallyMerged;
    public String prefix;
    public String firstName;
	public String middleName;
    public String lastName;
	public String suffix;
	public String nickname;
    public ArrayList<CBExternalSourceBean> externalSources = new ArrayList<CBExternalSourceBean>();
	public CBExternalSourceBean externalSourceInfo;
    public ArrayList<CBContactJobBean> jobs = new ArrayList<CBContactJobBean>();
	public ArrayList<CBEmailBean> emails = new ArrayList<CBEmailBean>();
	public ArrayList<CBPhoneBean> phones = new ArrayList<CBPhoneBean>();
	public ArrayList<CBAddressBean> addresses = new ArrayList<CBAddressBean>();
	public ArrayList<CBSocialProfileBean> socialProfiles = new ArrayList<CBSocialProfileBean>();
	public ArrayList<CBImBean> ims = new ArrayList<CBImBean>();
	public ArrayList<CBNoteBean> notes = new ArrayList<CBNoteBean>();
	public ArrayList<CBUrlBean> urls = new ArrayList<CBUrlBean>();
	public ArrayList<CBExternalModifiedDateBean> externalModifiedDates = new ArrayList<CBExternalModifiedDateBean>();
	public ArrayList<CBIgnoredFieldBean> ignoredFields = new ArrayList<CBIgnoredFieldBean>();
	public ArrayList<CBExternalSourceInfoBean> externalSourceInfoList = new ArrayList<CBExternalSourceInfoBean>();
	public boolean allNew;
	public boolean isDuplicateInSource;
	public CBProfileBean profile;
    public String myContactId;
    public boolean isEmailScanContact;

	/**
	 * Entry type for externalModifiedDates, pairing a type string with a long value, a starred
	 * flag and the source contexts it applies to.
	 */
	public static class CBExternalModifiedDateBean implements Serializable {

		public String type;
		public ArrayList<String> sourceContexts = new ArrayList<String>();
		public long value;
		public boolean starred;
	}

	/**
	 * A part that CommonUtils.isEmpty rejects is dropped together with its space, and every part
	 * but suffix keeps a trailing space, so firstName Ann and lastName Lee with no suffix give
	 * "Ann Lee ".
	 */
	public String getName() {
		return String.format("%s%s%s%s%s",
                !CommonUtils.isEmpty(prefix) ? prefix + " " : "",
                !CommonUtils.isEmpty(firstName) ? firstName + " " : "",
                !CommonUtils.isEmpty(middleName) ? middleName + " " : "",
                !CommonUtils.isEmpty(lastName) ? lastName + " " : "",
                !CommonUtils.isEmpty(suffix) ? suffix : "");
	}

	/**
	 * Only the first job is read: no jobs gives an empty string, while a first job with no
	 * organization gives null. getTitle follows the same rule.
	 */
	public String getCompany() {
		return jobs != null && jobs.size() > 0 ? jobs.get(0).value.organization : "";
	}

	public String getTitle() {
		return jobs != null && jobs.size() > 0 ? jobs.get(0).value.title : "";
	}

	/**
	 * As with the job getters, only the first address counts and an empty list yields an empty
	 * string.
	 */
	public String getCity() {
		return addresses != null && addresses.size() > 0 ? addresses.get(0).value.city : "";
	}

	public String getState() {
		return addresses != null && addresses.size() > 0 ? addresses.get(0).value.stateOrProvince : "";
	}

	/**
	 * A newline is added only once the result is non-empty, so notes a and b give a, a newline,
	 * then b, with no leading newline.
	 */
	public String getNotes() {
		String notesString = "";
		if (notes != null && notes.size() > 0) {
			for (CBNoteBean n : notes) {
				notesString += ((CommonUtils.isEmpty(notesString) ? "" : "\n") + n.value);
			}
		}
		return notesString;
	}
}
