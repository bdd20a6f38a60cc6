/*
 * Wires the SDK's database managers, HTTP API clients and offline-action handler from three
 * modules plus the application Context. A caller gets a builder from builder(), supplies the
 * Context, then calls build(). After that, every expose method passes straight through to module
 * provider methods. The component stores no produced instances, so each call re-runs its whole
 * provider chain. For example, one exposeApiCalls call requests a client builder, two
 * interceptors, a token interceptor, an authenticator, an OkHttpClient, Gson, a Retrofit builder
 * and a Retrofit before the ApiCalls itself. Whether those results are shared between calls is
 * decided by the module methods, not here.
 */
package com.talvotra.di.components;

import android.content.Context;

import com.contus.flynetwork.ApiCalls;
import com.contus.flynetwork.BackupApiCalls;
import com.contus.flynetwork.di.NetworkModule;
import com.contus.flynetwork.di.NetworkModule_ProvidesApiCallsWithAuthenticationForBackupFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesApiCallsWithoutAuthenticationFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesBaseUrlFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesBaseUrlForBackupFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesGsonFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesHttpLoggingInterceptorFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesNetworkInterceptorFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesOkHttpClientBuilderFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesOkhttpClientWithAuthenticationFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesOkhttpClientWithoutAuthenticationFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesRApiCallsWithAuthenticationFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesRequestTokenInterceptorFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesRetrofitBuilderFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesRetrofitWithAuthenticationFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesRetrofitWithAuthenticationForBackupFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesRetrofitWithoutAuthenticationFactory;
import com.contus.flynetwork.di.NetworkModule_ProvidesTokenAuthenticatorFactory;
import com.talvotra.controllers.CallLogDatabaseManager;
import com.talvotra.controllers.GroupUserDatabaseManager;
import com.talvotra.controllers.MessageDatabaseManager;
import com.talvotra.controllers.MessageDetailDatabaseManager;
import com.talvotra.controllers.MessageStatusDatabaseManager;
import com.talvotra.controllers.OfflineActionDatabaseManager;
import com.talvotra.controllers.OfflineReceiptDatabaseManager;
import com.talvotra.controllers.RecentChatDatabaseManager;
import com.talvotra.controllers.RosterDatabaseManager;
import com.talvotra.controllers.VcardDatabaseManager;
import com.talvotra.di.modules.DatabaseModule;
import com.talvotra.di.modules.DatabaseModule_ProvideCallLogDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideGroupBroadcastDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideMessageDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideMessageDetailDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideMessageStatusDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideOfflineActionDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideOfflineReceiptDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideRecentChatDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideRosterDatabaseManagerFactory;
import com.talvotra.di.modules.DatabaseModule_ProvideVcardDatabaseManagerFactory;
import com.talvotra.di.modules.SdkModule;
import com.talvotra.di.modules.SdkModule_ProvideDeleteApiUtilsFactory;
import com.talvotra.di.modules.SdkModule_ProvideOfflineActionServiceHandlerFactory;
import com.talvotra.service.OfflineActionServiceHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Implements SdkComponent with a private constructor, so instances come only from Builder.build.
 */
@DaggerGenerated
public final class DaggerSdkComponent implements SdkComponent {
  /**
   * Set once in the constructor and read by every provider call.
   */
  private final NetworkModule networkModule;

  /**
   * Read only by the two base URL providers, for the main endpoint and the backup endpoint.
   */
  private final Context applicationContext;

  private final SdkModule sdkModule;

  private final DatabaseModule databaseModule;

  private final DaggerSdkComponent sdkComponent = this;

  private DaggerSdkComponent(
      DatabaseModule databaseModuleParam,
      NetworkModule networkModuleParam,
      SdkModule sdkModuleParam,
      Context applicationContextParam) {
    this.networkModule = networkModuleParam;
    this.applicationContext = applicationContextParam;
    this.sdkModule = sdkModuleParam;
    this.databaseModule = databaseModuleParam;
  }

  public static SdkComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Asked for anew each time a Retrofit is built; the component never stores the URL.
   */
  private String baseUrl() {
    return NetworkModule_ProvidesBaseUrlFactory.providesBaseUrl(
        networkModule, applicationContext);
  }

  /**
   * Unauthenticated client made from the client builder, network interceptor and logging
   * interceptor only, with no token interceptor or authenticator.
   */
  private OkHttpClient okHttpClientWithoutAuthentication() {
    return NetworkModule_ProvidesOkhttpClientWithoutAuthenticationFactory.providesOkhttpClientWithoutAuthentication(
        networkModule,
        NetworkModule_ProvidesOkHttpClientBuilderFactory.providesOkHttpClientBuilder(networkModule),
        NetworkModule_ProvidesNetworkInterceptorFactory.providesNetworkInterceptor(networkModule),
        NetworkModule_ProvidesHttpLoggingInterceptorFactory.providesHttpLoggingInterceptor(
            networkModule));
  }

  /**
   * Reached only through exposeOpenApiCalls. It pairs the main base URL with the unauthenticated
   * client.
   */
  private Retrofit retrofitWithoutAuthentication() {
    return NetworkModule_ProvidesRetrofitWithoutAuthenticationFactory.providesRetrofitWithoutAuthentication(
        networkModule,
        baseUrl(),
        okHttpClientWithoutAuthentication(),
        NetworkModule_ProvidesGsonFactory.providesGson(networkModule),
        NetworkModule_ProvidesRetrofitBuilderFactory.providesRetrofitBuilder(networkModule));
  }

  /**
   * Same three parts as the unauthenticated client, plus the request-token interceptor and token
   * authenticator. Every part comes from its own provider call, so nothing from
   * okHttpClientWithoutAuthentication is reused by this component.
   */
  private OkHttpClient okHttpClientWithAuthentication() {
    return NetworkModule_ProvidesOkhttpClientWithAuthenticationFactory.providesOkhttpClientWithAuthentication(
        networkModule,
        NetworkModule_ProvidesOkHttpClientBuilderFactory.providesOkHttpClientBuilder(networkModule),
        NetworkModule_ProvidesNetworkInterceptorFactory.providesNetworkInterceptor(networkModule),
        NetworkModule_ProvidesHttpLoggingInterceptorFactory.providesHttpLoggingInterceptor(
            networkModule),
        NetworkModule_ProvidesRequestTokenInterceptorFactory.providesRequestTokenInterceptor(
            networkModule),
        NetworkModule_ProvidesTokenAuthenticatorFactory.providesTokenAuthenticator(
            networkModule));
  }

  /**
   * Main base URL with the authenticated client. It feeds exposeApiCalls and, through that method,
   * the offline-action handler.
   */
  private Retrofit retrofitWithAuthentication() {
    return NetworkModule_ProvidesRetrofitWithAuthenticationFactory.providesRetrofitWithAuthentication(
        networkModule,
        baseUrl(),
        okHttpClientWithAuthentication(),
        NetworkModule_ProvidesGsonFactory.providesGson(networkModule),
        NetworkModule_ProvidesRetrofitBuilderFactory.providesRetrofitBuilder(networkModule));
  }

  /**
   * Separate provider for the backup endpoint, which also needs the Context.
   */
  private String backupBaseUrl() {
    return NetworkModule_ProvidesBaseUrlForBackupFactory.providesBaseUrlForBackup(
        networkModule, applicationContext);
  }

  /**
   * Differs from retrofitWithAuthentication only in its base URL. It asks for its own
   * authenticated client rather than sharing one.
   */
  private Retrofit retrofitWithAuthenticationForBackup() {
    return NetworkModule_ProvidesRetrofitWithAuthenticationForBackupFactory.providesRetrofitWithAuthenticationForBackup(
        networkModule,
        backupBaseUrl(),
        okHttpClientWithAuthentication(),
        NetworkModule_ProvidesGsonFactory.providesGson(networkModule),
        NetworkModule_ProvidesRetrofitBuilderFactory.providesRetrofitBuilder(networkModule));
  }

  /**
   * Each database manager accessor needs only the database module, with no Context, and re-invokes
   * its provider on every call.
   */
  @Override
  public MessageDatabaseManager exposeMessageDatabaseManager() {
    return DatabaseModule_ProvideMessageDatabaseManagerFactory.provideMessageDatabaseManager(
        databaseModule);
  }

  @Override
  public MessageDetailDatabaseManager exposeMessageDetailDatabaseManager() {
    return DatabaseModule_ProvideMessageDetailDatabaseManagerFactory.provideMessageDetailDatabaseManager(
        databaseModule);
  }

  @Override
  public RecentChatDatabaseManager exposeRecentChatDatabaseManager() {
    return DatabaseModule_ProvideRecentChatDatabaseManagerFactory.provideRecentChatDatabaseManager(
        databaseModule);
  }

  @Override
  public RosterDatabaseManager exposeRosterDatabaseManager() {
    return DatabaseModule_ProvideRosterDatabaseManagerFactory.provideRosterDatabaseManager(
        databaseModule);
  }

  @Override
  public VcardDatabaseManager exposeVcardDatabaseManager() {
    return DatabaseModule_ProvideVcardDatabaseManagerFactory.provideVcardDatabaseManager(
        databaseModule);
  }

  /**
   * The group-user manager comes from the provider named for group broadcasts; its return type
   * here is GroupUserDatabaseManager.
   */
  @Override
  public GroupUserDatabaseManager exposeGroupUserDatabaseManager() {
    return DatabaseModule_ProvideGroupBroadcastDatabaseManagerFactory.provideGroupBroadcastDatabaseManager(
        databaseModule);
  }

  @Override
  public OfflineReceiptDatabaseManager exposeOfflineReceiptDatabaseManager() {
    return DatabaseModule_ProvideOfflineReceiptDatabaseManagerFactory.provideOfflineReceiptDatabaseManager(
        databaseModule);
  }

  @Override
  public OfflineActionDatabaseManager exposeOfflineActionDatabaseManager() {
    return DatabaseModule_ProvideOfflineActionDatabaseManagerFactory.provideOfflineActionDatabaseManager(
        databaseModule);
  }

  @Override
  public MessageStatusDatabaseManager exposeMessageStatusDatabaseManager() {
    return DatabaseModule_ProvideMessageStatusDatabaseManagerFactory.provideMessageStatusDatabaseManager(
        databaseModule);
  }

  @Override
  public CallLogDatabaseManager exposeCallLogDatabaseManager() {
    return DatabaseModule_ProvideCallLogDatabaseManagerFactory.provideCallLogDatabaseManager(
        databaseModule);
  }

  /**
   * Open API that goes out without the token interceptor and the token authenticator.
   */
  @Override
  public ApiCalls exposeOpenApiCalls() {
    return NetworkModule_ProvidesApiCallsWithoutAuthenticationFactory.providesApiCallsWithoutAuthentication(
        networkModule, retrofitWithoutAuthentication());
  }

  /**
   * Authenticated API on the main base URL.
   */
  @Override
  public ApiCalls exposeApiCalls() {
    return NetworkModule_ProvidesRApiCallsWithAuthenticationFactory.providesRApiCallsWithAuthentication(
        networkModule, retrofitWithAuthentication());
  }

  /**
   * Authenticated API on the backup base URL, with its own authenticated client chain.
   */
  @Override
  public BackupApiCalls exposeBackupApiCalls() {
    return NetworkModule_ProvidesApiCallsWithAuthenticationForBackupFactory.providesApiCallsWithAuthenticationForBackup(
        networkModule, retrofitWithAuthenticationForBackup());
  }

  @Override
  public OfflineActionServiceHandler getOfflineActionServiceHandler() {
    // Calls exposeApiCalls, so the handler gets an authenticated ApiCalls from a fresh run of that
    // chain, along with a delete-API helper from the SDK module.
    return SdkModule_ProvideOfflineActionServiceHandlerFactory.provideOfflineActionServiceHandler(
        sdkModule, exposeApiCalls(), SdkModule_ProvideDeleteApiUtilsFactory.provideDeleteApiUtils(sdkModule));
  }

  /**
   * Collects the only outside input, the Context. Modules are never supplied by the caller.
   */
  private static final class Builder implements SdkComponent.Builder {
    private Context applicationContext;

    @Override
    public Builder applicationContext(Context context) {
      // A null Context is rejected at once with a NullPointerException from Dagger's
      // Preconditions, so the fault shows here rather than at the first network call.
      this.applicationContext = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public SdkComponent build() {
      // Throws IllegalStateException if applicationContext was never called. The required order is
      // builder(), then applicationContext(context), then build().
      Preconditions.checkBuilderRequirement(applicationContext, Context.class);
      // Each build creates new module instances, so two components never share a module object.
      return new DaggerSdkComponent(
          new DatabaseModule(), new NetworkModule(), new SdkModule(), applicationContext);
    }
  }
}
