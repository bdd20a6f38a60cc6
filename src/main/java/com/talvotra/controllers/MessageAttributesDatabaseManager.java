/*
 * Stores custom attributes per message id and key through the session's DAO. Writes and removals
 * both start from getMessageAttribute, so each pair keeps at most one row. A null mid or key makes
 * the lookup return null, so writes are skipped and removals do nothing.
 */
package com.talvotra.controllers;

import com.talvotra.dao.MsgAttributesDao;
import com.talvotra.dao.MsgAttributesDao.Properties;
import com.talvotra.model.MsgAttributes;

import java.util.List;

/** Custom key/value attributes of messages, one row per message and key. */
public class MessageAttributesDatabaseManager {

    private static MsgAttributesDao dao() {
        return DbUtil.session().getMsgAttributesDao();
    }

    /**
     * An existing row is reused so insertOrReplace overwrites its value. A null value is stored as
     * given.
     */
    public void insertOrUpdateMessageAttributes(String mid, String key, String value) {
        if (mid == null || key == null) return;
        MsgAttributes attribute = getMessageAttribute(mid, key);
        if (attribute == null) {
            attribute = new MsgAttributes();
            attribute.setMid(mid);
            attribute.setKey(key);
        }
        attribute.setValue(value);
        dao().insertOrReplace(attribute);
    }

    public MsgAttributes getMessageAttribute(String mid, String key) {
        if (mid == null || key == null) return null;
        List<MsgAttributes> list = dao().queryBuilder()
                .where(Properties.Mid.eq(mid), Properties.Key.eq(key)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public void removeKey(String mid, String key) {
        MsgAttributes attribute = getMessageAttribute(mid, key);
        if (attribute != null) dao().delete(attribute);
    }

    /**
     * Removes the attributes of every message, not just those of one message.
     */
    public void deleteAll() {
        dao().deleteAll();
    }
}
