/*
 * Reads and writes the stored body of a message together with its media, contact and location
 * rows, every row keyed by the message id through the DbUtil session. saveDetail pulls the
 * attached parts off the body, stamps each part with the mid and insert-or-replaces it. Saving the
 * same mid again therefore overwrites rows instead of duplicating them. deleteAll empties all four
 * tables.
 */
package com.talvotra.controllers;

import com.talvotra.dao.DaoSession;
import com.talvotra.model.ContactMessage;
import com.talvotra.model.LocationMessage;
import com.talvotra.model.MediaDetail;
import com.talvotra.model.MessageDetail;

/** Message bodies and their media, contact and location rows, all keyed by the message id. */
public class MessageDetailDatabaseManager {

    /**
     * A null mid returns null without querying.
     */
    public MessageDetail getMessageDetail(String mid) {
        return mid == null ? null : DbUtil.session().getMessageDetailDao().load(mid);
    }

    public void updateMediaDetails(MediaDetail media) {
        // A row without a mid is skipped silently, since the mid is its key.
        if (media != null && media.getMid() != null) DbUtil.session().getMediaDetailDao().insertOrReplace(media);
    }

    public void updateContactDetails(ContactMessage contact) {
        if (contact != null && contact.getMid() != null) DbUtil.session().getContactMessageDao().insertOrReplace(contact);
    }

    public void deleteAll() {
        DaoSession session = DbUtil.session();
        session.getMessageDetailDao().deleteAll();
        session.getMediaDetailDao().deleteAll();
        session.getContactMessageDao().deleteAll();
        session.getLocationMessageDao().deleteAll();
    }

    /** Stores a body under the message id together with the media, contact or location it holds. */
    static void saveDetail(String mid, MessageDetail detail) {
        // detail must not be null because it is dereferenced first. A part that is null here
        // leaves any row already stored for that mid in its table untouched.
        MediaDetail media = detail.getMedia();
        ContactMessage contact = detail.getContact();
        LocationMessage location = detail.getLocation();
        // The body takes the given mid, whatever mid it held before.
        detail.setMid(mid);
        DaoSession session = DbUtil.session();
        session.getMessageDetailDao().insertOrReplace(detail);
        if (media != null) {
            media.setMid(mid);
            session.getMediaDetailDao().insertOrReplace(media);
        }
        if (contact != null) {
            contact.setMid(mid);
            session.getContactMessageDao().insertOrReplace(contact);
        }
        if (location != null) {
            location.setMid(mid);
            session.getLocationMessageDao().insertOrReplace(location);
        }
    }
}
