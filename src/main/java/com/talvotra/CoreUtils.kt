/*
 * Wraps Android platform calls used across the SDK: reading phone contacts through the contacts
 * content provider, checking runtime permissions against the SDK's application context, and
 * building or comparing simple strings. getDeviceContact hands a non-empty cursor to
 * DeviceContactOperation for parsing and otherwise returns an empty list.
 */
package com.talvotra

import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.talvotra.api.ChatManager
import com.talvotra.models.LocalContact
import com.talvotra.utils.DeviceContactOperation
import com.talvotra.utils.Utils

/**
 * This class consists of some common functions that can be used in all of our project.
 */

object CoreUtils {

    /**
     * Get the device contact information
     * @param context - using this instance, we can do content resolver operation
     * @return List of LocalContact
     * @see LocalContact
     */
    suspend fun getDeviceContact(context: Context, isFirstTime: Boolean): List<LocalContact> {
        val contacts: MutableList<LocalContact> = mutableListOf()
        val projection = arrayOf(
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
        )

        val cr = context.contentResolver
        // Rows come from the generic Data table, filtered by MIME type and sorted by display name
        // ascending, so contacts reach the parser alphabetically.
        val cur = cr.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            "${ContactsContract.Data.MIMETYPE} = ? OR ${ContactsContract.Data.MIMETYPE} = ? OR ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            ),
            "${ContactsContract.Data.DISPLAY_NAME} ASC"
        )

        cur?.apply {
            // A null cursor or one with zero rows skips processing, and the empty list created
            // above is returned.
            if (count > 0)
                return DeviceContactOperation.processRetrievedContact(
                    this,
                    context, isFirstTime
                )
        }
        return contacts
    }

    /**
     * Get the user permission status for the specified permission
     * @param permission - permission string name
     * @return true -> for permission available
     */
    fun getPermissionStatus(permission: String): Boolean {
        // Only PERMISSION_GRANTED counts as allowed; a denied result gives false.
        val result = ContextCompat.checkSelfPermission(
            ChatManager.applicationContext, permission
        )
        return result == PackageManager.PERMISSION_GRANTED
    }

    /**
     * used to get the pending message id of group creation
     * @param groupJid used to append with it
     * @return pending message id
     */
    fun getGroupCreationPendingMessageID(groupJid: String): String {
        // For example, the group JID "g1" gives "grouppendingg1".
        return "grouppending$groupJid"
    }

    /**
     * Checks the data is modified or not
     * @param newData to compare
     * @param oldData to compare with new data
     * @return boolean based on condition
     */
    fun isDataModified(newData: String?, oldData: String?): Boolean {
        // Both values pass through Utils.returnEmptyStringIfNull before a structural comparison,
        // so the result is true only when the normalized strings differ.
        val newValue = Utils.returnEmptyStringIfNull(newData)
        val oldValue = Utils.returnEmptyStringIfNull(oldData)
        return newValue!= oldValue
    }
}
