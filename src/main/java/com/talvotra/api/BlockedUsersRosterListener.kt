/*
 * Handles the list of blocked user ids returned for a request. Each id is given a profile if it
 * has none and is collected into blockedProfiles. The list is then saved as the blocked contact
 * list and reported. The work runs in FlyCore's scope, with the callback and profile event
 * listener invoked on the main dispatcher.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.StanzaResponseListener
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.contacts.ProfileDetails
import com.talvotra.service.UserOperations
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class  BlockedUsersRosterListener(private val blockedProfiles: ArrayList<ProfileDetails>,private val flyCallback: FlyCallback,private val data:HashMap<String,Any>): StanzaResponseListener {
    override fun onSuccess(resultData: Any?) {
        FlyCore.getScope().launch {
            try {
                // The cast is unchecked; a null result makes the !! throw, and the catch below
                // reports failure.
                val blockedUsers =
                    resultData as List<String>?// if resultdata is null the exception will be caught by surrounding try catch block
                blockedUsers!!.forEach { contact ->
                    if (ContactManager.getProfileDetails(contact) == null) {
                        // Unknown ids get a temporary roster entry and a profile fetch whose
                        // callback is ignored.
                        UserOperations.insertTempRoster(contact, "chat")
                        ContactManager.getUserProfile(
                            contact,
                            false,
                            false,
                            FlyCallback { _, _, _ -> })
                    }
                    // If the profile is still missing, this !! throws and the whole list is
                    // reported as failed.
                    blockedProfiles.add(ContactManager.getProfileDetails(contact)!!)
                }
                FlyDatabaseManager.ROSTER.updateBlockedContactList(blockedUsers)
                withContext(Dispatchers.Main) {
                    flyCallback.flyResponse(true, null, data)
                    ChatEventsManager.profileEventsListener?.usersIBlockedListFetched(blockedUsers)
                }
            } catch (e: Exception) {
                // Reported on the main dispatcher with the exception attached.
                withContext(Dispatchers.Main) {
                    flyCallback.flyResponse(false, e, data)
                }
            }
        }
    }
    override fun onFailure(message: String) {
        // A request-level failure is reported with code 799 on the calling thread.
        flyCallback.flyResponse(false, FlyException(message, 799), data)
    }

}
