// Stand-in for the maker's REST client: the built NetworkComponent (written by hand, no annotation processor).
package com.contus.flynetwork.di

import android.content.Context
import com.contus.flynetwork.FlyNetworkSdk

class DaggerNetworkComponent private constructor() : NetworkComponent {
    private val networkSdk = FlyNetworkSdk()

    override fun getNetworkSdk(): FlyNetworkSdk = networkSdk

    class Builder internal constructor() {
        private var context: Context? = null

        fun applicationContext(context: Context): Builder = apply { this.context = context }

        fun build(): NetworkComponent {
            checkNotNull(context) { "applicationContext must be set" }
            return DaggerNetworkComponent()
        }
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
