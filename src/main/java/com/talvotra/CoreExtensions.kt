/*
 * Converts the SDK's two user representations, a local Roster entry and a server UserListData
 * record, into the shared ProfileDetails model. It also offers small helpers for permission checks
 * and backup file naming. The Roster path reads most fields from the vcard and takes block, mute
 * and group flags from the roster itself. The UserListData path decrypts profile strings with the
 * user id and consults the matching local roster only for mute and block state.
 */
package com.talvotra

import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.Prefs
import com.contus.flynetwork.model.userlist.UserListData
import com.talvotra.api.contacts.ProfileDetails
import com.talvotra.api.isAdminBlocked
import com.talvotra.api.isBlocked
import com.talvotra.api.isBlockedMe
import com.talvotra.api.isGroupChat
import com.talvotra.api.isUnknownContact
import com.talvotra.helpers.ResourceHelper
import com.talvotra.model.Roster

/**
 *
 * Get the user permission status for the specified permissions
 * @return true -> for permission available
 */
fun getPermissionStatus(vararg permissions: String): Boolean {
  // Starts true, so an empty argument list reports allowed; the loop stops at the first permission
  // that CoreUtils reports as not granted.
  var isPermissionsAllowed = true
  for (item in permissions) {
    if (!CoreUtils.getPermissionStatus(item)){
      isPermissionsAllowed = false
      break
    }
  }
  return isPermissionsAllowed
}

fun Roster.getProfileDetail(): ProfileDetails? {
  // Without a vcard nothing is built and control falls through to return null; inside apply,
  // unqualified names resolve against the vcard before the roster, so roster values are reached
  // through this@getProfileDetail.
  vcard?.apply {
    return ProfileDetails().also { profile ->
      profile.jid = jid
      profile.image = image
      profile.imagePrivacyFlag = imagePrivacyFlag
      profile.nickName = nickName.orEmpty()
      profile.name = serverUserName.orEmpty()
      profile.email = email
      profile.lastSeenPrivacyFlag = lastSeenPrivacyFlag
      profile.mobileNumber = mobileNo
      profile.mobileNUmberPrivacyFlag = mobileNumberPrivacyFlag
      profile.isMuted = this@getProfileDetail.isMute
      profile.isBlocked = this@getProfileDetail.isBlocked()
      profile.isBlockedMe = this@getProfileDetail.isBlockedMe()
      profile.isAdminBlocked = this@getProfileDetail.isAdminBlocked()
      profile.isGroupProfile = this@getProfileDetail.isGroupChat
      profile.isItSavedContact = !this@getProfileDetail.isUnknownContact
      profile.contactType = this@getProfileDetail.isActiveType
      profile.groupCreatedTime = createdAt.orEmpty()
      // Groups get an empty status, and the vcard status is instead compared with the localized
      // offline string to set groupInOfflineMode.
      if (this@getProfileDetail.isGroupChat) {
        profile.status = FlyExtensions.emptyStringFE()
        profile.isGroupInOfflineMode =
          this.status == ResourceHelper.getString(R.string.fly_offline)
      } else {
        profile.status = this.status
      }
    }
  }
  return null
}

fun emptyString():String{
  return ""
}

fun getNameForBackUp():String{
  // For example, a stored username "u1" yields "Backup_u1.txt".
  return "${getAppNameWithUserName()}.txt"
}

fun getAppNameWithUserName():String{
  return "Backup_${Prefs.getString("username")}"
}

fun UserListData.getProfileDetail(): ProfileDetails {
  return ProfileDetails().also { profile ->
    val jid = FlyUtils.getJid(this.userId ?: emptyString())
    val roster = FlyDatabaseManager.ROSTER.getRoster(jid)
    profile.jid = jid
    profile.image = this.image ?: emptyString()
    profile.nickName = FlyUtils.decryptProfileString(this.nickName ?: emptyString(),this.userId ?: emptyString())
    profile.name = FlyUtils.decryptProfileString(this.nickName ?: emptyString(),this.userId ?: emptyString())
    profile.email = FlyUtils.decryptProfileString(this.email ?: emptyString(),this.userId ?: emptyString())
    profile.mobileNumber = FlyUtils.decryptProfileString(this.mobileNumber ?: emptyString(),this.userId ?: emptyString())
    profile.status = this.status ?: emptyString()
    profile.imagePrivacyFlag = FlyExtensions.emptyStringFE()
    profile.lastSeenPrivacyFlag = FlyExtensions.emptyStringFE()
    profile.mobileNUmberPrivacyFlag = FlyExtensions.emptyStringFE()
    // Mute and block flags come from the local roster when one exists for this JID; otherwise they
    // default to false.
    profile.isMuted = roster?.isMute ?: false
    profile.isBlocked = roster?.isBlocked() ?: false
    profile.isBlockedMe = roster?.isBlockedMe() ?: false
    // adminBlocked is true only when the server value equals 1; null or any other value gives
    // false.
    profile.isAdminBlocked = this.isAdminBlocked?.equals(1) ?: false
    profile.isGroupProfile = false
    profile.isItSavedContact = false
    profile.contactType = "live_contact"
    profile.groupCreatedTime = FlyExtensions.emptyStringFE()
  }
}
