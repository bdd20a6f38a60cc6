/*
 * Saves, checks, lists and clears web-login records, each method fetching the DAO from the current
 * database session through dao() rather than keeping one.
 */
package com.talvotra.controllers;

import com.talvotra.dao.WebLoginDao;
import com.talvotra.dao.WebLoginDao.Properties;
import com.talvotra.model.WebLogin;

import java.util.List;

/** Web sessions this account has logged in through a scanned QR code. */
public class WebLoginDatabaseManager {

    private static WebLoginDao dao() {
        return DbUtil.session().getWebLoginDao();
    }

    public void insertLoginDetails(WebLogin webLogin) {
        // A null record is ignored; a record whose key already exists replaces that row.
        if (webLogin != null) dao().insertOrReplace(webLogin);
    }

    public boolean isAlreadyAvailable(String token, String browserName, String osName) {
        if (token == null || browserName == null || osName == null) return false;
        // True only when one row matches token, browser and OS together.
        return dao().queryBuilder().where(Properties.QrUniqeToken.eq(token), Properties.WebBrowserName.eq(browserName),
                Properties.OsName.eq(osName)).count() > 0;
    }

    public List<WebLogin> getLoginDetailsList() {
        return dao().loadAll();
    }

    public void deleteAllLoginDetails() {
        dao().deleteAll();
    }
}
