/*
 * Turns rows of a device phone-contact cursor into jids built from each number's E.164 form, and
 * collects them in shared lists that every call to processRetrievedContact resets. For each usable
 * row, getContactMobileNumber first has addContacts build a Roster and Vcard (merging any stored
 * roster), then records a LocalContact. When two rows give the same jid, the entry whose display
 * name sorts first by String.compareTo replaces the earlier one in all three lists. After the
 * cursor is read, the rosters and vcards are inserted in bulk. removeSyncedContacts is a separate
 * pass over stored chat rosters.
 */
package com.talvotra.utils

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract

import com.contus.flycommons.Constants
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.talvotra.FlyDatabaseManager
import com.talvotra.model.Roster
import com.talvotra.model.Vcard
import com.talvotra.models.LocalContact

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

/**
 * Utility class for handling all the Contact number operations .
 */
object DeviceContactOperation {

    /**
     * Variable used to hold class name
     */
    private val TAG = DeviceContactOperation::class.java.simpleName

    /**
     * Contains last logged in user jid
     */
    private lateinit var userJid: String

    /**
     * Contains contact user names without commas
     */
    private val userNameList = ArrayList<String>()

    /**
     * Contains List of rosters
     */
    private lateinit var rosterList: MutableList<Roster>

    /**
     * Contains List of vcards
     */
    private lateinit var vcardList: MutableList<Vcard>

    /**
     * Contains List of mobile number
     */
    private lateinit var mobileNumberList: MutableList<LocalContact>

    /**
     * Processes the mobile contacts
     * @param phoneContacts Cursor
     * @param context Context
     * @return List of local contacts
     */
    suspend fun processRetrievedContact(phoneContacts: Cursor, context: Context, isFirstTime: Boolean): List<LocalContact> {
        // The lists are shared fields used by the private helpers, so they are replaced here to
        // drop entries left from a previous call.
        mobileNumberList = ArrayList()
        rosterList = ArrayList()
        vcardList = ArrayList()
        userNameList.clear()
        userJid = Prefs.getString("sender_user_jid")
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        var updatedMobileNumber: String
        var phoneNumber: Phonenumber.PhoneNumber? = null
        var replaceall: String? = null
        var mobileNumber: String?
        var countryCode: String
        // "IN" is the default region for numbers written without an international prefix, unless a
        // country code is stored in Prefs.
        countryCode = "IN"
        if (Prefs.getString("countryCode").isNotEmpty()) {
            countryCode = Prefs.getString("countryCode")
        }
        val columnIndex = phoneContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        val columnIndex2 = phoneContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
        while (phoneContacts.moveToNext()) {
            mobileNumber = phoneContacts.getString(columnIndex)
            if (!mobileNumber.isNullOrEmpty()) {
                // Rows whose number begins with "*" are logged and skipped before any parsing.
                if (mobileNumber.startsWith("*")) {
                    LogMessage.d(TAG, "Invalid PhoneNumber: $mobileNumber")
                    continue
                }
                val name = phoneContacts.getString(columnIndex2)
                try {
                    // A leading "00" international prefix becomes "+", so "00919876543210" turns
                    // into "+919876543210".
                    replaceall = mobileNumber.replace("^00+".toRegex(), "+")
                    // Leading zeros of a national number are then stripped, so "09876543210"
                    // becomes "9876543210" and is parsed against the default region, giving
                    // country code 91 for "IN".
                    updatedMobileNumber = replaceall.replace("^0+".toRegex(), "")
                    phoneNumber = phoneUtil.parse(updatedMobileNumber, countryCode)
                    val phCode = phoneNumber.countryCode
                    val regionCode = phoneUtil.getRegionCodeForCountryCode(phCode)
                    // Re-parses the national digits under the main region for the detected country
                    // code, so the number is validated against that region rather than the default
                    // one.
                    phoneNumber = phoneUtil.parse(phoneUtil.getNationalSignificantNumber(phoneNumber), regionCode)
                    getContactMobileNumber(name, phoneUtil, phoneNumber, isFirstTime)
                } catch (e: Exception) {
                    // A parse failure is logged and only that row is skipped; the loop continues.
                    LogMessage.e("Contus Fly", e)
                }
            }
        }
        phoneContacts.close()
        // vcardList grows in step with rosterList, so testing one list covers both inserts.
        if (rosterList.isNotEmpty()) {
            FlyDatabaseManager.ROSTER.insertRosterList(rosterList)
            FlyDatabaseManager.VCARD.insertVcardList(vcardList)
        } else {
            LogMessage.d(TAG, "No new contacts found")
        }
        // The result holds one LocalContact per jid and leaves out the signed-in user's own
        // number.
        return mobileNumberList
    }

    /**
     * Gets the contact mobile number
     * @param name String
     * @param phoneUtil PhoneNumberUtil
     * @param phoneNumber PhoneNumber
     */
    private fun getContactMobileNumber(name: String, phoneUtil: PhoneNumberUtil, phoneNumber: Phonenumber.PhoneNumber, isFirstTime: Boolean) {
        var nameFrom: String
        if (phoneUtil.isValidNumber(phoneNumber)) {
            if (name.isNotEmpty()) {
                // E.164 gives "+919876543210"; dropping "+" leaves "919876543210", and the jid
                // becomes "919876543210@" plus the domain.
                nameFrom = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                nameFrom = nameFrom.replace("+", "")
                val userName = name.replace(",", "")
                val contJid = nameFrom + "@" + Constants.getDomain()
                addContacts(contJid, name, nameFrom, isFirstTime)
                // Excludes the user's own number from the returned list, using the same exact jid
                // match as addContacts.
                if (userJid != contJid) {
                    val localContact = LocalContact(userName, nameFrom)
                    localContact.setJid(contJid)
                    if (mobileNumberList.none { it.jid == contJid }) {
                        mobileNumberList.add(localContact)
                        userNameList.add(userName)
                    } else if (checkContactAscOrder(contJid, name)) {
                        val index = mobileNumberList.indexOfFirst { it.jid == contJid }
                        mobileNumberList[index] = localContact
                        userNameList[index] = userName
                    }
                }
            }
        }
    }

    /**
     * Returns true when the already listed contact with this jid sorts after the given name
     */
    private fun checkContactAscOrder(contJid: String, name: String): Boolean {
        // first() throws when no entry has this jid, so callers check that the jid exists before
        // calling.
        return mobileNumberList.first { it.jid == contJid }.getname().compareTo(name) > 0
    }

    /**
     * Add contacts
     * @param contJid String
     * @param name String
     * @param nameTo String
     */
    private fun addContacts(contJid: String, name: String, nameTo: String, isFirstTime: Boolean) {
        val roster: Roster
        val vcard: Vcard
        if (userJid != contJid) {
            val ros = FlyDatabaseManager.ROSTER.getRoster(contJid)
            vcard = Vcard(contJid)
            roster = Roster()
            roster.jid = contJid
            roster.isActiveType = "unknown_contact"
            roster.isMute = false
            roster.isBlock = false
            roster.setIsBlockedMe(false)
            roster.rosterType = "chat"
            vcard.nickName = name
            vcard.mobileNo = Utils.getFormattedPhoneNumber(nameTo)
            // An existing stored roster keeps its block, mute, blocked-me, active type and colour
            // values, and the vcard keeps its stored status, image and email.
            if (ros != null) {
                roster.isBlock = ros.isBlock
                roster.isMute = ros.isMute
                roster.setIsBlockedMe(ros.blockedMe)
                roster.isActiveType = ros.isActiveType
                if (ros.colourCode != null) {
                    roster.colourCode = ros.colourCode
                }
                vcard.status = ros.vcard?.status
                vcard.image = ros.vcard?.image
                vcard.email = ros.vcard?.email
                // On the first sync the device display name becomes the nickname; on later syncs
                // the stored nickname is kept.
                if (!isFirstTime) vcard.nickName = ros.vcard?.nickName
            } else {
                LogMessage.d(TAG, "new user: $contJid")
            }
            checkAndAddRosterAndVcard(roster, vcard, contJid, name)
        }
    }

    /**
     * Adds the roster and vcard, or replaces the existing ones when the new name sorts first
     */
    private fun checkAndAddRosterAndVcard(roster: Roster, vcard: Vcard, contJid: String, name: String) {
        if (roster.rosterType?.isNotBlank() == true) {
            // addContacts runs before the LocalContact is added, so a jid already in
            // mobileNumberList can only come from an earlier row.
            if (!mobileNumberList.any { it.jid == contJid }) {
                rosterList.add(roster)
                vcardList.add(vcard)
            } else if (checkContactAscOrder(contJid, name)) {
                val index = mobileNumberList.indexOfFirst { it.jid == contJid }
                // Reuses the mobileNumberList index, which assumes rosterList and mobileNumberList
                // hold the same jid at the same position.
                rosterList[index] = roster
                vcardList[index] = vcard
            }
        }
    }

    /**
     * Marks live and unknown contacts as unknown, deletes the vcards of the others and removes local contacts
     */
    fun removeSyncedContacts() {
        val rosterList = FlyDatabaseManager.ROSTER.getRostersByChatType("chat")
        for (roster in rosterList) {
            // Live and unknown contacts are kept but demoted to "unknown_contact"; any other chat
            // roster only has its vcard deleted.
            if (roster.isActiveType.equals("live_contact") || roster.isActiveType.equals("unknown_contact")) {
                roster.isActiveType = "unknown_contact"
                FlyDatabaseManager.ROSTER.insertRoster(roster)
            } else {
                FlyDatabaseManager.VCARD.deleteVcard(roster.jid)
            }
        }
        // deleteLocalContact runs only when at least one chat roster was found.
        if (rosterList.isNotEmpty()) {
            FlyDatabaseManager.ROSTER.deleteLocalContact()
        } else {
            LogMessage.d(TAG, "No contacts found")
        }
    }
}
