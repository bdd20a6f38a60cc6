package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/** A shared location, one row per mid. */
@Entity
public class LocationMessage {
    @Id
    private String mid;
    private double latitude;
    private double longitude;

    @Generated
    public LocationMessage() {
    }

    public LocationMessage(String mid) {
        this.mid = mid;
    }

    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
}
