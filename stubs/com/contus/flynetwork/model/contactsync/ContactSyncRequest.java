// Stand-in for the maker's REST client: the body of the contact sync request (fields read both as fields and as beans).
package com.contus.flynetwork.model.contactsync;

import java.util.ArrayList;

public class ContactSyncRequest {
    private ArrayList<AddContactsItem> addContacts = new ArrayList<>();
    private ArrayList<DeleteContactsItem> deleteContacts = new ArrayList<>();
    private ArrayList<AddContactsItem> updateContacts = new ArrayList<>();
    public boolean forceDelete;
    public boolean contactPermission;

    public ArrayList<AddContactsItem> getAddContacts() { return addContacts; }
    public void setAddContacts(ArrayList<AddContactsItem> addContacts) { this.addContacts = addContacts; }
    public ArrayList<DeleteContactsItem> getDeleteContacts() { return deleteContacts; }
    public void setDeleteContacts(ArrayList<DeleteContactsItem> deleteContacts) { this.deleteContacts = deleteContacts; }
    public ArrayList<AddContactsItem> getUpdateContacts() { return updateContacts; }
    public boolean isForceDelete() { return forceDelete; }
    public void setForceDelete(boolean forceDelete) { this.forceDelete = forceDelete; }
    public boolean isContactPermission() { return contactPermission; }
    public void setContactPermission(boolean contactPermission) { this.contactPermission = contactPermission; }
}
