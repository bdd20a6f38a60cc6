/*
 * Holds string keys shared across the SDK. Dotted names under one prefix label actions and
 * callbacks for blocking, broadcasts, groups, connectivity, deleting and clearing messages,
 * favourites, recall, media access, server time and profile updates. Three plain keys cover upload
 * sizes. Senders and receivers match these by exact string, so each value must stay unique and
 * unchanged.
 */
package com.talvotra.utils;

/**
 * Constants Class. The Constants used.
 */
public class ConstantActions {
    /**
     * Blocking and unblocking use separate names so a listener can tell the two outcomes apart.
     */
    public static final String BLOCK_USER = "com.contus.blockuser";
    public static final String UNBLOCK_USER = "com.contus.unblockuser";
    public static final String CREATE_BROADCAST = "com.contus.create.broadcast";
    public static final String UPDATE_BROADCAST_NAME = "com.contus.update.broadcast.name";
    public static final String DELETE_BROADCAST = "com.contus.delete.broadcast";
    public static final String CREATE_GROUP = "com.contus.create.group";
    public static final String CREATE_GROUP_INFO_UPDATE = "com.contus.create.group.info.update";
    public static final String GROUP_INFO_UPDATE = "com.contus.group.info.update";
    public static final String GROUP_ADD_PARTICIPANT = "com.contus.group.add.participants";
    public static final String GROUP_REMOVE_PARTICIPANT = "com.contus.group.remove.participant";
    public static final String GROUP_EXIT_PARTICIPANT = "com.contus.group.exit.participant";
    public static final String GROUP_GET_PARTICIPANT = "com.contus.group.get.participants";
    public static final String GET_GROUPS = "com.contus.get.groups";
    public static final String GET_GROUP_PROFILE = "com.contus.get.group.profile";
    // admin revoke
    public static final String GROUP_REMOVE_ADMIN = "com.contus.group.remove.admin";

    // Connectivity state broadcasts
    public static final String NETWORK_STATE_CHANGE = "com.contus.connection.network_change";
    /**
     * Distinct from NETWORK_STATE_CHANGE, so a receiver matching one string does not see the
     * other.
     */
    public static final String NETWORK_STATE_STATUS = "com.contus.connection.network_status";

    // chat
    public static final String DELETE_MESSAGES = "com.contus.delete.messages";
    /**
     * Each *_CALLBACK name differs from its request name, e.g. DELETE_MESSAGES versus
     * DELETE_MESSAGES_CALLBACK, so a request and its result are told apart by string alone.
     */
    public static final String DELETE_MESSAGES_CALLBACK = "com.contus.delete.messages.callback";
    public static final String CLEAR_MESSAGES_CALLBACK = "com.contus.clear.messages.callback";
    public static final String CLEAR_MESSAGES = "com.contus.clear.messages";
    public static final String CLEAR_ALL_MESSAGES = "com.contus.clear.all.messages";
    public static final String DELETE_GROUP = "com.contus.delete.group";
    public static final String SET_FAVOURITE = "com.contus.favourite.messages";
    /**
     * The value reads "unfavourite" whatever the field name suggests; code matching on the string
     * must use this exact value.
     */
    public static final String UPDATE_FAVOURITE = "com.contus.unfavourite.messages";
    public static final String UPDATE_UNARCHIVE = "com.contus.unarchive.chats";
    public static final String REVOKE_CONTACT_SYNC = "com.contus.revoke.contact.sync";
    public static final String CLEAR_ALL_MESSAGES_CALLBACK = "com.contus.clear.all.messages.callback";
    public static final String BLOCK_LIST = "com.contus.blocklist";
    public static final String GET_GROUPS_ROSTER = "com.contus.group.get.roster";
    public static final String SEND_RECALL = "com.contus.sendrecall";
    public static final String SEND_GROUP_RECALL = "com.contus.grouprecall";
    public static final String REVOKE_MEDIA_ACCESS = "com.contus.revokemediaaccess";
    public static final String CLEAR_CONVERSATION = "com.contus.clearconversation";
    public static final String CLEAR_MULTIPLE_CONVERSATION = "com.contus.clearmultipleconversation";

    /**
     * These three are short keys without the com.contus prefix, unlike the action names above.
     */
    public static final String UPSTREAM = "upStream";
    public static final String SOURCE_SIZE = "sourceSize";
    public static final String REMAINING_SIZE = "remainingSize";

    //Get server time
    public static final String GET_SERVER_TIME_CALLBACK = "com.contus.server.time.callback";
    /**
     * Package-private, unlike the other constants, so only classes in com.talvotra.utils can
     * refer to it.
     */
    static final String CHAT_CONNECTION_ERROR_RESPONSE = "com.contus.chat.connection.error.response";

    // profile update
    public static final String PROFILE_UPDATE = "com.contus.profile.update";

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private ConstantActions() {
    }
}
