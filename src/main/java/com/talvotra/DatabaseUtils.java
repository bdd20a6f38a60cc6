/*
 * Turns server data into local rows: it decrypts and parses message bodies from the REST API,
 * stores carbons of messages this user sent from another device, seeds default statuses and stores
 * call logs. insertCarbonMessage depends on getMessageDetail returning null for unreadable
 * content, and it writes through FlyDatabaseManager's message and recent-chat managers. Status
 * seeding and call-log storage use FlyDatabase's DAO session directly, which opens on first use
 * with the context ChatManager.init set.
 */
package com.talvotra;

import android.content.Context;

import com.contus.flycommons.FlyUtils;
import com.contus.flycommons.SharedPreferenceManager;
import com.contus.flycommons.models.ApiMessageData;
import com.contus.flynetwork.model.calllog.CallLog;
import com.talvotra.api.FlyMessenger;
import com.talvotra.dao.CallLogsDao;
import com.talvotra.dao.StatusDao;
import com.talvotra.model.CallLogs;
import com.talvotra.model.ContactMessage;
import com.talvotra.model.LocationMessage;
import com.talvotra.model.MediaDetail;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;
import com.talvotra.model.Status;
import com.talvotra.utils.ChatUserUtils;
import com.talvotra.utils.MediaChecker;
import com.talvotra.utils.Utils;

import java.util.List;

/** Database work done outside the managers: message bodies from the REST API, seeds and call logs. */
public final class DatabaseUtils {
    /**
     * Order matters: the first entry ("Available") is the one seeded as the current profile
     * status.
     */
    private static final String[] USER_STATUSES = {"Available", "At work", "In a meeting", "Urgent calls only",
            "Sleeping", "Can't talk, chat only"};
    /**
     * The first entry becomes the current busy status and is also written to the
     * "user_busy_status" preference when that preference is empty.
     */
    private static final String[] BUSY_STATUSES = {"I'm busy, I will talk to you later", "In a meeting",
            "Driving, I will call you back"};

    private DatabaseUtils() {
    }

    public static String getMessageId() {
        return FlyMessenger.generateMessageId();
    }

    /** Decrypts and parses a message body received through the REST API; null when it cannot be read. */
    public static MessageDetail getMessageDetail(String messageId, String messageContent) {
        try {
            // The content is decrypted with the message id passed alongside it, then UTF-decoded,
            // then parsed by Gson into MessageDetail.
            String json = Utils.getUtfDecodedText(FlyUtils.decryptString(messageContent, messageId));
            MessageDetail detail = json == null ? null : Utils.getGSONInstance().fromJson(json, MessageDetail.class);
            // The mid always comes from the argument, replacing whatever id the JSON held.
            if (detail != null) detail.setMid(messageId);
            return detail;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Stores a message this user sent from another device, unless it is already stored. */
    public static void insertCarbonMessage(ApiMessageData data) {
        MessageDetail detail = getMessageDetail(data.messageId, data.messageContent);
        if (detail == null) return;
        // The check counts deleted messages too, so a carbon never brings back a message the user
        // deleted, and a duplicate carbon never creates a second row.
        if (FlyDatabaseManager.MESSAGE.isMessageExistWithDeleteIncluded(data.messageId)) {
            Message stored = FlyDatabaseManager.MESSAGE.getMessage(data.messageId);
            // An existing row takes the server's time only when it already has a non-empty time.
            // The method returns either way.
            if (stored != null && stored.getMsgTime() != null && !stored.getMsgTime().isEmpty()) {
                stored.setMsgTime(data.messageTime);
                FlyDatabaseManager.MESSAGE.updateMessage(stored);
            }
            return;
        }
        // Anything other than exactly "chat" counts as a group, including a null chatType. For
        // example, "groupchat" gives a group, and so does null.
        boolean isGroup = !"chat".equals(data.chatType);
        Message message = new Message();
        message.setMid(data.messageId);
        message.setChatType(isGroup ? "groupchat" : "chat");
        // In a one-to-one chat this user sent the message, so the chat user is the recipient
        // (messageTo). In a group the chat user is messageFrom, and the member who sent it is kept
        // from sentFrom.
        message.setChatUser(isGroup ? data.messageFrom : data.messageTo);
        if (isGroup) message.setGroupChatSender(data.sentFrom);
        message.setMsgType(detail.getMessageType());
        message.setMsgTime(data.messageTime);
        message.setStatus("A");
        message.setIsSender(true);
        // Sender and carbon flags mark the message as this user's own, sent from elsewhere.
        message.setIsCarbon(true);
        message.setReplyTo(Utils.returnEmptyStringIfNull(detail.getReplyTo()));
        // A null type becomes "", so the equals and isMediaType checks below always get a string.
        String type = detail.getMessageType() == null ? "" : detail.getMessageType();
        // The media part is built only when the type is a media type and the JSON carries media. A
        // media type without media JSON gets no media part, yet still reaches the auto-download
        // below.
        if (MediaChecker.isMediaType(type) && detail.getMediaFromJson() != null) {
            MediaDetail json = detail.getMediaFromJson();
            MediaDetail media = new MediaDetail(data.messageId);
            media.setMediaDownloadStatus(5);
            // The transfer counters start at zero because nothing has been transferred on this
            // device yet.
            media.setDataTransferred(0L);
            media.setProgressStatus(0L);
            media.setDuration(json.getDuration());
            media.setAudioType(json.getAudioType());
            media.setWebWidth(json.getWebWidth());
            media.setWebHeight(json.getWebHeight());
            media.setAndroidWidth(json.getAndroidWidth());
            media.setAndroidHeight(json.getAndroidHeight());
            // Text fields are turned from null into "", while numeric fields are copied as they
            // are.
            media.setCaption(Utils.returnEmptyStringIfNull(json.getCaption()));
            media.setFileName(Utils.returnEmptyStringIfNull(json.getFileName()));
            media.setFileSize(json.getFileSize());
            media.setFileType(Utils.returnEmptyStringIfNull(json.getFileType()));
            media.setFileKey(Utils.returnEmptyStringIfNull(json.getFileKey()));
            media.setFileUrl(Utils.returnEmptyStringIfNull(json.getFileUrl()));
            media.setThumbImage(Utils.returnEmptyStringIfNull(json.getThumbImage()));
            detail.setMedia(media);
        } else if ("contact".equals(type) && detail.getContactFromJson() != null) {
            ContactMessage contact = new ContactMessage(data.messageId);
            contact.setName(detail.getContactFromJson().getName());
            contact.setPhoneNumber(detail.getContactFromJson().getPhoneNumber());
            contact.setActiveStatus(detail.getContactFromJson().getActiveStatus());
            detail.setContact(contact);
        } else if ("location".equals(type) && detail.getLocationFromJson() != null) {
            LocationMessage location = new LocationMessage(data.messageId);
            location.setLatitude(detail.getLocationFromJson().getLatitude());
            location.setLongitude(detail.getLocationFromJson().getLongitude());
            detail.setLocation(location);
        }
        message.setMsgBody(detail);
        // The message is stored under its own chat type, then the chat user's recent-chat row is
        // moved to this message id and time.
        FlyMessenger.INSTANCE.insertMessage(message, message.getChatType());
        FlyDatabaseManager.RECENT_CHAT.updateRecentChat(data.messageId, data.messageTime, message.getChatUser(), 0);
        // Auto-download is asked for any media type, whether or not a media part was attached
        // above.
        if (MediaChecker.isMediaType(type)) ChatUserUtils.mediaAutoDownload(message);
    }

    /** Seeds the profile and busy statuses once, after registration; the first of each is current. */
    public static void insertUserAndBusyDefaultStatuses(Context context) {
        // Each type is seeded on its own, so calling this again adds no duplicate rows.
        seedStatuses("user_status", USER_STATUSES);
        seedStatuses("busy_status", BUSY_STATUSES);
        // The preference is written only when empty, so a busy status the user has already chosen
        // is kept.
        if (SharedPreferenceManager.instance.getString("user_busy_status").isEmpty()) {
            SharedPreferenceManager.instance.storeString("user_busy_status", BUSY_STATUSES[0]);
        }
    }

    private static void seedStatuses(String type, String[] texts) {
        StatusDao dao = FlyDatabase.getDaoSession().getStatusDao();
        // A single existing row of the type skips the whole type, so a partly seeded type is not
        // filled in.
        if (dao.queryBuilder().where(StatusDao.Properties.Type.eq(type)).count() > 0) return;
        for (int i = 0; i < texts.length; i++) {
            Status status = new Status();
            status.setStatusText(texts[i]);
            status.setType(type);
            status.setIsCurrentStatus(i == 0);
            dao.insert(status);
        }
    }

    /** Stores the call logs the server returned; they are marked as synced. */
    public static void processCallLogs(List<CallLog> callLogs) {
        // A null list does nothing, and an empty list writes nothing.
        if (callLogs == null) return;
        CallLogsDao dao = FlyDatabase.getDaoSession().getCallLogsDao();
        for (CallLog log : callLogs) {
            // An existing row for the room id is updated in place; otherwise a new row keyed by
            // that room id is made. Because of insertOrReplace, a room id that appears twice in
            // the list keeps the values of its last entry.
            CallLogs row = dao.load(log.getRoomId());
            if (row == null) {
                row = new CallLogs();
                row.setRoomId(log.getRoomId());
            }
            row.setFromUser(log.getFromUser());
            row.setToUser(log.getToUser());
            row.setCallType(log.getCallType());
            row.setCallState(log.getCallState());
            row.setCallTime(log.getCallTime());
            row.setIsSync(true);
            dao.insertOrReplace(row);
        }
    }
}
