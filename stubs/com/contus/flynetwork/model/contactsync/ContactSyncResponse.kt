// Stand-in for the maker's REST client: the synced numbers that belong to registered users.
package com.contus.flynetwork.model.contactsync

class ContactSyncResponse(val data: Data?) {
    class Data(val liveContacts: List<LiveContact>?)
    class LiveContact(val mobileNumber: String?)
}
