/*
 * Declares the Dagger object graph that joins the database, network and SDK modules and hands
 * their objects to callers. A caller builds it through Builder, supplying the application Context,
 * then calls the expose and get methods to obtain database managers, API clients and the offline
 * action handler. The database managers and the handler have unscoped providers, so each call
 * returns a new instance.
 */
package com.talvotra.di.components

import android.content.Context
import com.contus.flynetwork.ApiCalls
import com.contus.flynetwork.BackupApiCalls
import com.contus.flynetwork.di.NetworkModule
import com.talvotra.controllers.CallLogDatabaseManager
import com.talvotra.controllers.GroupUserDatabaseManager
import com.talvotra.controllers.MessageDatabaseManager
import com.talvotra.controllers.MessageDetailDatabaseManager
import com.talvotra.controllers.MessageStatusDatabaseManager
import com.talvotra.controllers.OfflineActionDatabaseManager
import com.talvotra.controllers.OfflineReceiptDatabaseManager
import com.talvotra.controllers.RecentChatDatabaseManager
import com.talvotra.controllers.RosterDatabaseManager
import com.talvotra.controllers.VcardDatabaseManager
import com.talvotra.di.modules.DatabaseModule
import com.talvotra.di.modules.SdkModule
import com.talvotra.service.OfflineActionServiceHandler
import dagger.BindsInstance
import dagger.Component
import javax.inject.Named

@Component(
    modules = [
        DatabaseModule::class,
        NetworkModule::class,
        SdkModule::class
    ]
)
interface SdkComponent {
    /**
     * Each database accessor resolves by return type to a provider in DatabaseModule.
     */
    fun exposeMessageDatabaseManager(): MessageDatabaseManager
    fun exposeMessageDetailDatabaseManager(): MessageDetailDatabaseManager
    fun exposeRecentChatDatabaseManager(): RecentChatDatabaseManager
    fun exposeRosterDatabaseManager(): RosterDatabaseManager
    fun exposeVcardDatabaseManager(): VcardDatabaseManager
    fun exposeGroupUserDatabaseManager(): GroupUserDatabaseManager
    fun exposeOfflineReceiptDatabaseManager(): OfflineReceiptDatabaseManager
    fun exposeOfflineActionDatabaseManager(): OfflineActionDatabaseManager
    fun exposeMessageStatusDatabaseManager(): MessageStatusDatabaseManager
    fun exposeCallLogDatabaseManager(): CallLogDatabaseManager
    /**
     * The qualifier makes this a separate binding from the unqualified ApiCalls below, so Dagger
     * keys the two apart although they share a type.
     */
    @Named("open")
    fun exposeOpenApiCalls(): ApiCalls
    fun exposeApiCalls(): ApiCalls
    fun exposeBackupApiCalls(): BackupApiCalls
    /**
     * Built by SdkModule from the unqualified ApiCalls and a new DeleteApiUtils.
     */
    fun getOfflineActionServiceHandler(): OfflineActionServiceHandler

    @Component.Builder
    interface Builder {
        /**
         * Must be called before build(), since the generated builder rejects a missing Context.
         * The bound Context becomes injectable anywhere in the graph.
         */
        @BindsInstance
        fun applicationContext(context: Context): Builder
        fun build(): SdkComponent
    }
}
