// Replacement of the maker's common library: a message as the REST delivery API returns it (Gson bean).
package com.contus.flycommons.models;

public class ApiMessageData {
    public String messageId, messageContent, messageFrom, messageTo, messageTime, sentFrom, status, chatType;
    public boolean carbon;
    public Contact vcardDetails;
}
