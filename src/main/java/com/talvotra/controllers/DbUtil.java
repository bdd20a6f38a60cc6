package com.talvotra.controllers;

import com.talvotra.FlyDatabase;
import com.talvotra.dao.DaoSession;

import org.greenrobot.greendao.Property;

/** Shared helpers of the database managers: the session, time strings and status letters. */
final class DbUtil {
    private static final String STATUS_ORDER = "NADS";

    private DbUtil() {
    }

    static DaoSession session() {
        return FlyDatabase.getDaoSession();
    }

    /** A microsecond time string as a number; anything unreadable counts as 0. */
    static long num(String time) {
        try {
            return time == null ? 0L : Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** SQL of a text time column read as a number, for ordering and comparing. */
    static String timeSql(Property property) {
        return "CAST(T." + property.columnName + " AS INTEGER)";
    }

    /** Order of the status letters N, A, D, S; -1 for any other value. */
    static int rank(String status) {
        return status == null || status.length() != 1 ? -1 : STATUS_ORDER.indexOf(status);
    }

    static String letter(int rank) {
        return String.valueOf(STATUS_ORDER.charAt(rank));
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
