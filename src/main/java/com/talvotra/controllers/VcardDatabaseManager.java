/*
 * Stores one profile row per jid and merges contact data into it. save, called by insertVCard and
 * RosterDatabaseManager, loads the existing row and overwrites only the fields the contact
 * supplies. insertVcardContact and insertVcardList instead replace whole rows. searchContact
 * matches names in the profile table, then keeps only the jids that also have a roster row.
 */
package com.talvotra.controllers;

import com.contus.flycommons.models.Contact;
import com.talvotra.dao.VcardDao;
import com.talvotra.dao.VcardDao.Properties;
import com.talvotra.model.Roster;
import com.talvotra.model.Vcard;

import java.util.ArrayList;
import java.util.List;

/** Profile (vcard) of each roster jid: nickName is the shown name, serverUserName the server's. */
public class VcardDatabaseManager {

    private static VcardDao dao() {
        return DbUtil.session().getVcardDao();
    }

    public Vcard getVcard(String jid) {
        // A null jid returns null without querying.
        return jid == null ? null : dao().load(jid);
    }

    public boolean isVcardAvailable(String jid) {
        return getVcard(jid) != null;
    }

    public void insertVCard(Contact contact) {
        save(contact);
    }

    /** Writes the contact's profile; fields the contact leaves null keep their stored value. */
    static void save(Contact contact) {
        if (contact == null || contact.getJid() == null) return;
        Vcard vcard = dao().load(contact.getJid());
        if (vcard == null) {
            vcard = new Vcard(contact.getJid());
            // A new row gets an empty server name rather than null until a contact supplies one.
            vcard.setServerUserName("");
        }
        // Null means "not given" here. A contact carrying only a new image leaves name, email and
        // privacy flags as stored, while an empty string does overwrite.
        if (contact.getNickName() != null) vcard.setNickName(contact.getNickName());
        if (contact.getName() != null) vcard.setServerUserName(contact.getName());
        if (contact.getImage() != null) vcard.setImage(contact.getImage());
        if (contact.getEmail() != null) vcard.setEmail(contact.getEmail());
        if (contact.getMobileNumber() != null) vcard.setMobileNo(contact.getMobileNumber());
        if (contact.getStatus() != null) vcard.setStatus(contact.getStatus());
        if (contact.getCreated_at() != null) vcard.setCreatedAt(contact.getCreated_at());
        if (contact.getImagePrivacyFlag() != null) vcard.setImagePrivacyFlag(contact.getImagePrivacyFlag());
        if (contact.getLastSeenPrivacyFlag() != null) vcard.setLastSeenPrivacyFlag(contact.getLastSeenPrivacyFlag());
        if (contact.getMobileNumberPrivacyFlag() != null) vcard.setMobileNumberPrivacyFlag(contact.getMobileNumberPrivacyFlag());
        dao().insertOrReplace(vcard);
    }

    public void insertVcardContact(Vcard vcard) {
        if (vcard != null && vcard.getJid() != null) dao().insertOrReplace(vcard);
    }

    public void insertVcardList(List<Vcard> vcards) {
        if (vcards != null && !vcards.isEmpty()) dao().insertOrReplaceInTx(vcards);
    }

    public void deleteVcard(String jid) {
        if (jid != null) dao().deleteByKey(jid);
    }

    /** Rosters whose nick name or server name contains the term (case-insensitive). */
    public List<Roster> searchContact(String term) {
        List<Roster> rosters = new ArrayList<>();
        if (term == null) return rosters;
        // With % on both sides the term matches anywhere in the name. A % or _ inside the term
        // also acts as a wildcard.
        String pattern = "%" + term + "%";
        List<Vcard> vcards = dao().queryBuilder()
                .whereOr(Properties.NickName.like(pattern), Properties.ServerUserName.like(pattern)).list();
        for (Vcard vcard : vcards) {
            // Each match loads its roster row separately, and a vcard with no roster row is left
            // out of the result.
            Roster roster = DbUtil.session().getRosterDao().load(vcard.getJid());
            if (roster != null) rosters.add(roster);
        }
        return rosters;
    }
}
