/*
 * Wraps one RecentModel, exposed through the recentMessages property.
 */
package com.talvotra.backup

class BackupRecentJSONModel(val recentMessages:RecentModel)
