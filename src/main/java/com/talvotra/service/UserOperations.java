/*
 * Static helpers that move user and contact data from XMPP profiles, vCard XML and roster
 * callbacks into the local roster, vcard and status tables and into shared preferences, and that
 * replay pending receipts. Roster rows are built as Contact objects: encrypted profile strings are
 * first run through FlyUtils.decryptProfileString with the contact's jid, then an active type and
 * a colour are chosen, then FlyDatabaseManager.ROSTER.insertOrUpdateRoster writes the row. The
 * stored sender_user_jid decides whether an incoming profile updates a roster row or the current
 * user's own preference values. sendOfflineReceipts reads the offline receipt table and sends
 * delivered or read receipts through the XMPP controller.
 */
package com.talvotra.service;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.contus.flycommons.Constants;
import com.contus.flycommons.FlyUtils;
import com.contus.flycommons.LogMessage;
import com.contus.flycommons.SharedPreferenceManager;
import com.contus.flycommons.models.Contact;
import com.contus.xmpp.FlyXMPP;
import com.contus.xmpp.chat.models.Profile;
import com.talvotra.AppUtils;
import com.talvotra.FlyDatabaseManager;
import com.talvotra.api.ChatManager;
import com.talvotra.api.contacts.ProfileDetails;
import com.talvotra.model.Message;
import com.talvotra.model.OfflineReceipt;
import com.talvotra.model.Roster;
import com.talvotra.model.Status;
import com.talvotra.model.Vcard;
import com.talvotra.utils.ChatUtils;
import com.talvotra.utils.Utils;

import java.util.List;

/**
 * All members are static and the private constructor prevents instantiation, so callers use the
 * methods directly on the class.
 */
public class UserOperations {
	
    private UserOperations(){
        
    }

    /**
     * Delegates straight to the roster table; the jid must not be null.
     */
    public static boolean doesRosterNeedSync(@NonNull String rosterJid){
       return FlyDatabaseManager.ROSTER.doesThisRosterNeededSync(rosterJid);
    }

    /**
     * Called by handleRosterCallback after each contact is written, so contacts from the roster
     * callback are not left marked for sync.
     */
    public static void disableRosterSync(@NonNull String rosterJid){
       FlyDatabaseManager.ROSTER.disableSyncForThisRoster(rosterJid);
    }

    /**
     * Builds a placeholder roster row from the jid alone: the nickname comes from
     * ChatUtils.getUserFromJid and the mobile number from Utils.getIdFromJid, each turned to an
     * empty string if null, and the colour is picked at random per call.
     */
    public static void insertTempRoster(@NonNull String jid, @NonNull String jidType){
        Contact contact = new Contact();
        contact.setJid(Utils.returnEmptyStringIfNull(jid));
        contact.setNickName(Utils.returnEmptyStringIfNull(ChatUtils.getUserFromJid(jid)));
        contact.setMobileNumber(Utils.returnEmptyStringIfNull(Utils.getIdFromJid(jid)));
        contact.setColourCode(AppUtils.getRandomColorFromArray());
        // Only the chat jid type is marked unknown_contact; for other types no active type is set
        // here.
        if (jidType.equals("chat")) {
            contact.setIsActiveType("unknown_contact");
        }
        // Marks the row for sync, unlike handleRosterCallback, which turns sync off after
        // inserting.
        contact.setSyncNeeded(true);
        FlyDatabaseManager.ROSTER.insertOrUpdateRoster(contact, jidType);

    }
    
    /**
     * Inserts a temp roster having the given jid.
     * @param jid Roster jid.
     * @param name Name or Nick of the roster
     * @param jidType the type of the jid: single or group
     */
    public static void insertTempRoster(@NonNull String jid, @NonNull String name, @NonNull String jidType) {
        final Contact contact = new Contact();
        contact.setJid(Utils.returnEmptyStringIfNull(jid));
        // Unlike the two-argument overload, the caller's name fills both nickname and name instead
        // of deriving a nickname from the jid.
        contact.setNickName(Utils.returnEmptyStringIfNull(name));
        contact.setName(Utils.returnEmptyStringIfNull(name));
        contact.setMobileNumber(Utils.returnEmptyStringIfNull(Utils.getIdFromJid(jid)));
        contact.setColourCode(AppUtils.getRandomColorFromArray());
        if (jidType.equals("chat")) {
            contact.setIsActiveType("unknown_contact");
        }
        contact.setSyncNeeded(true);
        FlyDatabaseManager.ROSTER.insertOrUpdateRoster(contact, jidType);
    }
    public static void insertGroupUserRoster(@NonNull String jid, @NonNull String vcardXMLString, @NonNull String jidType){
        // Each value is the text between the given opening and closing tags in the vCard XML.
        String nickName = FlyUtils.getValueFromXmlString(vcardXMLString,
                "<nickName>", "</nickName>");
        String email = FlyUtils.getValueFromXmlString(vcardXMLString,
                "<email>", "</email>");
        String mobileNumber = FlyUtils.getValueFromXmlString(vcardXMLString,
                "<mobileNumber>", "</mobileNumber>");
        String imagePath = FlyUtils.getValueFromXmlString(vcardXMLString,
                "<image>", "</image>");
        String status = FlyUtils.getValueFromXmlString(vcardXMLString,
                "<status>", "</status>");
        Contact contact = new Contact();
        contact.setJid(Utils.returnEmptyStringIfNull(jid));
        // Nickname, mobile number and email are decrypted with the jid, and the nickname also
        // fills name; image and status are stored as extracted, without decryption.
        contact.setNickName(FlyUtils.decryptProfileString(nickName,jid));
        contact.setName(FlyUtils.decryptProfileString(nickName,jid));
        contact.setImage(imagePath);
        contact.setMobileNumber(FlyUtils.decryptProfileString(mobileNumber,jid));
        contact.setEmail(FlyUtils.decryptProfileString(email,jid));
        contact.setStatus(status);
        contact.setColourCode(AppUtils.getRandomColorFromArray());
        // As in insertTempRoster, only chat jids get unknown_contact, and the row is flagged for
        // sync.
        if (jidType.equals("chat")) {
            contact.setIsActiveType("unknown_contact");
        }
        contact.setSyncNeeded(true);
        FlyDatabaseManager.ROSTER.insertOrUpdateRoster(contact, jidType);
    }

    /**
     * Routes a profile either into the roster, when its jid differs from sender_user_jid, or into
     * shared preferences and the status table, when it matches; liveUser only matters for the
     * roster branch.
     */
    public static void updateUserProfile(Profile profile, boolean liveUser) {
        // Decrypts the four profile strings in place, so the caller's Profile object holds plain
        // values after this call and both branches below use them.
        profile.setName(FlyUtils.decryptProfileString(profile.getName(), profile.getJid()));
        profile.setNickName(FlyUtils.decryptProfileString(profile.getNickName(), profile.getJid()));
        profile.setMobileNumber(FlyUtils.decryptProfileString(profile.getMobileNumber(), profile.getJid()));
        profile.setEmail(FlyUtils.decryptProfileString(profile.getEmail(), profile.getJid()));
        if (!SharedPreferenceManager.instance.getString("sender_user_jid").equals(profile.getJid())) {
            // Looked up before building the new contact because the existing row's active type
            // drives the choice below; null means no row yet.
            Roster roster = FlyDatabaseManager.ROSTER.getRoster(Utils.returnEmptyStringIfNull(profile.getJid()));
            Contact contact = new Contact();
            contact.setJid(Utils.returnEmptyStringIfNull(profile.getJid()));
            contact.setNickName(Utils.returnEmptyStringIfNull(profile.getNickName()));
            contact.setName(Utils.returnEmptyStringIfNull(profile.getName()));
            contact.setImage(Utils.returnEmptyStringIfNull(profile.getImage()));
            contact.setMobileNumber(Utils.returnEmptyStringIfNull(profile.getMobileNumber()));
            contact.setStatus(Utils.returnEmptyStringIfNull(profile.getStatus()));
            contact.setEmail(Utils.returnEmptyStringIfNull(profile.getEmail()));
            contact.setColourCode(AppUtils.getRandomColorFromArray());
            //for mobile number login, rosters are created after contact sync, but here rosters would be created without
            // knowing whether user is a live or local roster. If roster exists/not null, then update
            // is active type based on that , else if new roster just update based on liveUser flag.
            if (roster != null && roster.getIsActiveType().equals("live_contact")) {
                contact.setIsActiveType("live_contact");
            } else {
                // Worked cases: an existing live_contact row or liveUser true gives live_contact;
                // no row, mobile login enabled, or an existing row that is not deleted_contact
                // gives unknown_contact; an existing deleted_contact row with mobile login off and
                // liveUser false sets no active type here.
                if (liveUser) {
                    contact.setIsActiveType("live_contact");
                } else if (roster == null || ChatManager.isMobileNumberLoginEnabled()
                        || !roster.getIsActiveType().equals("deleted_contact")) {
                    contact.setIsActiveType("unknown_contact");
                }
            }
            contact.setImagePrivacyFlag(Utils.returnEmptyStringIfNull(profile.getImagePrivacyFlag()));
            contact.setStatusPrivacyFlag(Utils.returnEmptyStringIfNull(profile.getStatusPrivacyFlag()));
            contact.setLastSeenPrivacyFlag(Utils.returnEmptyStringIfNull(profile.getLastSeenPrivacyFlag()));
            contact.setMobileNumberPrivacyFlag(Utils.returnEmptyStringIfNull(profile.getMobileNUmberPrivacyFlag()));
            // Runs after the choice above and overrides it: a local_contact row with liveUser
            // false first gets unknown_contact and is then turned into live_contact, with the
            // nickname taken from the stored vcard rather than the profile.
            if (roster != null && "local_contact".equals(roster.getIsActiveType())) {
                Vcard vcard = FlyDatabaseManager.VCARD.getVcard(profile.getJid());
                contact.setIsActiveType("live_contact");
                contact.setNickName(vcard.getNickName());
            }
            // Always written with the chat type, whatever the profile jid is.
            FlyDatabaseManager.ROSTER.insertOrUpdateRoster(contact, "chat");
        } else if (SharedPreferenceManager.instance.getString("sender_user_jid").equals(profile.getJid())) {
            SharedPreferenceManager.instance.storeString("profile_name", profile.getNickName());
            // Image, status, email and the four privacy flags overwrite stored values even when
            // empty.
            SharedPreferenceManager.instance.storeString("profile_image", Utils.returnEmptyStringIfNull(Utils.returnEmptyStringIfNull(profile.getImage())));
            // The mobile number is stored only when non-empty, so a profile without one keeps the
            // previously saved number.
            if (!TextUtils.isEmpty(profile.getMobileNumber())) {
                SharedPreferenceManager.instance.storeString("mobile_number", Utils.returnEmptyStringIfNull(profile.getMobileNumber()));
            }
            SharedPreferenceManager.instance.storeString("user_status", Utils.returnEmptyStringIfNull(profile.getStatus()));
            SharedPreferenceManager.instance.storeString("email", Utils.returnEmptyStringIfNull(profile.getEmail()));
            SharedPreferenceManager.instance.storeString("image_privacy_flag",
                    Utils.returnEmptyStringIfNull(profile.getImagePrivacyFlag()));
            SharedPreferenceManager.instance.storeString("status_privacy_flag",
                    Utils.returnEmptyStringIfNull(profile.getStatusPrivacyFlag()));
            SharedPreferenceManager.instance.storeString("last_seen_privacy_flag",
                    Utils.returnEmptyStringIfNull(profile.getLastSeenPrivacyFlag()));
            SharedPreferenceManager.instance.storeString("mobile_number_privacy_flag",
                    Utils.returnEmptyStringIfNull(profile.getMobileNUmberPrivacyFlag()));
            // Also records the status text in the status table; a null or empty status is ignored
            // there.
            UserOperations.updateUserStatus(profile.getStatus());
        }
    }
    
    /**
     * Sends the pending delivered and read receipts stored in the offline receipts table.
     */
    public static void sendOfflineReceipts() {
    	
        // Nothing in this method changes the acknowledged flags or removes rows.
        final List<OfflineReceipt> receipts = FlyDatabaseManager.OFFLINE_RECEIPTS.getOfflineReceipts();
        int size = receipts.size();
        for (int i = 0; i < size; i++) {
            final OfflineReceipt receipt = receipts.get(i);
            final Message message;
            // Skips receipts with no target jid and those addressed to the current user.
            if (null == receipt.getToJid() || receipt.getToJid().equals(SharedPreferenceManager.instance.getCurrentUserJid())) {
                continue;
            }
            message = FlyDatabaseManager.MESSAGE.getMessage(receipt.getMid());
            // A delivered receipt goes out only when unacknowledged, the message still exists and
            // its status is neither D nor S.
            if (!receipt.getDoesReceivedReceiptAcknowledged() && null != message && !message.getStatus().equals("D") && !message.getStatus().equals("S")) {
                FlyXMPP.getXMPPController().sendMessageDeliveredReceipt(receipt.getMid(), receipt.getToJid(), getGroupIdForDeliveryReceipts(message), null);
            }
            // The status checks make the two sends exclusive: a message with status S gets only a
            // read receipt, even if its delivered receipt is unacknowledged too.
            if (!receipt.getDoesSeenReceiptAcknowledged() && null != message && message.getStatus().equals("S")) {
                FlyXMPP.getXMPPController().sendMessageReadReceipt(receipt.getMid(), receipt.getToJid(), getGroupIdForDeliveryReceipts(message), null);
                // Read receipts may also trigger a group notification seen message.
                checkAndSendNotificationReadReceipt(message);
            }
        }
    }
    
    /**
     * Sends Group Notification Message Seen Status.
     * 
     * @param message
     *            - object of the message.
     */
    private static void checkAndSendNotificationReadReceipt(@NonNull final Message message) {
        // chatType is compared null-safely, but msgType must be non-null for group chats.
        if ("groupchat".equals(message.getChatType()) && message.getMsgType().equals("notification"))
        	FlyXMPP.getXMPPController().sendAddParticipantSeenMessage(message.getChatUser(), null);
    }

    /**
        * <p>
         * Get group id for received group chat.
         * </p>
     *
     * @param message  the received message
     *
     *  @return  group id
            */
    private static String getGroupIdForDeliveryReceipts(Message message) {
        // One-to-one chats get an empty group id; group chats get Constants.getGroupId of the chat
        // user.
        String groupId = "";
        if ("groupchat".equals(message.getChatType())) {
            groupId = Constants.getGroupId(message.getChatUser());
        }
    return  groupId ;
    }
    
    /**
     * To handle the roster callback from app
     *
     * @param list The roster list
     */

    public static void handleRosterCallback(List<Contact> list) {
        // A null or empty list skips the loop but still sets is_get_roster_done below.
        if (Utils.isListExist(list)){
            // Colours are assigned in array order rather than at random per contact.
            int[] randomColor = AppUtils.getRandomColorArray();
            int colorIntex = 0;
            int size = randomColor.length;
            for (Contact contact : list) {
                LogMessage.v("roster callback::","roster jid:::" + contact.getJid());
                Vcard vcard = FlyDatabaseManager.VCARD.getVcard(contact.getJid());

                // Decryption runs first so that the vcard override below replaces the decrypted
                // nickname.
                contact.setName(FlyUtils.decryptProfileString(contact.getName(), contact.getJid()));
                contact.setNickName(FlyUtils.decryptProfileString(contact.getNickName(), contact
                        .getJid()));
                contact.setMobileNumber(FlyUtils.decryptProfileString(contact.getMobileNumber(),
                        contact
                        .getJid()));
                contact.setEmail(FlyUtils.decryptProfileString(contact.getEmail(), contact.getJid()));
                // With a stored vcard, its nickname wins over the callback's, and a null name
                // becomes an empty string.
                if (null != vcard) {
                    contact.setNickName(Utils.returnEmptyStringIfNull(vcard.getNickName()));
                    contact.setName(Utils.returnEmptyStringIfNull(contact.getName()));
                }
                // Wraps the index before use; with three colours, five contacts get indexes 0, 1,
                // 2, 0, 1.
                colorIntex = (colorIntex % size);
                contact.setColourCode(randomColor[colorIntex]);
                // Every callback contact is stored as live_contact with the chat type.
                contact.setIsActiveType("live_contact");
                FlyDatabaseManager.ROSTER.insertOrUpdateRoster(contact, "chat");
                disableRosterSync(contact.getJid());
                colorIntex++;
            }
        }
        // Stored as true after every call, whether or not any contact was processed.
        SharedPreferenceManager.instance.storeBoolean("is_get_roster_done", true);
    }

    /**
     * @param profile Profile object from which the data would be stored in ProfileDetails Model.
     * @return ProfileDetails object
     */
    public static ProfileDetails createUpdatedProfileDetails(final Profile profile) {
        // Copies nine fields, each null replaced by an empty string; the image and status privacy
        // flags are not copied.
        final ProfileDetails profileDetails = new ProfileDetails();
        profileDetails.setJid(Utils.returnEmptyStringIfNull(profile.getJid()));
        profileDetails.setEmail(Utils.returnEmptyStringIfNull(profile.getEmail()));
        profileDetails.setImage(Utils.returnEmptyStringIfNull(profile.getImage()));
        profileDetails.setLastSeenPrivacyFlag(Utils.returnEmptyStringIfNull(profile.
                getLastSeenPrivacyFlag()));
        profileDetails.setMobileNUmberPrivacyFlag(
                Utils.returnEmptyStringIfNull(profile.getMobileNUmberPrivacyFlag()));
        profileDetails.setMobileNumber(Utils.returnEmptyStringIfNull(profile.getMobileNumber()));
        profileDetails.setName(Utils.returnEmptyStringIfNull(profile.getName()));
        profileDetails.setNickName(Utils.returnEmptyStringIfNull(profile.getNickName()));
        profileDetails.setStatus(Utils.returnEmptyStringIfNull(profile.getStatus()));
        return profileDetails;
    }

    /**
     * @param contact Contact object from which the data would be stored in ProfileDetails Model.
     * @return ProfileDetails object
     */
    public static ProfileDetails createUpdatedProfileDetails(final Contact contact) {
        // Same mapping as the Profile overload, with getMobileNumberPrivacyFlag feeding
        // setMobileNUmberPrivacyFlag.
        final ProfileDetails profileDetails = new ProfileDetails();
        profileDetails.setJid(Utils.returnEmptyStringIfNull(contact.getJid()));
        profileDetails.setEmail(Utils.returnEmptyStringIfNull(contact.getEmail()));
        profileDetails.setImage(Utils.returnEmptyStringIfNull(contact.getImage()));
        profileDetails.setLastSeenPrivacyFlag(Utils.returnEmptyStringIfNull(contact.getLastSeenPrivacyFlag()));
        profileDetails.setMobileNUmberPrivacyFlag(Utils.returnEmptyStringIfNull(contact.getMobileNumberPrivacyFlag()));
        profileDetails.setMobileNumber(Utils.returnEmptyStringIfNull(contact.getMobileNumber()));
        profileDetails.setName(Utils.returnEmptyStringIfNull(contact.getName()));
        profileDetails.setNickName(Utils.returnEmptyStringIfNull(contact.getNickName()));
        profileDetails.setStatus(Utils.returnEmptyStringIfNull(contact.getStatus()));
        return profileDetails;
    }

    /**
     * Method to update or create the status of userStatus.
     * @param status The status to be updated.
     */
    public static void updateUserStatus(final String status) {
        // Inserts a user_status row when the text is new; the first call with Busy inserts it and
        // a second call with Busy goes to updateStatus instead.
        if (!TextUtils.isEmpty(status) && !FlyDatabaseManager.STATUS.isStatusAvailable(status, "user_status")) {
            final Status flyStatus = new Status();
            flyStatus.setStatusText(status);
            flyStatus.setType("user_status");
            FlyDatabaseManager.STATUS.insertStatus(flyStatus);
        } else if (!TextUtils.isEmpty(status)) {
            FlyDatabaseManager.STATUS.updateStatus(status);
        }
    }
}
