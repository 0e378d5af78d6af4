/*
 * Holds the app-wide card helpers. It sorts and groups cards into a list with letter headers for
 * display, and filters that list for search. It writes one stored card into the device address
 * book as a single batch of Contacts Provider inserts, then opens the new contact for editing. It
 * keeps a per-day update marker in SharePrefsDataProvider: saveLastUpdateDate writes it, and
 * isDayComplete reads it with the same date pattern. It also turns a repeating alarm for
 * HTJobService on or off depending on the count of cards awaiting transcription, and starts
 * background work in coroutines or the transcription service.
 */
package com.utility

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.provider.ContactsContract
import com.domain.htjobScheduler.HTJobService
import com.fenbetec.BizCard
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.ScanItem
import com.fenbetec.manualtranscription.HTranscriptionService
import com.fenbetec.request.SBCPortalRequests
import com.fenbetec.salesforce.SharePrefsDataProvider
import com.fenbetec.util.SBCLog
import com.utility.glide.ImageLoader
import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Utility {
    //generate list with header
    fun getListWithHeaders(cards: List<BizCard>, sortType: Int): List<BizCard> {
        // Sorts by sortType. For name and company sorts, it puts a header card before each
        // non-empty letter group and ends with a "#" group. Example for sortType 0 with "Alice",
        // "Bob" and "7even": sorting gives 7even, Alice, Bob, and the output is A, Alice, B, Bob,
        // #, 7even.
        val listWithHeaders: ArrayList<BizCard> = arrayListOf()
        // Ñ has its own group between N and O. The letters are tested in array order, so the order
        // of groups in the output follows this array.
        val headerArray =
            arrayOf(
                "A",
                "B",
                "C",
                "D",
                "E",
                "F",
                "G",
                "H",
                "I",
                "J",
                "K",
                "L",
                "M",
                "N",
                "Ñ",
                "O",
                "P",
                "Q",
                "R",
                "S",
                "T",
                "U",
                "V",
                "W",
                "X",
                "Y",
                "Z"
            )


        // 0/1: name, 2/3: creation date, 4/5: company (ascending/descending)
        val sortedCards =
            when (sortType) {
                // These sorts use natural String order, which is case-sensitive. So "bob" sorts
                // after "Zed" even though the letter grouping below ignores case.
                0 -> {
                    cards.sortedBy { it.nameAsOnCard }
                }
                1 -> {
                    cards.sortedByDescending { it.nameAsOnCard }
                }
                2 -> {
                    cards.sortedBy { it.creationDate }
                }
                3 -> {
                    cards.sortedByDescending { it.creationDate }
                }
                4 -> {
                    cards.sortedBy { it.company }
                }
                5 -> {
                    cards.sortedByDescending { it.company }
                }
                else -> {
                    cards.sortedBy { it.nameAsOnCard }
                }
            }

        // Reversing makes the header loop run from Z to A for descending sorts, so the group order
        // matches the descending card order.
        if (sortType == 1 || sortType == 5)
            headerArray.reverse()


        if (sortType == 0 || sortType == 1 ||
            sortType == 4 || sortType == 5
        ) {
            // Each letter scans the whole sorted list, which makes 27 passes. The filter keeps the
            // sorted order inside each group.
            headerArray.indices.forEach { i ->
                val headerCard = headerArray[i]
                val headerCards =
                    sortedCards.filter {
                        val name =
                            if (sortType == 4 || sortType == 5)
                                it.company
                            else
                                it.nameAsOnCard
                        name.startsWith(headerCard, ignoreCase = true)
                    }

                // A header is added only when its group has cards, so letters with no cards get no
                // header. Adding an empty group adds nothing.
                if (headerCards.isNotEmpty())
                    listWithHeaders.add(BizCard(true, headerCard))
                listWithHeaders.addAll(headerCards)
            }

            // get the cards with empty names or names under no letter and add to a # header group
            val emptyNameCards = sortedCards.filter {
                val name =
                    if (sortType == 4 || sortType == 5)
                        it.company
                    else
                        it.nameAsOnCard
                // Cards whose key is empty or starts with no header letter (a digit, a symbol or an
                // accented letter) go under a single "#" header after all letter groups, in either
                // sort direction.
                headerArray.none { letter -> name.startsWith(letter, ignoreCase = true) } && !it.isHeader()
            }

            if (emptyNameCards.isNotEmpty())
                listWithHeaders.add(BizCard(true, "#"))
            listWithHeaders.addAll(emptyNameCards)
        } else {
            // don't add headers if it's not sorted by name or company
            val nonHeadersCards = sortedCards.filter { !it.isHeader() }
            listWithHeaders.addAll(nonHeadersCards)
        }



        return listWithHeaders
    }

    //search card
    fun searchFromCards(cards: List<BizCard>, searchKey: String): List<BizCard> {
        // Keeps each non-header card whose name, company or job title contains searchKey, ignoring
        // case, in input order. An empty searchKey matches every non-header card, because any
        // string contains "".
        val searchedValues = arrayListOf<BizCard>()
        val listWithoutHeaders = cards.filter { !it.isHeader() }
        listWithoutHeaders.forEach {
            if (it.nameAsOnCard.contains(searchKey, ignoreCase = true)
                || it.company.contains(searchKey, ignoreCase = true)
                || it.jobTitle.contains(searchKey, ignoreCase = true)
            ) {
                searchedValues.add(it)
            }

        }

        return searchedValues
    }


    /**
     * When the batch insert fails and createContactEntry returns null, no editor is opened.
     */
    fun insertCardIntoAddressBook(context: Context, cardId: Long) {
        val index = createContactEntry(context, cardId)
        index?.let {
            context.startActivity(
                Intent(
                    Intent.ACTION_EDIT,
                    it
                )
            )
        }
    }


    /**
     * Create a new contact using the Contacts Provider.
     *
     * @param context the context used to access the content resolver
     */
    private fun createContactEntry(context: Context, cardIdToSave: Long): Uri? {
        // Creates a contact entry from the stored card values, using the contacts provider.

        // An operations list for creating a new contact
        val contactOperationList = arrayListOf<ContentProviderOperation>()


        // All operations are collected in memory and applied at the end with one applyBatch call.
        // Each card field becomes its own data row, and each row refers back to operation 0.
        val bizCard = BizCard.instance(cardIdToSave)
        val card = BizCard.instance(cardIdToSave)
        val name = card.bizCardName
        // The raw contact comes first, so that every data row's back reference 0 points at it.
        contactOperationList.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )
        // Each data row starts from a new builder, so that it carries no column of an earlier row.
        fun dataRow() =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
        // The name row takes the display, family and given names from bizCardName. Each is trimmed
        // of characters at or below a space, and "" is used when a part is null.
        var builder = dataRow()

        // name
        contactOperationList.add(
            builder.withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            )
                .withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    name.displayName?.trim { it <= ' ' } ?: ""
                )
                .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            name.lastName?.trim { it <= ' ' } ?: "")
                .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            name.firstName?.trim { it <= ' ' } ?: ""
                ).build()
        )

        // Now create data kinds for the contact

        // notes
        contactOperationList.add(
            dataRow().withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
            )
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, bizCard.notes)
                .build()
        )

        // phones and emails
        val phoneAndEmailList = bizCard.scannedItems.filter { it.type in listOf(
            ScanItem.Type.OCRElementTypePhoneNumber,
            ScanItem.Type.OCRElementTypePhoneHome,
            ScanItem.Type.OCRElementTypePhoneWork,
            ScanItem.Type.OCRElementTypePhoneCell,
            ScanItem.Type.OCRElementTypePhoneFax,
            ScanItem.Type.OCRElementTypePhoneOther,
            ScanItem.Type.OCRElementTypeEmailAddress,
            ScanItem.Type.OCRElementTypeEmailWork,
            ScanItem.Type.OCRElementTypeEmailHome,
        ) }


        // Only the phone and email types kept by the filter above reach this point, so the mapping
        // helpers return non-null values for them. Items with a null type are skipped by let.
        // Repeated numbers or addresses give repeated rows.
        phoneAndEmailList.forEach { phoneObj ->
             phoneObj.type?.let { type ->
                contactOperationList.add(
                    dataRow().withValue(ContactsContract.Data.MIMETYPE, getContactsMimeType(type))
                        .withValue(getConactsDataType(type), phoneObj.data)
                        .withValue(getContactsMetaType(type), getContactsType(type))
                        .build()
                )
            }
        }

        // organization and job title
        builder = dataRow().withValue(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        )
            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, bizCard.company)
        // Only the first title item is used, because break stops at it. The organization row is
        // added even when the card has no title or department.
        for (type in bizCard.scannedItems) {
            if (type.type === ScanItem.Type.OCRElementTypeTitle) {
                builder.withValue(
                    ContactsContract.CommonDataKinds.Organization.TITLE,
                    type.data
                )

                break
            }
        }

        // department
        for (type in bizCard.scannedItems) {
            // As with the title, only the first department item is taken.
            if (type.type === ScanItem.Type.OCRElementTypeDepartment) {
                builder.withValue(
                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                    type.data
                )

                break
            }
        }
        contactOperationList.add(builder.build())

        // website
        for (type in bizCard.scannedItems) {
            val categoryType = type.type
            // Each item whose type reports isUrl becomes a separate website row, so a card can
            // give several.
            if (!categoryType.isUrl())
                continue

            val data = type.data
            contactOperationList.add(
                dataRow().withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                )
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, data)
                    .build()
            )
        }


        // address
        builder = dataRow().withValue(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        )

        // A single postal row gathers every address part. For country, region, postcode and city,
        // withValue on the same key replaces the earlier value. So when a kind occurs more than
        // once, the last item in scannedItems wins, whether it is home or work.
        val addressList = arrayListOf<ScanItem>()
        for (scanType in bizCard.scannedItems) {
            // Null types are skipped here because the when below uses a non-null assertion.
            if (scanType.type == null) continue
            when (scanType.type!!) {
                ScanItem.Type.OCRElementTypeAddressHome,
                ScanItem.Type.OCRElementTypeAddressWork,
                ScanItem.Type.OCRElementTypeAddress ->
                    addressList.add(scanType)

                ScanItem.Type.OCRElementTypeCountry,
                ScanItem.Type.OCRElementTypeCountryHome,
                ScanItem.Type.OCRElementTypeCountryWork ->
                    builder.withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                        scanType.data
                    )

                ScanItem.Type.OCRElementTypeState,
                ScanItem.Type.OCRElementTypeStateCodeUS,
                ScanItem.Type.OCRElementTypeStateHome,
                ScanItem.Type.OCRElementTypeStateWork ->
                    builder.withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        scanType.data
                    )

                ScanItem.Type.OCRElementTypeZipCode,
                ScanItem.Type.OCRElementTypeZipCodeHome,
                ScanItem.Type.OCRElementTypeZipCodeWork ->
                    builder.withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        scanType.data
                    )
                ScanItem.Type.OCRElementTypeCity,
                ScanItem.Type.OCRElementTypeCityHome,
                ScanItem.Type.OCRElementTypeCityWork ->
                    builder.withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        scanType.data
                    )

                else -> {
                }
            }
        }

        // Street is set only when at least one address item exists. All such items are joined into
        // one value.
        if (addressList.isNotEmpty())
            builder.withValue(
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                combineStreets(addressList)
            )

        // The postal row is added even when the card has no address items, and then it carries
        // only its MIME type.
        contactOperationList.add(builder.build())

        // photo
        val cardImage = bizCard.cardImage
        if (cardImage != null) {
            // The card image is compressed to JPEG at quality 50 into memory and stored as the
            // contact's photo bytes.
            val stream = ByteArrayOutputStream()
            cardImage.compress(Bitmap.CompressFormat.JPEG, 50, stream)
            contactOperationList.add(
                dataRow().withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                )
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                    .build()
            )
        }

        // Any exception from applyBatch is logged and swallowed, and the caller then gets null.
        try {
            val results = context.contentResolver.applyBatch(
                ContactsContract.AUTHORITY,
                contactOperationList
            )
            // The first result belongs to the first operation (the raw contact). Its URI is what
            // insertCardIntoAddressBook opens for editing.
            return results[0].uri
        } catch (e: Exception) {
            SBCLog.i("Error to Save contacts: $e")
        }

        return null
    }

    /**
     * Joins the data of the street items with newlines, in list order. For example, items "a" and
     * "b" give "a\nb", and an empty list gives "".
     */
    private fun combineStreets(streets: List<ScanItem>): String {
        val sb = StringBuilder()
        var isFirst = true
        for (street in streets) {
            if (!isFirst) {
                sb.append("\n")
            }

            isFirst = false
            sb.append(street.data)
        }
        val sbs = sb.toString()

        return sbs
    }


    /**
     * Picks the data kind for a phone or email item and returns null for any other type.
     */
    private fun getContactsMimeType(type: ScanItem.Type): String? {
        return when (type) {
            ScanItem.Type.OCRElementTypePhoneNumber,
            ScanItem.Type.OCRElementTypePhoneHome,
            ScanItem.Type.OCRElementTypePhoneWork,
            ScanItem.Type.OCRElementTypePhoneCell,
            ScanItem.Type.OCRElementTypePhoneFax,
            ScanItem.Type.OCRElementTypePhoneOther ->
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            ScanItem.Type.OCRElementTypeEmailAddress,
            ScanItem.Type.OCRElementTypeEmailHome,
            ScanItem.Type.OCRElementTypeEmailWork ->
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE

            else -> null
        }
    }

    /**
     * Names the column that holds the label of a phone or email row. Email.TYPE and Phone.TYPE
     * both come from the common TYPE column of ContactsContract, so one name serves both kinds.
     */
    private fun getContactsMetaType(type: ScanItem.Type): String? {
        return when (type) {
            ScanItem.Type.OCRElementTypePhoneNumber,
            ScanItem.Type.OCRElementTypePhoneHome,
            ScanItem.Type.OCRElementTypePhoneWork,
            ScanItem.Type.OCRElementTypePhoneCell,
            ScanItem.Type.OCRElementTypePhoneFax,
            ScanItem.Type.OCRElementTypePhoneOther,
            ScanItem.Type.OCRElementTypeEmailAddress,
            ScanItem.Type.OCRElementTypeEmailHome,
            ScanItem.Type.OCRElementTypeEmailWork ->
                ContactsContract.CommonDataKinds.Email.TYPE

            else -> null
        }
    }

    /**
     * Names the column for the value itself: the phone number for phone types and the address for
     * email types.
     */
    private fun getConactsDataType(type: ScanItem.Type) : String? {
        return when (type) {
            ScanItem.Type.OCRElementTypePhoneNumber,
            ScanItem.Type.OCRElementTypePhoneHome,
            ScanItem.Type.OCRElementTypePhoneWork,
            ScanItem.Type.OCRElementTypePhoneCell,
            ScanItem.Type.OCRElementTypePhoneFax,
            ScanItem.Type.OCRElementTypePhoneOther ->
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ScanItem.Type.OCRElementTypeEmailAddress,
            ScanItem.Type.OCRElementTypeEmailHome,
            ScanItem.Type.OCRElementTypeEmailWork ->
                ContactsContract.CommonDataKinds.Email.ADDRESS

            else -> null
        }
    }

    /**
     * Gives the label stored in the column named by getContactsMetaType. The generic phone number
     * and the generic email address both count as work, and fax maps to work fax. Types without a
     * label give null.
     */
    private fun getContactsType(type: ScanItem.Type): Int? {
        return when (type) {
            ScanItem.Type.OCRElementTypePhoneHome ->
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME

            ScanItem.Type.OCRElementTypePhoneNumber,
            ScanItem.Type.OCRElementTypePhoneWork ->
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK

            ScanItem.Type.OCRElementTypePhoneCell ->
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            ScanItem.Type.OCRElementTypePhoneFax ->
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
            ScanItem.Type.OCRElementTypePhoneOther ->
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER

            ScanItem.Type.OCRElementTypeEmailAddress,
            ScanItem.Type.OCRElementTypeEmailWork ->
                ContactsContract.CommonDataKinds.Email.TYPE_WORK

            ScanItem.Type.OCRElementTypeEmailHome ->
                ContactsContract.CommonDataKinds.Email.TYPE_HOME
            else -> null
        }
    }

    /**
     * Stores today's date as month-day-year text in the US locale. isDayComplete parses it with
     * the same pattern, so the two patterns must stay identical.
     */
    fun saveLastUpdateDate() {

        val sdf = SimpleDateFormat("MM-dd-yyyy", Locale.US)
        val currentDate = sdf.format(Date())
        SharePrefsDataProvider.getInstance().setLastUpdateDAte(currentDate)


    }

    /**
     * Compares whole days. Both values parse to midnight, because the current date is formatted
     * and reparsed to drop the time. The result is true once a later calendar day has begun since
     * the last save. A save made earlier today gives false.
     */
    fun isDayComplete(): Boolean {
        val simpleDateFormat = SimpleDateFormat("MM-dd-yyyy",Locale.US)
        try {
            val lastUpdatedDate = simpleDateFormat.parse(
                SharePrefsDataProvider.getInstance().lastUpdateDate
            )
            val currentDate =
                simpleDateFormat.parse(simpleDateFormat.format(Date()))
            return currentDate.after(lastUpdatedDate)


        } catch (e: ParseException) {
        }
        // When the stored text cannot be parsed, the day counts as complete.
        return true
    }


    /**
     * Keeps the alarm on while any card awaits transcription and cancels it when none do. The
     * first firing is due at once, because the trigger time is now.
     */
    fun scheduleJob() {

        val runningTranscriptionPendingCards = ScanBizCardApplication.getInstance().dataStore.numberOfTranscriptionPendingCards
        val alarmManager =
            ScanBizCardApplication.getInstance().applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent: Intent = Intent(
            ScanBizCardApplication.getInstance().applicationContext,
            HTJobService::class.java)

        // Request code 0 with the same explicit intent makes this PendingIntent match the one
        // built in unScheduleJob, so cancel finds the alarm. Setting again with an equal
        // PendingIntent replaces the earlier alarm rather than adding a second one.
        val service =
            PendingIntent.getService(
                ScanBizCardApplication.getInstance().applicationContext,
                0,
                intent,
                0
            )
        if ( runningTranscriptionPendingCards > 0) {
            // repeats every five minutes
            alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                300000L,
                service
            )
            SBCLog.d("Human Transcription Scheduler Scheduled....")
        } else {
            SBCLog.d("Human Transcription Unscheduled....")
            alarmManager.cancel(service)
        }


    }

    /**
     * Cancels the transcription alarm whatever the count of pending cards.
     */
    fun unScheduleJob() {
        SBCLog.d("Human Transcription Unscheduled....")
        val alarmManager =
            ScanBizCardApplication.getInstance().applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent: Intent = Intent(
            ScanBizCardApplication.getInstance().applicationContext,
            HTJobService::class.java)

        val service =
            PendingIntent.getService(
                ScanBizCardApplication.getInstance().applicationContext,
                0,
                intent,
                0
            )
        alarmManager.cancel(service)

    }

    // starts the transcription service unless it is already running in the foreground
    fun fetchCards() {
        // Handler() binds to the calling thread's Looper and throws on a thread without one. The
        // check and the service start run later on that same thread.
        val handler = Handler()
        handler.post {
            val context = ScanBizCardApplication.getInstance().applicationContext
            if (!isServiceRunningForeground(context)) {
                val serviceIntent =
                    Intent(context, HTranscriptionService::class.java)
                context.startService(serviceIntent)
            }


        }
    }

    /**
     * Looks for HTranscriptionService by class name among the running services and returns the
     * foreground flag of the first match. It returns false when the service is not listed or the
     * manager is unavailable.
     */
    internal fun isServiceRunningForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        manager?.let {
            for (service in it.getRunningServices(Integer.MAX_VALUE)) {
                if (HTranscriptionService::class.java.name == service.service.className) {
                    return service.foreground
                }
            }
        }
        return false
    }

    /**
     * Runs the upload in a new scope on the IO dispatcher and keeps no handle, so the caller
     * cannot wait for it or cancel it, and gets no error back.
     */
    fun uploadCards() {
        CoroutineScope(Dispatchers.IO).launch {
            SBCPortalRequests.updateCards()
        }
    }

    /**
     * Loads images the same way: key and url are passed on unchanged, and the caller keeps no
     * handle to the work.
     */
    fun createImagesFromUrls(key: Long, url: String) {
        CoroutineScope(Dispatchers.IO).launch {
            ImageLoader.createImagesFromUrl(key, url)
        }
    }

    /**
     * Adds the new note under a separator line unless the old note already contains it as a
     * substring. For example, "a " and "b" give "a\n#######\nb". A null old note returns the new
     * one untrimmed, and the containment check also uses the untrimmed new note.
     */
    fun getMergedNote(oldNote: String?, newNote: String): String? {
        if (oldNote == null) {
            return newNote
        }
        if (!oldNote.contains(newNote)) {
            return oldNote.trim() + "\n#######\n" + newNote.trim()
        }
        return oldNote
    }
}
