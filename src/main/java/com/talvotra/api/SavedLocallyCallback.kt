/*
 * When called as a plain function, reports a group info change as successful with a localized
 * saved-locally message.
 */
package com.talvotra.api

import com.talvotra.R
import com.talvotra.helpers.ResourceHelper

/**
 * Callback to notify the group updation saving locally
 */
internal class SavedLocallyCallback(private val listener: ChatActionListener) : () -> Unit {
    override fun invoke() {
        listener.onResponse(true, ResourceHelper.getString(R.string.fly_info_update_saved_locally))
    }
}
