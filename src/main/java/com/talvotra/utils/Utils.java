/*
 * Helpers for a chat layer that turn user ids into JIDs on the configured domain and back, build
 * or copy Message objects (notification entries and per-recipient copies of broadcast messages,
 * with their media, location or contact parts), and convert times, phone numbers and file sizes
 * into stored or display strings. Message times are kept as strings on a microsecond scale:
 * getCurrentTime and getEpochTime multiply milliseconds by 1000, and getFormattedDate divides by
 * 1000 before formatting. Phone helpers use libphonenumber, and getFileSizeText reads unit labels
 * from resources through ChatManager.applicationContext. A single lazily built Gson instance is
 * the only mutable static state.
 */
package com.talvotra.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.contus.flycommons.Constants;
import com.contus.flycommons.LogMessage;
import com.contus.flycommons.SharedPreferenceManager;
import com.talvotra.R;
import com.talvotra.api.ChatManager;
import com.talvotra.model.ContactMessage;
import com.talvotra.model.GroupUser;
import com.talvotra.model.LocationMessage;
import com.talvotra.model.MediaDetail;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The utility class to perform various tasks with respect to text.
 * <br>
 * <br>
 * <b>Note: </b> All Activities related to <code>Utils</code> is implemented in this class
 */
public class Utils {

    /**
     * Create Logger instance for debug Log's
     */
    private static final String TAG = Utils.class
            .getSimpleName();

    /**
     * The define instance variable for GSON.
     */
    private static Gson gson;

    /**
     * method to Hide the default constructor for Utils class.
     */
    private Utils() {
    }

    /**
     * Method to take string as input to decode it and get the formatted string.
     *
     * @param value the value.
     * @return the utf decoded text
     */
    public static String getUtfDecodedText(final String value) {
        // Stays null when decoding fails, so callers can get null back as well as a decoded
        // string.
        String decodedName = null;
        try {
            // Form decoding turns "+" into a space and "%xx" sequences into characters, so
            // "a+b%40c" becomes "a b@c".
            decodedName = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            LogMessage.e(exception);
        }
        return decodedName;
    }

    /**
     * Method to take string as input to encode it and get the formatted string.
     *
     * @param name the name of the user.
     * @return the converted utf encoded text
     */
    public static String convertUtfEncodedText(final String name) {
        // Holds the encoded result despite its name, and stays null if encoding fails.
        String decodedName = null;
        try {
            // Form encoding turns spaces into "+" and reserved characters into "%xx", so "a b@c"
            // becomes "a+b%40c".
            decodedName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            LogMessage.e(exception);
        }
        return decodedName;
    }

    /**
     * Convert string to empty if it is null.
     *
     * @param value the text to trim if it is not null.
     * @return empty string if the value is either null or trimmed string of
     * value.
     */

    public static String returnEmptyStringIfNull(final String value) {
        // Non-null input is trimmed as well, so "  ab " becomes "ab".
        return value == null ? "" : value.trim();
    }

    /**
     * Convert string to empty if it is null.
     *
     * @param value the text to trim if it is not null.
     * @return empty string if the value is either null or trimmed string of
     * value.
     */
    public static String returnEmptyStringIfNull(final Long value) {
        // Only null maps to ""; any other value, 0 included, becomes its decimal text.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Method to get integer value of String. Returns zero if the number is not
     * parsed.
     *
     * @param value the value
     * @return the integer value of string
     */
    public static int returnZeroIfStringEmpty(final String value) {
        // isDigitsOnly rejects signs and decimal points, so "-5" and "1.0" yield 0; an all-digit
        // string beyond the int range still reaches parseInt and throws NumberFormatException.
        if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
            return Integer.parseInt(value);
        }
        return 0;
    }

    /**
     * <P>
     * Method to check the list exist.
     * </P>
     *
     * @param objects the objects to be check.
     * @return the boolean value, true or false.
     */
    public static <T> boolean isListExist(final List<T> objects) {
        // Treats null and empty lists the same, so callers need no separate null check.
        return objects != null && !objects.isEmpty();
    }

    /**
     * method to Gets jid from user.
     *
     * @param user the user
     * @return the jid from user
     */
    public static String getJidFromUser(final String user) {
        // For example, user "12345" becomes "12345@" followed by the domain from Constants.
        return user + "@" + Constants.getDomain();
    }

    /**
     * method to Gets jid from group user.
     *
     * @param user the user
     * @return the jid from group user
     */
    public static String getJidFromGroupUser(final String user) {
        // Group JIDs use the "mix." subdomain; getNotificationMessage checks for "mix" in a user
        // string to tell group chats from one-to-one chats.
        return user + "@mix." + Constants.getDomain();
    }

    /**
     * method to Gets id from jid. ex : "8888888888@domain" --> "8888888888"
     *
     * @param jid the jid
     * @return the id from jid
     */
    public static String getIdFromJid(String jid) {
        // Cuts at the last '@', so "a@b@c" gives "a@b"; with no '@' the input comes back
        // unchanged, and a null jid throws NullPointerException.
        final int endIndex = jid.lastIndexOf('@');
        if (endIndex != -1) {
            jid = jid.substring(0, endIndex);
        }
        return jid;
    }

    /**
     * <p>
     * Gets the map image uri with the given latitude & longittude
     * </p>
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the map image uri
     */
    public static String getMapImageUri(final double latitude, final double longitude) {

        // Builds a Google Static Maps request centred on the point with one red marker, zoom 13
        // and a 200x200 image; the key is read from the "mapApiKey" preference on every call.
        return "https://maps.googleapis.com/maps/api/staticmap?center="
                + latitude + "," + longitude
                + "&zoom=13&size=200x200&markers=color:red|" + latitude + ","
                + longitude + "&key=" + SharedPreferenceManager.instance.getString("mapApiKey");
    }

    /**
     * <P>
     * to get notification message.
     * </P>
     *
     * @param user        the user
     * @param messageBody the message body
     * @param messageTime the message time
     * @return the notification message
     */
    public static Message getNotificationMessage(final String user,
                                          final String messageBody, final String messageTime) {

        final Message message = new Message();
        // The id joins the current millisecond time and the user, so two calls for the same user
        // in the same millisecond produce the same mid.
        final String mid = System.currentTimeMillis() + user;
        message.setMid(mid);
        message.setIsSender(false);
        if (messageTime != null) {
            String time = messageTime;
            // A time that contains ':' is taken as a "yyyy-MM-dd HH:mm:ss" UTC string and
            // converted; any other value is stored as it is.
            if (time.contains(":")) {
                time = Utils.getEpochTime(time);
            }
            message.setMsgTime(time);
        } else {
            message.setMsgTime(ChatUtils.getCurrentTime());
        }
        message.setChatUser(user);
        message.setMsgType("notification");
        // Message and body share the same mid, which ties the two records together.
        final MessageDetail messageDetail = new MessageDetail(mid);
        messageDetail.setMessageType("notification");
        messageDetail.setMessage(messageBody);
        message.setMsgBody(messageDetail);
        return message;
    }

    /**
     * Gets notification message.
     *
     * @param mid         the mid
     * @param user        the user
     * @param messageBody the message body
     * @param messageTime the message time
     * @return the notification message
     */
    public static Message getNotificationMessage(final String mid, final String user,
                                          final String messageBody, final String messageTime) {
        final Message message = new Message();
        message.setMid(mid);
        message.setIsSender(false);
        if (messageTime != null) {
            String time = messageTime;
            if (time.contains(":")) {
                time = Utils.getEpochTime(time);
            }
            message.setMsgTime(time);
        } else {
            message.setMsgTime(ChatUtils.getCurrentTime());
        }
        message.setChatUser(user);
        // Any user string that contains "mix" anywhere becomes a group chat, matching the "@mix."
        // form built by getJidFromGroupUser; a null user throws NullPointerException.
        if (user.contains("mix")) {
            message.setChatType("groupchat");
        } else {
            message.setChatType("chat");
        }
        message.setMsgType("notification");
        // Unlike the overload above, this one also sets chat type and status "A"; the caller
        // supplies the mid.
        message.setStatus("A");
        final MessageDetail messageDetail = new MessageDetail(mid);
        messageDetail.setMessageType("notification");
        messageDetail.setMessage(messageBody);
        message.setMsgBody(messageDetail);
        return message;
    }

    /**
     * Method to take broadcast message and user jid to create chat message.
     *
     * @param broadcastMessage the broadcast message
     * @param messageId        the message id
     * @param groupUser        the group user
     * @return the created chat message
     */
    public static Message createBroadcastMessageWithNewMessageId(final Message broadcastMessage, final String messageId, final GroupUser groupUser) {

        // Copies the broadcast's metadata into a fresh Message under the new id, addressed to one
        // group member.
        Message message = new Message();
        message.setMid(messageId);
        message.setChatUser(groupUser.getUserJid());
        message.setBroadcastMid(broadcastMessage.getBroadcastMid());
        message.setFavourite(broadcastMessage.getFavourite());
        message.setMsgTime(broadcastMessage.getMsgTime());
        message.setGroupChatSender(broadcastMessage.getGroupChatSender());
        message.setMessageInfo(broadcastMessage.getMessageInfo());
        message.setMsgType(broadcastMessage.getMsgType());
        message.setIsCarbon(broadcastMessage.getIsCarbon());
        message.setIsSender(broadcastMessage.getIsSender());
        message.setIsDeleted(broadcastMessage.getIsDeleted());
        message.setSkipMediaCheck(broadcastMessage.isSkipMediaCheck());
        message.setTranslated(broadcastMessage.getTranslated());
        message.setRecall(broadcastMessage.getRecall());
        message.setReplyTo(broadcastMessage.getReplyTo());
        message.setTranslatedString(broadcastMessage.getTranslatedString());
        message.setStatus(broadcastMessage.getStatus());
        // Chat type is always set to one-to-one here, whatever the broadcast's own chat type is.
        message.setChatType("chat");

        MessageDetail messageDetailObj = broadcastMessage.getMsgBody();
        // The body is rebuilt under the new id rather than shared, so later changes to one copy's
        // body do not reach the other's body object.
        MessageDetail messageDetail = new MessageDetail(messageId);
        messageDetail.setMessageType(messageDetailObj.getMessageType());
        messageDetail.setMessage(messageDetailObj.getMessage());
        messageDetail.setReplyTo(messageDetailObj.getReplyTo());

        // Media types take precedence; for them getMedia() must be non-null, or the calls below
        // throw NullPointerException.
        if (MediaChecker.isMediaType(broadcastMessage.getMsgType())) {

            // Each media field is copied one by one into a MediaDetail keyed by the new id; a
            // field that is added to MediaDetail later has to be added here too.
            MediaDetail mediaDetail = new MediaDetail(messageId);
            mediaDetail.setDataTransferred(messageDetailObj.getMedia().getDataTransferred());
            mediaDetail.setFileUrl(messageDetailObj.getMedia().getFileUrl());
            mediaDetail.setDuration(messageDetailObj.getMedia().getDuration());
            mediaDetail.setAudioType(messageDetailObj.getMedia().getAudioType());
            mediaDetail.setFileSize(messageDetailObj.getMedia().getFileSize());
            mediaDetail.setCaption(messageDetailObj.getMedia().getCaption());
            mediaDetail.setFileName(messageDetailObj.getMedia().getFileName());
            mediaDetail.setFileType(messageDetailObj.getMedia().getFileType());
            mediaDetail.setFileKey(messageDetailObj.getMedia().getFileKey());
            mediaDetail.setMediaDownloadStatus(messageDetailObj.getMedia().getMediaDownloadStatus());
            mediaDetail.setMediaUploadStatus(messageDetailObj.getMedia().getMediaUploadStatus());
            mediaDetail.setWebWidth(messageDetailObj.getMedia().getWebWidth());
            mediaDetail.setWebHeight(messageDetailObj.getMedia().getWebHeight());
            mediaDetail.setAndroidWidth(messageDetailObj.getMedia().getAndroidWidth());
            mediaDetail.setAndroidHeight(messageDetailObj.getMedia().getAndroidHeight());
            mediaDetail.setLocalPath(messageDetailObj.getMedia().getLocalPath());
            mediaDetail.setUsersJIDForShare(messageDetailObj.getMedia().getUsersJIDForShare());
            mediaDetail.setProgressStatus(messageDetailObj.getMedia().getProgressStatus());
            mediaDetail.setMultipleShare(messageDetailObj.getMedia().isMultipleShare());
            mediaDetail.setThumbImage(messageDetailObj.getMedia().getThumbImage());
            messageDetail.setMedia(mediaDetail);

        } else if (message.getMsgType().equals("location")) {

            // Only latitude and longitude are carried over; a location body without getLocation()
            // throws NullPointerException.
            LocationMessage loctionMsg = new LocationMessage(messageId);
            loctionMsg.setLatitude(messageDetailObj.getLocation().getLatitude());
            loctionMsg.setLongitude(messageDetailObj.getLocation().getLongitude());
            messageDetail.setLocation(loctionMsg);

        } else if (message.getMsgType().equals("contact")) {

            // Name, active status and phone number are the only contact fields copied.
            ContactMessage contactMessage = new ContactMessage(messageId);
            contactMessage.setName(messageDetailObj.getContact().getName());
            contactMessage.setActiveStatus(messageDetailObj.getContact().getActiveStatus());
            contactMessage.setPhoneNumber(messageDetailObj.getContact().getPhoneNumber());
            messageDetail.setContact(contactMessage);
        }

        message.setMsgBody(messageDetail);

        return message;

    }

    /**
     * Method to take broadcast message and user jid to create chat message.
     *
     * @param broadcastMessage the broadcast message
     * @param messageId        the message id
     * @param messageDetail    the message detail
     * @return the message
     */
    public static Message createBroadcastMessageWithNewMessageBody(final Message broadcastMessage, final String messageId,
                                                            final MessageDetail messageDetail) {

        // Unlike createBroadcastMessageWithNewMessageId, chat type and chat user come from the
        // broadcast itself, and the body content comes from the separate messageDetail argument.
        Message message = new Message();
        message.setMid(messageId);
        message.setBroadcastMid(broadcastMessage.getBroadcastMid());
        message.setChatType(broadcastMessage.getChatType());
        message.setChatUser(broadcastMessage.getChatUser());
        message.setFavourite(broadcastMessage.getFavourite());
        message.setSkipMediaCheck(broadcastMessage.isSkipMediaCheck());
        message.setGroupChatSender(broadcastMessage.getGroupChatSender());
        message.setIsCarbon(broadcastMessage.getIsCarbon());
        message.setIsDeleted(broadcastMessage.getIsDeleted());
        message.setIsSender(broadcastMessage.getIsSender());
        message.setMessageInfo(broadcastMessage.getMessageInfo());
        message.setMsgTime(broadcastMessage.getMsgTime());
        message.setMsgType(broadcastMessage.getMsgType());
        message.setReplyTo(broadcastMessage.getReplyTo());
        message.setStatus(broadcastMessage.getStatus());
        message.setTranslated(broadcastMessage.getTranslated());
        message.setRecall(broadcastMessage.getRecall());
        message.setTranslatedString(broadcastMessage.getTranslatedString());

        // The new body is keyed by messageId even when the given messageDetail belongs to another
        // message.
        MessageDetail messageDetailBroadcast = new MessageDetail(messageId);

        messageDetailBroadcast.setMessage(messageDetail.getMessage());
        messageDetailBroadcast.setMessageType(messageDetail.getMessageType());
        messageDetailBroadcast.setReplyTo(messageDetail.getReplyTo());

        // The type check reads broadcastMessage, while the data comes from messageDetail, so both
        // must describe the same kind of content.
        if (MediaChecker.isMediaType(broadcastMessage.getMsgType())) {

            MediaDetail broadcastMediaDetail = new MediaDetail(messageId);

            broadcastMediaDetail.setCaption(messageDetail.getMedia().getCaption());
            broadcastMediaDetail.setDataTransferred(messageDetail.getMedia().getDataTransferred());
            broadcastMediaDetail.setDuration(messageDetail.getMedia().getDuration());
            broadcastMediaDetail.setAudioType(messageDetail.getMedia().getAudioType());
            broadcastMediaDetail.setFileName(messageDetail.getMedia().getFileName());
            broadcastMediaDetail.setFileSize(messageDetail.getMedia().getFileSize());
            broadcastMediaDetail.setFileType(messageDetail.getMedia().getFileType());
            broadcastMediaDetail.setFileKey(messageDetail.getMedia().getFileKey());
            broadcastMediaDetail.setFileUrl(messageDetail.getMedia().getFileUrl());
            broadcastMediaDetail.setMediaDownloadStatus(messageDetail.getMedia().getMediaDownloadStatus());
            broadcastMediaDetail.setMediaUploadStatus(messageDetail.getMedia().getMediaUploadStatus());
            broadcastMediaDetail.setWebWidth(messageDetail.getMedia().getWebWidth());
            broadcastMediaDetail.setWebHeight(messageDetail.getMedia().getWebHeight());
            broadcastMediaDetail.setAndroidWidth(messageDetail.getMedia().getAndroidWidth());
            broadcastMediaDetail.setAndroidHeight(messageDetail.getMedia().getAndroidHeight());
            broadcastMediaDetail.setLocalPath(messageDetail.getMedia().getLocalPath());

            broadcastMediaDetail.setMultipleShare(messageDetail.getMedia().isMultipleShare());
            broadcastMediaDetail.setProgressStatus(messageDetail.getMedia().getProgressStatus());
            broadcastMediaDetail.setThumbImage(messageDetail.getMedia().getThumbImage());
            broadcastMediaDetail.setUsersJIDForShare(messageDetail.getMedia().getUsersJIDForShare());

            // Same field-by-field media copy as above, also keyed by the new id.
            messageDetailBroadcast.setMedia(broadcastMediaDetail);

        } else if (broadcastMessage.getMsgType().equals("contact")) {

            ContactMessage broadcastContactMessage = new ContactMessage(messageId);
            broadcastContactMessage.setActiveStatus(messageDetail.getContact().getActiveStatus());
            broadcastContactMessage.setName(messageDetail.getContact().getName());
            broadcastContactMessage.setPhoneNumber(messageDetail.getContact().getPhoneNumber());
            messageDetailBroadcast.setContact(broadcastContactMessage);

        } else if (broadcastMessage.getMsgType().equals("location")) {

            LocationMessage broadcastLocationMessage = new LocationMessage(messageId);
            broadcastLocationMessage.setLongitude(messageDetail.getLocation().getLongitude());
            broadcastLocationMessage.setLatitude(messageDetail.getLocation().getLatitude());
            messageDetailBroadcast.setLocation(broadcastLocationMessage);
        }

        message.setMsgBody(messageDetailBroadcast);

        return message;

    }

    /**
     * method to get the shared GSON instance, creating it on first use.
     *
     * @return the instance of the GSON
     */
    public static Gson getGSONInstance() {
        // Lazy creation: the first caller builds a default Gson, and later callers reuse it.
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    /**
     * Method to check whether the service is already running in background
     *
     * @param activity     the activity.
     * @param serviceClass the service class name.
     * @return the boolean value true if the service is running.
     */
    public static boolean isServiceRunning(final Context activity, final String serviceClass) {
        // getRunningServices lists services seen by ActivityManager; the MAX_VALUE limit asks for
        // all of them.
        final ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = manager
                .getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo service : services) {
            // Matches the fully qualified class name from each service's ComponentName, so a
            // simple class name never matches.
            if (service.service.getClassName().equals(serviceClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <P>
     * Method to get the current time.
     * </P>
     *
     * @return the string value of the epoch time
     */
    public static String getCurrentTime() {
        // Milliseconds scaled by 1000: 1700000000000 ms gives "1700000000000000", the scale
        // getFormattedDate expects.
        return String.valueOf(System.currentTimeMillis() * 1000L);
    }

    /**
     * Method to convert date time into epoch format based on local time zone
     *
     * @param msgTime authored time
     * @return the message epoch time
     */
    public static String getEpochTime(final String msgTime) {
        String msgEpochTime;
        // One formatter serves both steps: its zone is switched from UTC to the device zone
        // between parse and format.
        final SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The input is read as UTC, so "2020-01-01 00:00:00" parses to the instant 1577836800000
        // ms.
        df1.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = df1.parse(msgTime);
            // The instant is printed as wall-clock text in the device zone and then parsed back
            // with that same zone.
            df1.setTimeZone(TimeZone.getDefault());
            String localTime = df1.format(date);

            date = df1.parse(localTime);
            final long localEpoch = date.getTime();

            // Scaled by 1000 to match getCurrentTime, so the example above becomes
            // "1577836800000000".
            msgEpochTime = String.valueOf(localEpoch * 1000L);
        } catch (ParseException e) {


            LogMessage.e(TAG, e);
            // Unparseable input is logged and replaced by the current time, so callers always get
            // a non-null value.
            msgEpochTime = ChatUtils.getCurrentTime();
        }

        return msgEpochTime;
    }

    /**
     * method to Gets formatted phone number.
     *
     * @param phoneNumber the phone number.
     * @return the formatted phone number.
     */
    public static String getFormattedPhoneNumber(final String phoneNumber) {

        // Null or empty input falls through and returns "".
        String formattedNumber = "";

        if (phoneNumber != null && !phoneNumber.isEmpty()) {

            // Numbers starting with '*' are logged and returned as they are, without parsing.
            if (phoneNumber.startsWith("*")) {
                LogMessage.d(TAG, "Invalid PhoneNumber:" + phoneNumber);
                return phoneNumber;
            }


            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(ChatManager.applicationContext);


            Phonenumber.PhoneNumber number;
            try {

                // The input is expected to carry its country code without '+'; prefixing '+' lets
                // libphonenumber find the region itself, so no default region is given.
                number = phoneNumberUtil.parse("+" + phoneNumber, null);
                final int countryCode = number.getCountryCode();

                // NATIONAL format may start with a trunk prefix such as "0".
                String formattedStr = phoneNumberUtil.format(number,
                        PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                // If the raw input starts with a different first character than the national form,
                // a leading '0' is dropped, so a national "020 ..." under country code 44 becomes
                // "+44 20 ...".
                if (!phoneNumber.substring(0, 1).equals(formattedStr.substring(0, 1))) {
                    if (formattedStr.startsWith("0")) {
                        formattedStr = formattedStr.substring(1);
                    }
                }
                final StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("+").append(countryCode).append(" ").append(formattedStr);
                formattedNumber = String.valueOf(stringBuilder);

            } catch (NumberParseException e) {
                LogMessage.e(TAG, e);
                // On parse failure the raw input is returned so the caller still has something to
                // show.
                formattedNumber = phoneNumber;
            }


        }
        return formattedNumber;
    }

    /**
     * <P>
     * Method to get formatted date based on current locale.
     * </P>
     *
     * @param value the value.
     * @return the formatted date.
     */
    public static String getFormattedDate(final long value) {
        // The pattern puts a ':' between date and time, giving for example "2023-11-14:22:13:20".
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss", Locale.getDefault());
        // The value is taken as microseconds, as produced by getCurrentTime and getEpochTime, so
        // 1700000000000000 becomes the instant 1700000000000 ms before formatting in the device
        // zone.
        Date netDateDate = (new Date((value / 1000L)));
        return sdfTime.format(netDateDate);
    }

    /**
     * <p>
     * Method to Hide Soft Input Keyval
     * </p>
     *
     * @param context the context
     * @param view    the edit text view
     */
    public static void hideSoftInput(final Context context, final View view) {

        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the view is null, since the window token comes from the view.
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Utility method for get a phone number from jid
     *
     * @param jid the jid
     * @return the phone number
     */
    public static String getTrimmedPhoneNumber(String jid) {
        String phoneNumber = "";
        // Unlike getIdFromJid, a jid without '@' gives "" here instead of the input; a null jid
        // throws NullPointerException.
        final int endIndex = jid.lastIndexOf('@');
        if (endIndex != -1) {
            phoneNumber = jid.substring(0, endIndex);
        }
        return phoneNumber;
    }

    /**
     * method to Gets jid from phone number.
     *
     * @param context     the context.
     * @param numberToCheck the phone number
     * @param countryCode   the country code.
     * @return the jid from phone number
     */
    @Nullable
    public static String getJidFromPhoneNumber(Context context, final String numberToCheck, final String countryCode) {


        // A fresh PhoneNumberUtil is created on every call.
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(context);

        // Numbers starting with '*' are logged and mapped to null instead of a JID.
        if (numberToCheck.startsWith("*")) {
            LogMessage.d(TAG, "Invalid PhoneNumber:" + numberToCheck);
            return null;
        }


        try {
            // Leading zeros are stripped first, so "00123" is parsed as "123"; countryCode is
            // passed as libphonenumber's default region, used when the number has no '+' prefix.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(numberToCheck.replaceAll("^0+", ""), countryCode);

            // E164 output drops spaces and the '+', so the JID local part is the country code
            // followed directly by the national number.
            String phoneNumberStr = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164).replace("+", "");
            return phoneNumberStr + "@" + Constants.getDomain();
        } catch (NumberParseException e) {
            LogMessage.e(TAG, e);
        }
        // Reached only after a parse failure, so callers must handle null.
        return null;
    }

    /**
     * Turns a byte count given as text into a label with one unit; input that is not a whole
     * number throws NumberFormatException from parseLong.
     */
    public static String getFileSizeText(String fileSize) {
        double size = Long.parseLong(fileSize);
        StringBuilder stringBuilder = new StringBuilder();
        // Comparisons are strict, so exactly 1024 bytes stays in the byte branch and shows as
        // "1024" with the byte label; 1536 bytes goes to the KB branch and shows as 1.5.
        if (size > 1024 * 1024 * 1024) {
            stringBuilder.append(getRoundedFileSize(size / (1024 * 1024 * 1024))).append(" ").append(ChatManager.applicationContext.getResources().getString(R.string.fly_file_size_convention_gb));
        } else if (size > 1024 * 1024) {
            stringBuilder.append(getRoundedFileSize(size / (1024 * 1024))).append(" ").append(ChatManager.applicationContext.getResources().getString(R.string.fly_file_size_convention_mb));
        } else if (size > 1024) {
            stringBuilder.append(getRoundedFileSize(size / 1024)).append(" ").append(ChatManager.applicationContext.getResources().getString(R.string.fly_file_size_convention_kb));
        } else {
            // The byte branch appends the original text unrounded, not the parsed value.
            stringBuilder.append(fileSize).append(" ").append(ChatManager.applicationContext.getResources().getString(R.string.fly_file_size_convention_b));
        }
        return String.valueOf(stringBuilder);
    }

    /**
     * Rounds half-up to two decimals: 1.005 gives 1.01; because a double is returned, 2.0 prints
     * as "2.0", not "2.00".
     */
    private static double getRoundedFileSize(double unscaledValue) {
        return BigDecimal.valueOf(unscaledValue)
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Repeats key count times: keyText("ab", 3) gives "ababab"; a count of zero or less gives "".
     */
    public static String keyText(String key, int count) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            stringBuilder.append(key);
        }
        // The result is trimmed, so a key made only of spaces yields "".
        return returnEmptyStringIfNull(stringBuilder.toString());
    }
}
