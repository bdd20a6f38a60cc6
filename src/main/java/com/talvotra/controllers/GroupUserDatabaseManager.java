/*
 * Keeps one membership row per group and user, looked up through a query scoped to the group and
 * ordered by Id. Writes first load any existing row, so an upsert overwrites it instead of adding
 * a duplicate. The admin flag is always derived from the affiliation at write time. Null group or
 * user jids make lookups return null or empty lists and make writes do nothing.
 */
package com.talvotra.controllers;

import com.contus.flycommons.Prefs;
import com.talvotra.dao.GroupUserDao;
import com.talvotra.dao.GroupUserDao.Properties;
import com.talvotra.model.GroupUser;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** Members of groups and broadcast lists; affiliation "o" marks an admin, "n" a member. */
public class GroupUserDatabaseManager {

    private static GroupUserDao dao() {
        return DbUtil.session().getGroupUserDao();
    }

    /**
     * Ascending Id order means that when several rows match, the limit(1) lookups below return the
     * one with the lowest id.
     */
    private static QueryBuilder<GroupUser> ofGroup(String groupJid) {
        return dao().queryBuilder().where(Properties.GroupJid.eq(groupJid)).orderAsc(Properties.Id);
    }

    /**
     * Reusing the loaded row keeps its Id, so insertOrReplace overwrites it. Any affiliation other
     * than "o", including null, stores isAdmin false.
     */
    public void insertOrUpdateGroupUsers(String groupJid, String userJid, String affiliation, String id) {
        if (groupJid == null || userJid == null) return;
        GroupUser user = getGroupUser(groupJid, userJid);
        if (user == null) {
            user = new GroupUser();
            user.setGroupJid(groupJid);
            user.setUserJid(userJid);
        }
        user.setAffiliation(affiliation);
        user.setIsAdmin("o".equals(affiliation));
        user.setParticipantId(id);
        dao().insertOrReplace(user);
    }

    public boolean isUserOfGroup(String groupJid, String userJid) {
        return getGroupUser(groupJid, userJid) != null;
    }

    public GroupUser getGroupUser(String groupJid, String userJid) {
        if (groupJid == null || userJid == null) return null;
        List<GroupUser> list = ofGroup(groupJid).where(Properties.UserJid.eq(userJid)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public GroupUser getGroupParticipant(String groupJid, String participantId) {
        if (groupJid == null || participantId == null) return null;
        List<GroupUser> list = ofGroup(groupJid).where(Properties.ParticipantId.eq(participantId)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public List<GroupUser> getGroupUsers(String groupJid) {
        return groupJid == null ? new ArrayList<>() : ofGroup(groupJid).list();
    }

    /**
     * Uses the login user's jid from Prefs, so that user's own row is left out of the list.
     */
    public List<GroupUser> getGroupUsersExcludeLoginUser(String groupJid) {
        if (groupJid == null) return new ArrayList<>();
        return ofGroup(groupJid).where(Properties.UserJid.notEq(Prefs.getUserJID())).list();
    }

    public int getGroupUsersCount(String groupJid) {
        return groupJid == null ? 0 : (int) ofGroup(groupJid).count();
    }

    /**
     * Only an existing member is changed, and its participant id stays as it was; an unknown user
     * is not inserted.
     */
    public void makeParticipantAsAdmin(String groupJid, String userJid, String affiliation) {
        GroupUser user = getGroupUser(groupJid, userJid);
        if (user != null) {
            user.setAffiliation(affiliation);
            user.setIsAdmin("o".equals(affiliation));
            dao().update(user);
        }
    }

    /**
     * Needs a row that carries its database Id, such as one returned by the lookups above; a new,
     * unsaved object is ignored.
     */
    public void removeGroupParticipant(GroupUser user) {
        if (user != null && user.getId() != null) dao().deleteByKey(user.getId());
    }

    public void deleteGroupUsers(String groupJid) {
        // Loads the group's rows and deletes them in one transaction.
        if (groupJid != null) dao().deleteInTx(ofGroup(groupJid).list());
    }
}
