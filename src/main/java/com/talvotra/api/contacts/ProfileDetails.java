/*
 * Holds one contact's or group's profile as plain mutable fields and passes it between Android
 * components as a single JSON string. writeToParcel serialises the object with the Gson instance
 * from FlyUtils.getGSONInstance, and CREATOR reads that one string back with the same instance, so
 * both sides depend on the field names and types. Renaming or retyping a field therefore changes
 * what an earlier parcel can restore. Setters store their argument without checks or copies, and
 * getters return the stored value.
 */
package com.talvotra.api.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.contus.flycommons.FlyUtils;

/**
 * <p>
 * Represents the Chat profile details for displaying
 * its profile details like user jid, username, mobile number.
 * </p>
 */
public class ProfileDetails implements Parcelable {

    /**
     * jid and status are free strings with no format check, and both stay null until they are set
     * or restored.
     */
    private String jid, status;

    private String name;

    private String image;

    /**
     * The four privacy flags are strings, not booleans or enums, so whatever value a caller or the
     * JSON supplies is stored and returned unchanged.
     */
    private String mobileNumber, nickName, email,imagePrivacyFlag,statusPrivacyFlag,lastSeenPrivacyFlag,mobileNUmberPrivacyFlag;

    /**
     * These booleans start as false. A profile that never had them set, or was restored from JSON
     * without them, therefore reads as not admin, not a group, not muted and not blocked in either
     * direction.
     */
    private boolean isGroupAdmin,isGroupProfile,isMuted,isBlocked,isBlockedMe;

    private String contactType;

    private boolean isItSavedContact,isAdminBlocked;

    private String groupCreatedTime;

    private boolean isGroupInOfflineMode;

    /**
     * isSelected is a field like the others, so it goes into the same JSON as the profile data
     * when the object is parceled.
     */
    private boolean isSelected;

    public boolean isAdminBlocked() {
        return isAdminBlocked;
    }

    public void setAdminBlocked(boolean adminBlocked) {
        isAdminBlocked = adminBlocked;
    }


    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        isBlocked= blocked;
    }

    public boolean isBlockedMe() {
        return isBlockedMe;
    }

    public void setBlockedMe(boolean blockedMe) {
        isBlockedMe= blockedMe;
    }


    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted= muted;
    }

    /**
     * Returns the jid.
     *
     * @return the jid.
     */
    public String getJid() {
        return jid;
    }

    /**
     * Set the jid.
     *
     * @param jid the jid.
     */
    public void setJid(String jid) {
        this.jid = jid;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the name.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name.
     *
     * @param name the name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the imagePath.
     *
     * @return the imagePath.
     */
    public String getImage() {
        return image;
    }

    /**
     * Set the imagePath.
     *
     * @param imagePath the imagePath.
     */
    public void setImage(String imagePath) {
        this.image = imagePath;
    }

    /**
     * @return mobile number.
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * @param mobileNumber mobile number to set.
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * @return nick name.
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * @param nickName nick name to set.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * @return email address.
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email email address to set.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getImagePrivacyFlag() {
        return imagePrivacyFlag;
    }

    public void setImagePrivacyFlag(String imagePrivacyFlag) {
        this.imagePrivacyFlag = imagePrivacyFlag;
    }

    public String getStatusPrivacyFlag() {
        return statusPrivacyFlag;
    }

    public void setStatusPrivacyFlag(String statusPrivacyFlag) {
        this.statusPrivacyFlag = statusPrivacyFlag;
    }

    public String getLastSeenPrivacyFlag() {
        return lastSeenPrivacyFlag;
    }

    public void setLastSeenPrivacyFlag(String lastSeenPrivacyFlag) {
        this.lastSeenPrivacyFlag = lastSeenPrivacyFlag;
    }

    public String getMobileNUmberPrivacyFlag() {
        return mobileNUmberPrivacyFlag;
    }

    public void setMobileNUmberPrivacyFlag(String mobileNUmberPrivacyFlag) {
        this.mobileNUmberPrivacyFlag = mobileNUmberPrivacyFlag;
    }
    public boolean isGroupAdmin() {
        return isGroupAdmin;
    }

    public void setGroupAdmin(boolean groupAdmin) {
        isGroupAdmin = groupAdmin;
    }
    public boolean isGroupProfile() {
        return isGroupProfile;
    }

    public void setGroupProfile(boolean groupProfile) {
        isGroupProfile= groupProfile;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public boolean isItSavedContact() {
        return isItSavedContact;
    }

    public void setItSavedContact(boolean itSavedContact) {
        isItSavedContact = itSavedContact;
    }

    public String getGroupCreatedTime() {
        return groupCreatedTime;
    }

    public void setGroupCreatedTime(String groupCreatedTime) {
        this.groupCreatedTime = groupCreatedTime;
    }

    public boolean isGroupInOfflineMode() {
        return isGroupInOfflineMode;
    }

    public void setGroupInOfflineMode(boolean groupInOfflineMode) {
        isGroupInOfflineMode = groupInOfflineMode;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Returns 0 because the parcel holds only one string and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly one string. createFromParcel reads exactly one string back, so writing
        // any extra value here would require the same change there.
        dest.writeString(FlyUtils.getGSONInstance().toJson(this));
    }

    public static final Parcelable.Creator<ProfileDetails> CREATOR
            = new Parcelable.Creator<ProfileDetails>() {

        @Override
        public ProfileDetails createFromParcel(
                Parcel in) {
            // Gson builds a new ProfileDetails from the single JSON string written by
            // writeToParcel. The result is a separate object, not the instance that was written.
            return FlyUtils.getGSONInstance().fromJson(in.readString(), ProfileDetails.class);
        }

        @Override
        public ProfileDetails[] newArray(int page) {
            // Returns an array of the requested length with every slot null. For example, page 3
            // gives [null, null, null], so page is the array size.
            return new ProfileDetails[page];
        }
    };
}
