// Stand-in for the maker's call library: asks the chat SDK whether a call feature is licensed.
package com.contus.webrtc.api

import com.contus.flycommons.FeaturesList

interface CallFeatureAvailabilityListener {
    fun validateCallFeatureAvailability(featureList: FeaturesList): Boolean
}
