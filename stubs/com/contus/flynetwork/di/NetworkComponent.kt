// Stand-in for the maker's REST client: the component that hands out the FlyNetworkSdk.
package com.contus.flynetwork.di

import com.contus.flynetwork.FlyNetworkSdk

interface NetworkComponent {
    fun getNetworkSdk(): FlyNetworkSdk
}
