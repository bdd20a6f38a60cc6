package com.talvotra;

import com.talvotra.api.ChatManager;
import com.talvotra.dao.DaoMaster;
import com.talvotra.dao.DaoSession;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The SDK's one SQLite database: opened on the first getDaoSession() call with the application
 * context ChatManager.init has set.
 */
public final class FlyDatabase {
    private static final String DATABASE_NAME = "talvotra_chat.db";
    private static DaoSession daoSession;

    private FlyDatabase() {
    }

    public static synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(ChatManager.applicationContext, DATABASE_NAME)
                    .getWritableDb()).newSession(IdentityScopeType.None);
        }
        return daoSession;
    }

    /** No table starts with rows: default statuses are seeded by DatabaseUtils after registration. */
    public static void insertDefaultValuesIntoDatabase() {
    }
}
