/*
 * Builds display text for group events: a participant's name, an admin-status sentence, and an
 * exit or removal notice. getGroupOrParticipantName is the shared step: the current user's jid
 * maps to "You" and any other jid to a name from the group name helper. The two sentence builders
 * feed that result into localized format strings.
 */
package com.talvotra.utils;

import android.content.Context;

import com.contus.flycommons.Prefs;
import com.contus.flycommons.SharedPreferenceManager;
import com.talvotra.R;
import com.talvotra.api.GroupManager;

/**
 * Utils which contain methods that have to do with groups.
 */

public class GroupUtils {
    /**
     * To get the display name of group participants while showing to admin.
     *
     * @param userJid the jid of the participants.
     * @return name the name of the group participants
     */
    public String getGroupOrParticipantName(String userJid) {
        // Prefs.getUserJID() must not be null, because equals is called on it.
        if (!Prefs.getUserJID().equals(userJid)) {
            String name = GroupManager.getNameHelper().getDisplayName(userJid);
            return name;
        } else {
            return "You";
        }
    }

    /**
     * To get the information of group participants while showing to admin.
     *
     * @param context the context of the application
     * @param userJid           the jid of the participants
     * @return string which returns the sentence of participants
     */
    public String getAdminParticipantInfo(Context context, String userJid) {
        String youBecomeAdmin = "You are";
        // This reads the sender_user_jid preference rather than Prefs.getUserJID(), so both must
        // hold the same jid for "You are" to agree with the "You" from getGroupOrParticipantName.
        if (!SharedPreferenceManager.instance.getString("sender_user_jid")
                .equals(userJid)) {
            youBecomeAdmin = String
                    .format(context.getResources().getString(R.string.fly_info_group_user_is),
                            getGroupOrParticipantName(userJid));
        }
        return youBecomeAdmin;
    }

    /**
     * To get the information of group participants while showing to admin.
     *
     * @param context the context of the application
     * @param userJid           the jid of the participants
     * @param sentFrom          the jid of the admin
     * @return string which returns the sentence of participants
     */
    public String getParticipantExitInfo(Context context, String userJid, String sentFrom) {
        String participantExit;
        // Equal jids mean the participant left by themselves and pick the exit string; otherwise
        // sentFrom removed userJid.
        if (userJid.equals(sentFrom)) {
            participantExit = String
                    .format(context.getResources().getString(R.string.fly_info_group_user_exit),
                            getGroupOrParticipantName(sentFrom));
        } else {
            // When the removed user is the current user, "You" becomes lower-case "you" for use
            // mid-sentence; otherwise the name is looked up a second time.
            String removedUser = getGroupOrParticipantName(userJid).equalsIgnoreCase("you") ? "you"
                    : getGroupOrParticipantName(userJid);
            participantExit = String.format(
                    context.getResources().getString(R.string.fly_info_group_user_removed),
                    getGroupOrParticipantName(sentFrom), removedUser);
        }
        return participantExit;
    }

}
