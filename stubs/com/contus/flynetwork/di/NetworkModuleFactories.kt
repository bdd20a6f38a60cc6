// Stand-in for the maker's REST client: the static provider entry points (named as Dagger names them) that the
// checked-in DaggerSdkComponent calls; each hands over to NetworkModule.
@file:Suppress("ClassName")
package com.contus.flynetwork.di

import android.content.Context
import com.google.gson.Gson
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Unlike the factory classes Dagger generates, which implement Factory with a create() method and
 * a get() instance and pass each provided value through a null check, these objects hold only the
 * static provides method and return the module's value unchecked.
 */
object NetworkModule_ProvidesBaseUrlFactory {
    @JvmStatic fun providesBaseUrl(m: NetworkModule, context: Context) = m.providesBaseUrl(context)
}
object NetworkModule_ProvidesBaseUrlForBackupFactory {
    @JvmStatic fun providesBaseUrlForBackup(m: NetworkModule, context: Context) = m.providesBaseUrlForBackup(context)
}
object NetworkModule_ProvidesOkHttpClientBuilderFactory {
    @JvmStatic fun providesOkHttpClientBuilder(m: NetworkModule) = m.providesOkHttpClientBuilder()
}
object NetworkModule_ProvidesNetworkInterceptorFactory {
    @JvmStatic fun providesNetworkInterceptor(m: NetworkModule) = m.providesNetworkInterceptor()
}
object NetworkModule_ProvidesHttpLoggingInterceptorFactory {
    @JvmStatic fun providesHttpLoggingInterceptor(m: NetworkModule) = m.providesHttpLoggingInterceptor()
}
object NetworkModule_ProvidesRequestTokenInterceptorFactory {
    @JvmStatic fun providesRequestTokenInterceptor(m: NetworkModule) = m.providesRequestTokenInterceptor()
}
object NetworkModule_ProvidesTokenAuthenticatorFactory {
    @JvmStatic fun providesTokenAuthenticator(m: NetworkModule) = m.providesTokenAuthenticator()
}
object NetworkModule_ProvidesOkhttpClientWithoutAuthenticationFactory {
    @JvmStatic fun providesOkhttpClientWithoutAuthentication(
        m: NetworkModule, builder: OkHttpClient.Builder, network: Interceptor, logging: Interceptor
    ) = m.providesOkhttpClientWithoutAuthentication(builder, network, logging)
}
object NetworkModule_ProvidesOkhttpClientWithAuthenticationFactory {
    @JvmStatic fun providesOkhttpClientWithAuthentication(
        m: NetworkModule, builder: OkHttpClient.Builder, network: Interceptor, logging: Interceptor,
        token: Interceptor, authenticator: Authenticator
    ) = m.providesOkhttpClientWithAuthentication(builder, network, logging, token, authenticator)
}
object NetworkModule_ProvidesGsonFactory {
    @JvmStatic fun providesGson(m: NetworkModule) = m.providesGson()
}
object NetworkModule_ProvidesRetrofitBuilderFactory {
    @JvmStatic fun providesRetrofitBuilder(m: NetworkModule) = m.providesRetrofitBuilder()
}
object NetworkModule_ProvidesRetrofitWithoutAuthenticationFactory {
    @JvmStatic fun providesRetrofitWithoutAuthentication(
        m: NetworkModule, baseUrl: String, client: OkHttpClient, gson: Gson, builder: Retrofit.Builder
    ) = m.providesRetrofit(baseUrl, client, gson, builder)
}
object NetworkModule_ProvidesRetrofitWithAuthenticationFactory {
    @JvmStatic fun providesRetrofitWithAuthentication(
        m: NetworkModule, baseUrl: String, client: OkHttpClient, gson: Gson, builder: Retrofit.Builder
    ) = m.providesRetrofit(baseUrl, client, gson, builder)
}
object NetworkModule_ProvidesRetrofitWithAuthenticationForBackupFactory {
    @JvmStatic fun providesRetrofitWithAuthenticationForBackup(
        m: NetworkModule, baseUrl: String, client: OkHttpClient, gson: Gson, builder: Retrofit.Builder
    ) = m.providesRetrofit(baseUrl, client, gson, builder)
}
object NetworkModule_ProvidesApiCallsWithoutAuthenticationFactory {
    @JvmStatic fun providesApiCallsWithoutAuthentication(m: NetworkModule, retrofit: Retrofit) = m.providesApiCalls(retrofit)
}
object NetworkModule_ProvidesRApiCallsWithAuthenticationFactory {
    @JvmStatic fun providesRApiCallsWithAuthentication(m: NetworkModule, retrofit: Retrofit) = m.providesApiCalls(retrofit)
}
object NetworkModule_ProvidesApiCallsWithAuthenticationForBackupFactory {
    @JvmStatic fun providesApiCallsWithAuthenticationForBackup(m: NetworkModule, retrofit: Retrofit) =
        m.providesBackupApiCalls(retrofit)
}
