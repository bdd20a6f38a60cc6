// Stand-in for the maker's REST client: the contacts a sync adds or deletes.
package com.contus.flynetwork.model.contactsync

class AddContactsItem(val mobileNumber: String?, val name: String?)

class DeleteContactsItem(val mobileNumber: String?, val name: String?)
