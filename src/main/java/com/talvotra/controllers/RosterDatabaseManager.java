package com.talvotra.controllers;

import com.contus.flycommons.models.Contact;
import com.talvotra.dao.RosterDao;
import com.talvotra.dao.RosterDao.Properties;
import com.talvotra.model.Roster;

import java.util.List;

/**
 * One roster row per jid: a contact ("chat"), a group ("groupchat") or a broadcast list, with its
 * vcard kept by {@link VcardDatabaseManager}. Contacts are live, unknown, local or deleted.
 */
public class RosterDatabaseManager {

    private static RosterDao dao() {
        return DbUtil.session().getRosterDao();
    }

    public Roster getRoster(String jid) {
        return jid == null ? null : dao().load(jid);
    }

    public boolean isRosterAvailable(String jid) {
        return getRoster(jid) != null;
    }

    /** Writes the roster and vcard of a contact, group or broadcast; block and mute flags stay. */
    public void insertOrUpdateRoster(Contact contact, String rosterType) {
        if (contact == null || contact.getJid() == null) return;
        Roster roster = getRoster(contact.getJid());
        boolean isNew = roster == null;
        if (isNew) {
            roster = new Roster();
            roster.setJid(contact.getJid());
            roster.setIsParticipantsSyncNeeded("groupchat".equals(rosterType));
            if ("chat".equals(rosterType)) roster.setIsActiveType("unknown_contact");
        }
        roster.setRosterType(rosterType);
        if (contact.getIsActiveType() != null) roster.setIsActiveType(contact.getIsActiveType());
        if (roster.getColourCode() == null) roster.setColourCode(contact.getColourCode());
        roster.setIsSyncNeeded(contact.isSyncNeeded());
        if (isNew) roster.setIsAdminBlocked(contact.isAdminBlocked());
        dao().insertOrReplace(roster);
        VcardDatabaseManager.save(contact);
    }

    /** The sender's profile carried by a pushed message. */
    public void insertOrUpdateRoster(Contact contact) {
        Roster roster = contact == null ? null : getRoster(contact.getJid());
        insertOrUpdateRoster(contact, roster == null || roster.getRosterType() == null ? "chat" : roster.getRosterType());
    }

    public void insertRoster(Roster roster) {
        if (roster != null && roster.getJid() != null) dao().insertOrReplace(roster);
    }

    public void insertRosterList(List<Roster> rosters) {
        if (rosters != null && !rosters.isEmpty()) dao().insertOrReplaceInTx(rosters);
    }

    public List<Roster> getRostersByChatType(String type) {
        return dao().queryBuilder().where(Properties.RosterType.eq(type)).list();
    }

    public List<Roster> getGroupRosters() {
        return getRostersByChatType("groupchat");
    }

    public List<Roster> getAllSingleChatRosters() {
        return getRostersByChatType("chat");
    }

    /** True when the profile still has to be fetched (or the jid is unknown). */
    public boolean doesThisRosterNeededSync(String jid) {
        Roster roster = getRoster(jid);
        return roster == null || roster.getIsSyncNeeded();
    }

    public void disableSyncForThisRoster(String jid) {
        Roster roster = getRoster(jid);
        if (roster != null && roster.getIsSyncNeeded()) {
            roster.setIsSyncNeeded(false);
            dao().update(roster);
        }
    }

    public boolean doesThisRosterNeededParticipantsSync(String jid) {
        Roster roster = getRoster(jid);
        return roster == null || roster.getIsParticipantsSyncNeeded();
    }

    /** That user blocked or unblocked me. */
    public void updateUserBlockedOrUnblockedMeStatus(String jid, boolean isBlockedMe) {
        Roster roster = getRoster(jid);
        if (roster != null) {
            roster.setIsBlockedMe(isBlockedMe);
            dao().update(roster);
        }
    }

    /** No one is blocked by me any more (before the full list is set again). */
    public void resetBlockedContactList() {
        List<Roster> list = dao().queryBuilder().where(Properties.IsBlock.eq(true)).list();
        for (Roster roster : list) roster.setIsBlock(false);
        dao().updateInTx(list);
    }

    /** The users I block. */
    public void updateBlockedContactList(List<String> jids) {
        if (jids == null || jids.isEmpty()) return;
        List<Roster> list = dao().queryBuilder().where(Properties.Jid.in(jids)).list();
        for (Roster roster : list) roster.setIsBlock(true);
        dao().updateInTx(list);
    }

    /** No one blocks me any more (before the full list is set again). */
    public void resetBlockUserContactList() {
        List<Roster> list = dao().queryBuilder().where(Properties.IsBlockedMe.eq(true)).list();
        for (Roster roster : list) roster.setIsBlockedMe(false);
        dao().updateInTx(list);
    }

    /** The users who block me. */
    public void updateBlockingUsersContactList(List<String> jids) {
        if (jids == null || jids.isEmpty()) return;
        List<Roster> list = dao().queryBuilder().where(Properties.Jid.in(jids)).list();
        for (Roster roster : list) roster.setIsBlockedMe(true);
        dao().updateInTx(list);
    }

    public void updateAdminBlockedUsers(String jid, boolean isAdminBlocked) {
        Roster roster = getRoster(jid);
        if (roster != null) {
            roster.setIsAdminBlocked(isAdminBlocked);
            dao().update(roster);
        }
    }

    public void updateUserMuteOption(String jid, boolean isMute) {
        Roster roster = getRoster(jid);
        if (roster != null) {
            roster.setIsMute(isMute);
            dao().update(roster);
        }
    }

    public void changeRosterToUnknownContact(String jid) {
        setActiveType(jid, "unknown_contact");
    }

    public void changeRosterToLocalContact(String jid) {
        setActiveType(jid, "local_contact");
    }

    public void changeRosterToLiveContact(String jid) {
        setActiveType(jid, "live_contact");
    }

    private void setActiveType(String jid, String activeType) {
        Roster roster = getRoster(jid);
        if (roster != null) {
            roster.setIsActiveType(activeType);
            dao().update(roster);
        }
    }

    /** Drops the contacts that exist only in the phone book (and their vcards). */
    public void deleteLocalContact() {
        List<Roster> list = dao().queryBuilder().where(Properties.IsActiveType.eq("local_contact")).list();
        for (Roster roster : list) DbUtil.session().getVcardDao().deleteByKey(roster.getJid());
        dao().deleteInTx(list);
    }

    public void deleteRosterFromDB(String jid) {
        if (jid != null) dao().deleteByKey(jid);
    }
}
