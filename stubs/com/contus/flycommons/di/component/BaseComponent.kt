// Replacement of the maker's common library: its Dagger component (nothing is read from it).
package com.contus.flycommons.di.component

import android.content.Context
import dagger.BindsInstance
import dagger.Component

@Component
interface BaseComponent {
    @Component.Builder
    interface Builder {
        @BindsInstance fun applicationContext(context: Context): Builder
        fun build(): BaseComponent
    }
}
