// Replacement of the maker's common library: the features a licence can switch on or off.
package com.contus.flycommons

enum class FeaturesList {
    GROUP_CHAT, IMAGE_ATTACHMENT, VIDEO_ATTACHMENT, ATTACHMENT, AUDIO_ATTACHMENT, DOCUMENT_ATTACHMENT,
    CONTACT_ATTACHMENT, LOCATION_ATTACHMENT, ONE_TO_ONE_CALL, GROUP_CALL, RECENT_CHAT_SEARCH
}
