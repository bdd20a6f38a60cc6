package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/** Membership of a user in a group; affiliation "o" is owner/admin, "n" member. */
@Entity
public class GroupUser {
    @Id(autoincrement = true)
    private Long id;
    @Index
    private String groupJid;
    private String userJid;
    private String affiliation;
    private String participantId;
    private boolean isAdmin;

    @Generated
    public GroupUser() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getGroupJid() { return groupJid; }
    public void setGroupJid(String groupJid) { this.groupJid = groupJid; }
    public String getUserJid() { return userJid; }
    public void setUserJid(String userJid) { this.userJid = userJid; }
    public String getAffiliation() { return affiliation; }
    public void setAffiliation(String affiliation) { this.affiliation = affiliation; }
    public String getParticipantId() { return participantId; }
    public void setParticipantId(String participantId) { this.participantId = participantId; }
    public boolean getIsAdmin() { return isAdmin; }
    public void setIsAdmin(boolean isAdmin) { this.isAdmin = isAdmin; }
}
