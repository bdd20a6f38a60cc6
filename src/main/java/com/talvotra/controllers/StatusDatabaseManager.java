package com.talvotra.controllers;

import com.talvotra.dao.StatusDao;
import com.talvotra.dao.StatusDao.Properties;
import com.talvotra.model.Status;

import java.util.List;

/** Profile statuses ("user_status") and busy statuses ("busy_status"); one of each type is current. */
public class StatusDatabaseManager {
    static final String USER_STATUS = "user_status";

    private static StatusDao dao() {
        return DbUtil.session().getStatusDao();
    }

    public List<Status> getStatusList(String type) {
        return dao().queryBuilder().where(Properties.Type.eq(type)).orderAsc(Properties.Id).list();
    }

    public boolean isStatusAvailable(String text, String type) {
        if (text == null || type == null) return false;
        return dao().queryBuilder().where(Properties.StatusText.eq(text), Properties.Type.eq(type)).count() > 0;
    }

    /** Stores a new status as the current one of its type. */
    public void insertStatus(Status status) {
        if (status == null) return;
        clearCurrent(status.getType());
        status.setIsCurrentStatus(true);
        dao().insert(status);
    }

    /** Makes the stored profile status with this text the current one. */
    public void updateStatus(String text) {
        if (text == null) return;
        clearCurrent(USER_STATUS);
        List<Status> list = dao().queryBuilder()
                .where(Properties.StatusText.eq(text), Properties.Type.eq(USER_STATUS)).list();
        for (Status status : list) status.setIsCurrentStatus(true);
        dao().updateInTx(list);
    }

    static void clearCurrent(String type) {
        if (type == null) return;
        List<Status> list = dao().queryBuilder()
                .where(Properties.Type.eq(type), Properties.IsCurrentStatus.eq(true)).list();
        for (Status status : list) status.setIsCurrentStatus(false);
        dao().updateInTx(list);
    }
}
