/*
 * Supplies DeleteApiUtils from SdkModule. get() forwards the stored module to the static provide
 * method, which calls the module every time with no caching in this class.
 */
package com.talvotra.di.modules;

import com.talvotra.utils.DeleteApiUtils;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class SdkModule_ProvideDeleteApiUtilsFactory implements Factory<DeleteApiUtils> {
  private final SdkModule module;

  public SdkModule_ProvideDeleteApiUtilsFactory(SdkModule module) {
    this.module = module;
  }

  @Override
  public DeleteApiUtils get() {
    return provideDeleteApiUtils(module);
  }

  public static SdkModule_ProvideDeleteApiUtilsFactory create(SdkModule module) {
    return new SdkModule_ProvideDeleteApiUtilsFactory(module);
  }

  /**
   * A null DeleteApiUtils from the module raises NullPointerException, so a null value never
   * leaves this method.
   */
  public static DeleteApiUtils provideDeleteApiUtils(SdkModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideDeleteApiUtils());
  }
}
