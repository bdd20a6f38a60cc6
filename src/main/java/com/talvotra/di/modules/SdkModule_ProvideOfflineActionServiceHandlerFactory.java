/*
 * Builds OfflineActionServiceHandler objects from SdkModule, using an ApiCalls and a
 * DeleteApiUtils obtained from providers. The constructor and create() only store the module and
 * both providers. Nothing is resolved until get(), which pulls the two dependencies and passes
 * them to the module through the static provide method.
 */
package com.talvotra.di.modules;

import com.contus.flynetwork.ApiCalls;
import com.talvotra.service.OfflineActionServiceHandler;
import com.talvotra.utils.DeleteApiUtils;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class SdkModule_ProvideOfflineActionServiceHandlerFactory implements Factory<OfflineActionServiceHandler> {
  private final SdkModule module;

  private final Provider<ApiCalls> apiCallsProvider;

  private final Provider<DeleteApiUtils> deleteApiUtilsProvider;

  public SdkModule_ProvideOfflineActionServiceHandlerFactory(SdkModule module,
      Provider<ApiCalls> apiCallsProvider, Provider<DeleteApiUtils> deleteApiUtilsProvider) {
    this.module = module;
    this.apiCallsProvider = apiCallsProvider;
    this.deleteApiUtilsProvider = deleteApiUtilsProvider;
  }

  @Override
  public OfflineActionServiceHandler get() {
    // Arguments are evaluated left to right, so apiCallsProvider is read before
    // deleteApiUtilsProvider. Both are read on every call, so each handler gets whatever those
    // providers return at that moment.
    return provideOfflineActionServiceHandler(module, apiCallsProvider.get(), deleteApiUtilsProvider.get());
  }

  public static SdkModule_ProvideOfflineActionServiceHandlerFactory create(SdkModule module,
      Provider<ApiCalls> apiCallsProvider, Provider<DeleteApiUtils> deleteApiUtilsProvider) {
    return new SdkModule_ProvideOfflineActionServiceHandlerFactory(module, apiCallsProvider, deleteApiUtilsProvider);
  }

  /**
   * This lets a caller that already has both dependencies skip the providers. If the module
   * returns null, a NullPointerException is thrown instead of an empty handler reaching consumers.
   */
  public static OfflineActionServiceHandler provideOfflineActionServiceHandler(SdkModule instance,
      ApiCalls apiCalls, DeleteApiUtils deleteApiUtils) {
    return Preconditions.checkNotNullFromProvides(instance.provideOfflineActionServiceHandler(apiCalls, deleteApiUtils));
  }
}
