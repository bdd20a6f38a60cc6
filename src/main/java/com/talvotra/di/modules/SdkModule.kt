/*
 * Builds the offline action handler from the unqualified ApiCalls and a DeleteApiUtils. Neither
 * provider is scoped, so each handler gets its own new DeleteApiUtils.
 */
package com.talvotra.di.modules

import com.contus.flynetwork.ApiCalls
import com.talvotra.service.OfflineActionServiceHandler
import com.talvotra.utils.DeleteApiUtils
import dagger.Module
import dagger.Provides

@Module
class SdkModule {
    @Provides
    fun provideOfflineActionServiceHandler(apiCalls: ApiCalls, deleteApiUtils: DeleteApiUtils)
            : OfflineActionServiceHandler = OfflineActionServiceHandler(apiCalls, deleteApiUtils)
    @Provides
    fun provideDeleteApiUtils(): DeleteApiUtils = DeleteApiUtils()
}
