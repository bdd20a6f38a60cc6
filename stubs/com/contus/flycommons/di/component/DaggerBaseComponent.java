// Replacement of the maker's common library: the Dagger-style builder of BaseComponent, written out by hand.
package com.contus.flycommons.di.component;

import android.content.Context;
import dagger.internal.Preconditions;

public final class DaggerBaseComponent implements BaseComponent {
    private DaggerBaseComponent() { }

    public static BaseComponent.Builder builder() { return new Builder(); }

    private static final class Builder implements BaseComponent.Builder {
        private Context applicationContext;

        @Override public Builder applicationContext(Context context) {
            applicationContext = Preconditions.checkNotNull(context);
            return this;
        }

        @Override public BaseComponent build() {
            Preconditions.checkBuilderRequirement(applicationContext, Context.class);
            return new DaggerBaseComponent();
        }
    }
}
