/*
 * Holds the coordinates and map link of a location message and moves them between Android
 * components as one JSON string made and read by the Gson instance from FlyUtils.getGSONInstance.
 * The fields are public with plain accessors, and nothing checks coordinate ranges.
 */
package com.talvotra.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.contus.flycommons.FlyUtils;

/**
 * <p>
 * <b>LocationChatMessage</b> class represents single location chat message instance with all the values related
 * to the particular location chat message.
 * </p>
 */

public class LocationChatMessage implements Parcelable  {

    /**
     * Represents the message Id
     */
    public String messageId;

    /**
     * Represents the latitude value of a location
     */
    public double latitude;

    /**
     * Represents the longitude value of a location
     */
    public double longitude;

    /**
     * Represents the map location url
     */
    public String mapLocationUrl;

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set Method to set data.
     *
     * @param messageId
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public double getLatitude() {
        // latitude and longitude start at 0.0, so a message that was never given coordinates reads
        // as 0.0, 0.0 rather than as having no location.
        return latitude;
    }

    /**
     * Set Method to set data.
     *
     * @param latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Set Method to set data.
     *
     * @param longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMapLocationUrl() {
        return mapLocationUrl;
    }

    /**
     * Set Method to set data.
     *
     * @param mapLocationUrl
     */
    public void setMapLocationUrl(String mapLocationUrl) {
        // Stored independently of latitude and longitude, so changing the coordinates never
        // updates this link.
        this.mapLocationUrl = mapLocationUrl;
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object becomes one JSON string, and that string is the only value written to
        // the parcel.
        String relational = FlyUtils.getGSONInstance().toJson(this);
        dest.writeString(relational);
    }

    public static final Parcelable.Creator<LocationChatMessage> CREATOR = new Creator<LocationChatMessage>() {
        @Override
        public LocationChatMessage createFromParcel(android.os.Parcel source) {
            // Reads the one string written by writeToParcel and lets Gson create a new
            // LocationChatMessage from it.
            return FlyUtils.getGSONInstance().fromJson(source.readString(), LocationChatMessage.class);
        }

        @Override
        public LocationChatMessage[] newArray(int page) {
            // Returns an array of the requested length with all slots null. For example, page 2
            // gives [null, null].
            return new LocationChatMessage[page];
        }
    };
}
