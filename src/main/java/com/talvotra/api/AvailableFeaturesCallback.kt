/*
 * Listener interface that receives a single Features object when the available features are
 * updated.
 */
package com.talvotra.api

import com.contus.flycommons.Features

interface AvailableFeaturesCallback {

    /**
     * Updates Available Features.
     * @param features the updated Features object
     */
    fun onUpdateAvailableFeatures(features: Features)
}
