// Stand-in for the maker's call library: keeps the feature check the chat SDK registers (no call engine here).
package com.contus.webrtc.api

object CallManager {
    @Volatile private var featureListener: CallFeatureAvailabilityListener? = null

    @JvmStatic
    fun setCallFeatureAvailabilityListener(listener: CallFeatureAvailabilityListener) {
        featureListener = listener
    }
}
