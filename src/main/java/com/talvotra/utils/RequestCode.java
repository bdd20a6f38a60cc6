/*
 * Shared integer constants, one per action such as taking a photo, picking from the gallery or
 * cropping; all eight values are distinct, so comparing against one never matches another.
 */
package com.talvotra.utils;

public class RequestCode {

    public static final int TAKE_PHOTO = 1;
    public static final int FROM_GALLERY = 2;
    public static final int SELECT_IMAGES = 55;
    public static final int CROP_IMAGE = 100;
    public static final int STATUS_UPDATE= 134;
    public static final int NAME_UPDATE = 3;
    public static final int OTP_UPDATE = 4;
    public static final int MAIL_UPDATE = 5;


    private RequestCode(){
        //Do nothing
    }
}
