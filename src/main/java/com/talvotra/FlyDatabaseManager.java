/*
 * Gives static access to one manager per table group, plus a singleton that holds the
 * whole-database wipes. The managers are created once when the class loads and share FlyDatabase's
 * single DAO session. deleteAll empties every DAO of that session and then clears it;
 * deleteAllMessages empties only the five message-related tables.
 */
package com.talvotra;

import com.talvotra.controllers.AvailableFeatureDatabaseManager;
import com.talvotra.controllers.CallLogDatabaseManager;
import com.talvotra.controllers.GroupUserDatabaseManager;
import com.talvotra.controllers.MessageAttributesDatabaseManager;
import com.talvotra.controllers.MessageDatabaseManager;
import com.talvotra.controllers.MessageDetailDatabaseManager;
import com.talvotra.controllers.MessageStatusDatabaseManager;
import com.talvotra.controllers.OfflineActionDatabaseManager;
import com.talvotra.controllers.OfflineReceiptDatabaseManager;
import com.talvotra.controllers.RecentChatDatabaseManager;
import com.talvotra.controllers.RosterDatabaseManager;
import com.talvotra.controllers.StatusDatabaseManager;
import com.talvotra.controllers.VcardDatabaseManager;
import com.talvotra.controllers.WebLoginDatabaseManager;

import org.greenrobot.greendao.AbstractDao;

/**
 * One manager per table group. The managers keep no state of their own (every call goes to
 * FlyDatabase's session), so these instances and the ones DatabaseModule builds act alike.
 */
public class FlyDatabaseManager {
    /**
     * These fields are shared by every caller, such as DatabaseUtils. Using one opens nothing
     * until a manager first asks FlyDatabase for its session.
     */
    public static final MessageDatabaseManager MESSAGE = new MessageDatabaseManager();
    public static final MessageDetailDatabaseManager MESSAGE_DETAIL = new MessageDetailDatabaseManager();
    public static final MessageStatusDatabaseManager MESSAGE_STATUS = new MessageStatusDatabaseManager();
    public static final MessageAttributesDatabaseManager MSG_ATTRIBUTES = new MessageAttributesDatabaseManager();
    public static final RecentChatDatabaseManager RECENT_CHAT = new RecentChatDatabaseManager();
    public static final RosterDatabaseManager ROSTER = new RosterDatabaseManager();
    public static final VcardDatabaseManager VCARD = new VcardDatabaseManager();
    public static final GroupUserDatabaseManager GROUP_USER = new GroupUserDatabaseManager();
    public static final OfflineActionDatabaseManager OFFLINE_ACTION = new OfflineActionDatabaseManager();
    public static final OfflineReceiptDatabaseManager OFFLINE_RECEIPTS = new OfflineReceiptDatabaseManager();
    public static final StatusDatabaseManager STATUS = new StatusDatabaseManager();
    public static final CallLogDatabaseManager CALL_LOGS = new CallLogDatabaseManager();
    public static final AvailableFeatureDatabaseManager AVAILABLE_FEATURE = new AvailableFeatureDatabaseManager();
    public static final WebLoginDatabaseManager WEBLOGIN_INSTANCE = new WebLoginDatabaseManager();

    private static final FlyDatabaseManager INSTANCE = new FlyDatabaseManager();

    /**
     * The constructor is private, so getDatabaseManager's instance is the only way to reach the
     * wipe methods.
     */
    private FlyDatabaseManager() {
    }

    public static FlyDatabaseManager getDatabaseManager() {
        return INSTANCE;
    }

    /** Empties every table (logout, account switch). */
    public void deleteAll() {
        // The loop covers every DAO the session registers, so a table added to the session is
        // emptied without changing this method.
        for (AbstractDao<?, ?> dao : FlyDatabase.getDaoSession().getAllDaos()) dao.deleteAll();
        // Clearing after the deletes drops the session's cached entities, so no stale object
        // outlives its row.
        FlyDatabase.getDaoSession().clear();
    }

    /** Empties the message tables; recent chats, rosters and vcards stay. */
    public void deleteAllMessages() {
        // Recent chats are kept, so their message ids may point at deleted rows.
        // FlyCore.getRecentModel then finds no last message and leaves those fields unset.
        MESSAGE.deleteAll();
        MSG_ATTRIBUTES.deleteAll();
        MESSAGE_DETAIL.deleteAll();
        MESSAGE_STATUS.deleteAll();
        OFFLINE_RECEIPTS.deleteAll();
    }
}
