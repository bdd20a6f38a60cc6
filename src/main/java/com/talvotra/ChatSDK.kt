/*
 * Holds the chat SDK's global configuration in a singleton whose values are filled in only by its
 * nested Builder. A caller chains Builder setters and then calls build, which validates the domain
 * URL, fills in defaults for the group settings and the folder name, and saves the values to
 * Prefs. It then copies them into the singleton's fields and returns the singleton. The getters
 * read those fields, except the mobile-login check, which reads Prefs, so build must run before
 * any of them is used.
 */
package com.talvotra

import androidx.annotation.NonNull
import com.contus.flycommons.Prefs
import com.contus.flycommons.exception.FlyException
import com.talvotra.api.ChatManager
import com.talvotra.views.CustomToast

object ChatSDK {

    /**
     * Assigned only in build; reading it earlier throws UninitializedPropertyAccessException
     * because it is lateinit.
     */
    lateinit var domainBaseUrl: String
        private set

    private lateinit var storageFolderName: String
    lateinit var licenseKey: String
        private set

    /**
     * Written by build, but isMobileNumberLoginEnabled reads the saved preference rather than this
     * field.
     */
    private var enableMobileNumberLogin = false

    @Deprecated("This value is no longer needed)")
    private var useProfileName = false

    /**
     * Starts at 4, matching the Builder default, until build replaces it.
     */
    private var maximumRecentChatPin = 4

    /**
     * Always assigned by build, which falls back to a default config when none was supplied.
     */
    private lateinit var groupConfig: GroupConfig


    @Deprecated(
        "This method moved to ChatManager.getMediaFolderName()",
        ReplaceWith("ChatManager.getMediaFolderName()")
    )
    fun getMediaFolderName(): String {
        return storageFolderName
    }

    @Deprecated(
        "This method moved to ChatManager.isMobileNumberLoginEnabled()",
        ReplaceWith("Prefs.getBoolean(\"enable_mobile_number_login\")")
    )
    /**
     * Returns whatever build last saved under this key, not the in-memory field.
     */
    fun isMobileNumberLoginEnabled(): Boolean {
        return Prefs.getBoolean("enable_mobile_number_login")
    }

    fun getGroupConfiguration(): GroupConfig {
        return groupConfig
    }

    fun getMaximumRecentPinChatCount(): Int {
        return maximumRecentChatPin
    }

    /**
     * Each setter changes this same instance and returns it, so calls can be chained before build.
     */
    data class Builder(
        private var domainBaseUrl: String? = null,
        private var storageFolderName: String? = null,
        private var licenseKey: String? = null,
        private var enableMobileNumberLogin: Boolean = false,
        private var isTrialLicenceKey: Boolean = true,
        private var maximumRecentChatPin: Int = 4,
        private var groupConfig: GroupConfig? = null,
        @Deprecated("This value is no longer needed)")
        private var useProfileName: Boolean = false,
        private var ivKey: String? = null
    ) {

        /**
         * @suppress
         */
        @Deprecated("This value is no longer needed)")
        fun useProfileName(@NonNull useProfileName: Boolean): Builder {
            this.useProfileName = useProfileName
            return this
        }

        /**
         * Method used to set whether it is a trial license
         */
        fun setIsTrialLicenceKey(@NonNull isTrialLicenceKey: Boolean): Builder {
            this.isTrialLicenceKey = isTrialLicenceKey
            return this
        }

        /**
         * Method used to set Domain base URL
         */
        fun setDomainBaseUrl(@NonNull baseUrl: String): Builder {
            this.domainBaseUrl = baseUrl
            return this
        }

        /**
         * Method used to set the Folder name for storing media files
         */
        @Deprecated(
            "This method moved to ChatManager.setMediaFolderName()",
            ReplaceWith(
                "ChatManager.setMediaFolderName()",
                "com.talvotra.api.ChatManager"
            )
        )
        fun setMediaFolderName(@NonNull folderName: String): Builder {
            this.storageFolderName = folderName
            return this
        }

        /**
         * Method used to set Licence key
         */
        fun setLicenseKey(@NonNull licenseKey: String): Builder {
            this.licenseKey = licenseKey
            return this
        }

        /**
         * Method used to enable or disable Mobile number login
         */
        @Deprecated(
            "This method moved to ChatManager.enableMobileNumberLogin()",
            ReplaceWith(
                "ChatManager.enableMobileNumberLogin()",
                "com.talvotra.api.ChatManager"
            )
        )
        fun enableMobileNumberLogin(@NonNull mobileNumberLogin: Boolean): Builder {
            this.enableMobileNumberLogin = mobileNumberLogin
            return this
        }

        fun setGroupConfiguration(@NonNull groupConfig: GroupConfig): Builder {
            this.groupConfig = groupConfig
            return this
        }
        /*
         *To set max pinning count for recent chat
         */
        fun setMaximumPinningForRecentChat(@NonNull maxPinChat: Int = 4) : Builder {
            this.maximumRecentChatPin = maxPinChat
            return this
        }

        /**
         * To Set IV Key
          */
        @Deprecated(
            "This method moved to ChatManager.setMessageIVKey()",
            ReplaceWith("ChatManager.setMessageIVKey()", "com.talvotra.api.ChatManager")
        )
        /**
         * apply returns this Builder, so this call chains like the other setters.
         */
        fun setIVKey(ivKey: String) =
            apply { this.ivKey = ivKey }

        /**
         * Method used to build the builder object
         */
        fun build(): ChatSDK {
            // Null or empty is rejected first, so the later non-null assertions on domainBaseUrl
            // cannot meet null.
            if (domainBaseUrl.isNullOrEmpty()) {
                throw FlyException("Domain url cannot be empty", 799)
            }

            // The URL must end with a slash and contain "http". A value with an https scheme and a
            // trailing slash passes, but the same value without the slash is rejected.
            if (domainBaseUrl?.endsWith("/", true) == false || domainBaseUrl?.contains("http") == false) {
                throw FlyException("Invalid Domain url", 799)
            }

            // Without an explicit config, group creation is off, groups hold at most 3 members,
            // and member changes are not restricted to admins.
            if (this.groupConfig == null) {
                this.groupConfig = GroupConfig.Builder()
                    .enableGroupCreation(false)
                    .setMaximumMembersInAGroup(3)
                    .onlyAdminCanAddOrRemoveMembers(false)
                    .build()
            }
            // Only shows a toast and does not stop the build.
            if (licenseKey.isNullOrEmpty()) {
                CustomToast.show(ChatManager.applicationContext, "License Key cannot be empty")
            }

            // Values are saved to Prefs before the singleton's fields are set, so the deprecated
            // useProfileName flag is still saved even though no getter exposes it.
            Prefs.save("com.contus.flycommons.base_url", domainBaseUrl!!)
            // A missing or empty folder name is replaced by a fixed default before it is saved.
            if (storageFolderName.isNullOrEmpty()) storageFolderName = "MirrorFly"
            Prefs.save("folder_name", storageFolderName!!)
            Prefs.save("licenseKey", licenseKey!!)
            Prefs.save("use_profile_name", useProfileName)
            Prefs.save("enable_mobile_number_login", enableMobileNumberLogin)
            Prefs.save("is_trial_licence_key", isTrialLicenceKey)
            // A blank key leaves any previously saved value in place.
            if (!ivKey.isNullOrBlank()){
                Prefs.save("i_vector", ivKey!!)
            }
            // Seeded from the license key only while blank, so later builds with a different key
            // leave the saved value unchanged.
            if (Prefs.getString("profile_i_vector").isNullOrBlank())
                Prefs.save("profile_i_vector", licenseKey!!)
            // Overwrites the singleton's state, so the latest build replaces any earlier
            // configuration.
            ChatSDK.domainBaseUrl = domainBaseUrl!!
            ChatSDK.storageFolderName = storageFolderName!!
            ChatSDK.licenseKey = licenseKey!!
            ChatSDK.enableMobileNumberLogin = enableMobileNumberLogin
            ChatSDK.maximumRecentChatPin = maximumRecentChatPin
            ChatSDK.groupConfig = groupConfig!!
            return ChatSDK
        }
    }
}
