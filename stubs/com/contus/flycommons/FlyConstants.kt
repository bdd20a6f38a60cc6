// Replacement of the maker's common library: keys shared with the network library.
package com.contus.flycommons

object FlyConstants {
    const val IS_FIRST_TIME = "is_first_time"
}
