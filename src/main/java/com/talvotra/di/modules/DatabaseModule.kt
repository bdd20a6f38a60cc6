/*
 * Supplies each database manager to the Dagger graph by calling its no-argument constructor. None
 * of the providers carries a scope, so every request gets a separate manager object. Such requests
 * include a field injection or a component expose call. State kept in one manager's own fields is
 * therefore not seen by another requester.
 */
package com.talvotra.di.modules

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
import dagger.Module
import dagger.Provides

@Module
class DatabaseModule {
    /**
     * Dagger matches providers by return type alone, so the method names here need not match the
     * types they supply.
     */
    @Provides
    fun provideMessageDatabaseManager(): MessageDatabaseManager = MessageDatabaseManager()
    @Provides
    fun provideMessageDetailDatabaseManager(): MessageDetailDatabaseManager = MessageDetailDatabaseManager()
    @Provides
    fun provideRecentChatDatabaseManager(): RecentChatDatabaseManager = RecentChatDatabaseManager()
    @Provides
    fun provideRosterDatabaseManager(): RosterDatabaseManager = RosterDatabaseManager()
    @Provides
    fun provideVcardDatabaseManager(): VcardDatabaseManager = VcardDatabaseManager()
    /**
     * This supplies GroupUserDatabaseManager, the type SdkComponent asks for, whatever the method
     * is called.
     */
    @Provides
    fun provideGroupBroadcastDatabaseManager(): GroupUserDatabaseManager = GroupUserDatabaseManager()
    @Provides
    fun provideOfflineReceiptDatabaseManager(): OfflineReceiptDatabaseManager = OfflineReceiptDatabaseManager()
    @Provides
    fun provideOfflineActionDatabaseManager(): OfflineActionDatabaseManager = OfflineActionDatabaseManager()
    @Provides
    fun provideMessageStatusDatabaseManager(): MessageStatusDatabaseManager = MessageStatusDatabaseManager()
    @Provides
    fun provideCallLogDatabaseManager(): CallLogDatabaseManager = CallLogDatabaseManager()
}
