// Stand-in for the maker's REST client: the hooks through which FlyNetworkSdk hands REST results to the SDK.
package com.contus.flynetwork

import com.contus.flycommons.Features
import com.contus.flycommons.models.CommonDTO

interface FlyNetworkCallbackInterface {
    fun registerSuccess(commonDTO: CommonDTO)
    fun configSuccess(commonDTO: CommonDTO)
    fun deliveryStatusApiSuccess(commonDTO: CommonDTO)
    fun createCallLogSuccess(commonDTO: CommonDTO)
    fun deleteCallLog(commonDTO: CommonDTO)
    fun getCallLogSuccess(commonDTO: CommonDTO)
    suspend fun contactSyncSuccess(commonDTO: CommonDTO)
    fun callLogSyncSuccess(commonDTO: CommonDTO)
    fun feedBackMediaUploadSuccess(commonDTO: CommonDTO)
    suspend fun getUserListSuccess(commonDTO: CommonDTO)
    fun checkAndClearLocalData(commonDTO: CommonDTO)
    fun updateAvailableFeatureList(featureData: Features)
}
