// Stand-in for the maker's XMPP client library: a group member as the chat server sends it (affiliation "o" admin, "n" member).
package com.contus.xmpp.chat.models;

import com.contus.flycommons.models.Contact;

public class Participant {
    private String jid, id, affiliation, groupName;
    private Contact contact = new Contact();
    private boolean adminBlocked;

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAffiliation() { return affiliation; }
    public void setAffiliation(String affiliation) { this.affiliation = affiliation; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public Contact getContact() { return contact; }
    public void setContact(Contact contact) { this.contact = contact; }
    public boolean isAdminBlocked() { return adminBlocked; }
    public void setAdminBlocked(boolean adminBlocked) { this.adminBlocked = adminBlocked; }
}
