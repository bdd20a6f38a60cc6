package com.talvotra.api

import com.contus.flycommons.FeaturesList
import com.contus.webrtc.api.CallFeatureAvailabilityListener

/**
 * The class to validate whether the calling feature 1-1 and group calling is enabled or not in the user session.
 */
internal class CallFeatureValidator : CallFeatureAvailabilityListener {

    /**
     * Function to return a boolean whether the calling feature available or not in user session
     *
     * @sample initCallValidation
     */
    override fun validateCallFeatureAvailability(featureList: FeaturesList): Boolean = ChatManager.validateFeatureAvailability(featureList)
}
