/*
 * Records a newly created broadcast list in the local database: a roster entry for the list, one
 * membership row per recipient, and a creation notice message that also refreshes the recent-chat
 * entry. insertBroadcast drives that sequence and uses getContact to build the roster record,
 * while all state lives in the FlyDatabaseManager tables.
 */
package com.talvotra.utils;

import android.content.Context;

import com.contus.flycommons.Constants;
import com.contus.flycommons.models.Contact;
import com.talvotra.FlyDatabaseManager;
import com.talvotra.R;
import com.talvotra.model.Message;

import java.util.List;

/**
 * BroadCastUtils Class.
 */
public class BroadcastUtils {

    private BroadcastUtils() {
    }

    /**
     * We need to insert the Broadcast to FlyDatabaseManager.ROSTER, Broadcast Users to
     * FlyDatabaseManager.GROUP_USER and message to FlyDatabaseManager.MESSAGE. When Broadcast is
     * created.
     *
     * @param context   The current context.
     * @param partJid   The broadcast jid.
     * @param partName  The name of broadcast.
     * @param broadUser The Broadcast users.
     */
    public static void insertBroadcast(Context context, String partJid, String partName, List<String> broadUser) {
        // A bare id such as "b1" becomes "b1@" plus the configured domain, so every table written
        // below is keyed by the same full jid.
        if (!partJid.contains("@")) {
            partJid += "@" + Constants.getDomain();
        }
        Contact rosterInfo = getContact(partJid, partName, "");
        FlyDatabaseManager.ROSTER.insertOrUpdateRoster(rosterInfo, "broadcast");
        for (String contactJid : broadUser) {
            // Each member is stripped to its id and then rebuilt as a full jid, so bare ids and
            // ids with a domain end up in one form.
            contactJid = Utils.getIdFromJid(contactJid);
            contactJid = Utils.getJidFromUser(contactJid);
            FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers(partJid, contactJid, "", "");
        }
        Message msgItem = Utils.getNotificationMessage(partJid, context.getString(R.string.fly_info_broadcast_created), null);
        FlyDatabaseManager.MESSAGE.insertMessage(msgItem);
        // The recent-chat row takes the notice's message id and time, so the new broadcast appears
        // with that notice as its last message.
        FlyDatabaseManager.RECENT_CHAT.updateRecentChat(msgItem.getMid(), msgItem.getMsgTime(), partJid, 0);

    }

    /**
     * To get the contact info of Broadcast.
     *
     * @param newjid     Jid of Broadcast.
     * @param broadcastName Name of Broadcast.
     * @param broadcastImage  Image of Broadcast.
     * @return which returns the Contact of the Broadcast.
     */
    public static Contact getContact(String newjid, String broadcastName, String broadcastImage) {
        Contact rosterInfo = new Contact();
        rosterInfo.setJid(newjid);
        rosterInfo.setNickName(broadcastName);
        rosterInfo.setImage(broadcastImage);
        return rosterInfo;
    }
}
