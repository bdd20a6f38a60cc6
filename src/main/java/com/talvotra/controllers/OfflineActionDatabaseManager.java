/*
 * Queues actions taken while offline as rows that hold an action type and a JSON string of
 * parameters, read back in insertion order by id. Each public insert method picks the JSON keys
 * for one kind of action and passes alternating key/value pairs to insert, which builds the
 * object. insertOfflineCreateGroup instead stores a ready-made JSON string as given.
 * deleteOfflineActionEntry removes a row by its id.
 */
package com.talvotra.controllers;

import com.talvotra.dao.OfflineActionDao;
import com.talvotra.dao.OfflineActionDao.Properties;
import com.talvotra.model.OfflineAction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * User actions made while offline, replayed in order when the connection is back. actionParams is
 * a JSON object whose keys the offline action handler reads back.
 */
public class OfflineActionDatabaseManager {

    private static OfflineActionDao dao() {
        return DbUtil.session().getOfflineActionDao();
    }

    /** Stores the action; params are key/value pairs. */
    private static void insert(String actionType, Object... params) {
        // params alternate key and value, so each even index must be a String and the count must
        // be even. Otherwise the cast or params[i + 1] throws.
        JSONObject json = new JSONObject();
        try {
            // A null value is stored as "" so the key is always present, e.g. insert(a,
            // "username", null) stores {"username":""}.
            for (int i = 0; i < params.length; i += 2) json.put((String) params[i], params[i + 1] == null ? "" : params[i + 1]);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        insertParams(actionType, json.toString());
    }

    private static void insertParams(String actionType, String actionParams) {
        OfflineAction action = new OfflineAction();
        action.setActionType(actionType);
        action.setActionParams(actionParams);
        dao().insert(action);
    }

    public List<OfflineAction> getOfflineActions() {
        // Ascending id returns the actions in the order they were queued.
        return dao().queryBuilder().orderAsc(Properties.Id).list();
    }

    public List<OfflineAction> getOfflineActionByActionType(String actionType) {
        return dao().queryBuilder().where(Properties.ActionType.eq(actionType)).orderAsc(Properties.Id).list();
    }

    public void deleteOfflineActionEntry(OfflineAction action) {
        // An action with a null id was never stored and is ignored.
        if (action != null && action.getId() != null) dao().deleteByKey(action.getId());
    }

    public void insertOfflineClearConversation(String jid, String chatType, String skipFavourite, String deleteType, String action) {
        insert(action, "roster_jid", jid, "chat_type", chatType, "message_favourite", skipFavourite, "delete_type", deleteType);
    }

    public void insertOfflineStarOrUnstarMessage(String mid, String jid, String action) {
        insert(action, "messageId", mid, "username", jid);
    }

    public void insertOfflineDeleteMessages(String mids, String jid, String chatType, String action) {
        insert(action, "messages_to_delete", mids, "username", jid, "chat_type", chatType);
    }

    public void insertOfflineRecallMessages(String mid, String jid, String chatType, String action) {
        insert(action, "messageId", mid, "username", jid, "chat_type", chatType);
    }

    public void insertOfflineMediaRevokeAccess(String jids, String chatTypes, boolean keepStarred, String action) {
        // keepStarred is stored as a JSON boolean, unlike the string fields, under the same
        // "message_favourite" key that clear-conversation fills with a string.
        insert(action, "roster_jid", jids, "chat_type", chatTypes, "message_favourite", keepStarred);
    }

    public void insertOfflineDeleteGroupOrBroadCast(String jid, String action) {
        insert(action, "group_id", jid);
    }

    public void insertOfflineUpdateGroupInfo(String groupJid, String name, String image, boolean isImageUploaded, String action) {
        // "group_profile" holds the image, while "Image" holds only the uploaded flag as a
        // boolean.
        insert(action, "group_id", groupJid, "group_name", name, "group_profile", image, "Image", isImageUploaded);
    }

    public void insertOfflineCreateGroup(String action, String createGroupModelJson) {
        // The JSON string is stored unchanged, without being parsed or checked.
        insertParams(action, createGroupModelJson);
    }

    public void insertOfflineProfileUpdate(String action, String name, String nickName, String status, String image,
                                           String mobileNumber, String email) {
        insert(action, "profile_name", name, "username", nickName, "user_status", status, "image", image,
                "mobileNumber", mobileNumber, "email", email);
    }

    public void insertOfflineRevokeContactSync(String action) {
        // With no parameters, the stored params are the empty object "{}".
        insert(action);
    }

    public void insertOfflineUnArchiveChats(String jid, String action) {
        insert(action, "username", jid);
    }
}
