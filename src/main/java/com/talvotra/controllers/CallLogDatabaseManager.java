/*
 * Deletes call logs through the session's DAO, fetched on each call: every row, or the given ids
 * in one transaction; a null or empty list does nothing.
 */
package com.talvotra.controllers;

import com.talvotra.dao.CallLogsDao;

import java.util.List;

/** Call log rows, keyed by the call's room id. */
public class CallLogDatabaseManager {

    private static CallLogsDao dao() {
        return DbUtil.session().getCallLogsDao();
    }

    public void deleteAllCallLog() {
        dao().deleteAll();
    }

    public void deleteCallLogEntry(List<String> callIds) {
        if (callIds != null && !callIds.isEmpty()) dao().deleteByKeyInTx(callIds);
    }
}
