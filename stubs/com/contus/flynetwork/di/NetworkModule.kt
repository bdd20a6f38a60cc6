// Stand-in for the maker's REST client: the network module (real OkHttp, Retrofit and Gson) whose providers the
// checked-in DaggerSdkComponent calls through the NetworkModule_*Factory classes. The base URL is the one
// ChatSDK.Builder().setDomainBaseUrl(...) saved.
package com.contus.flynetwork.di

import android.content.Context
import com.contus.flycommons.Constants
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flynetwork.ApiCalls
import com.contus.flynetwork.BackupApiCalls
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import dagger.Module
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

@Module
class NetworkModule {

    /** Before the app has set a base URL, calls go to an unserved local address and fail there. */
    fun providesBaseUrl(context: Context): String = Constants.getBaseUrl().ifEmpty { "http://localhost/" }

    fun providesBaseUrlForBackup(context: Context): String = providesBaseUrl(context) + "backup/"

    fun providesOkHttpClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)

    /** Marks every request as coming from the Android SDK. */
    fun providesNetworkInterceptor(): Interceptor =
        Interceptor { it.proceed(it.request().newBuilder().header("deviceType", "android").build()) }

    /** Logs each call and the size of its body, which it writes out once to read it, as a body-level logger does. */
    fun providesHttpLoggingInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val size = request.body?.let { body -> Buffer().also { body.writeTo(it) }.size } ?: 0
        LogMessage.d(TAG, "--> ${request.method} ${request.url} ($size-byte body)")
        chain.proceed(request).also { LogMessage.d(TAG, "<-- ${it.code} ${request.url}") }
    }

    /** Sends the saved auth token, if any, with each authenticated call. */
    fun providesRequestTokenInterceptor(): Interceptor = Interceptor { chain ->
        val token = Prefs.getString("authToken")
        val request = chain.request()
        chain.proceed(if (token.isEmpty()) request else request.newBuilder().header("Authorization", token).build())
    }

    /** A new token only comes from the licence server, which refuses: a 401 stays a 401. */
    fun providesTokenAuthenticator(): Authenticator = Authenticator { _, _ -> null }

    fun providesOkhttpClientWithoutAuthentication(
        builder: OkHttpClient.Builder, networkInterceptor: Interceptor, loggingInterceptor: Interceptor
    ): OkHttpClient = builder.addNetworkInterceptor(networkInterceptor).addInterceptor(loggingInterceptor).build()

    fun providesOkhttpClientWithAuthentication(
        builder: OkHttpClient.Builder, networkInterceptor: Interceptor, loggingInterceptor: Interceptor,
        requestTokenInterceptor: Interceptor, tokenAuthenticator: Authenticator
    ): OkHttpClient = builder.addInterceptor(requestTokenInterceptor).authenticator(tokenAuthenticator)
        .let { providesOkhttpClientWithoutAuthentication(it, networkInterceptor, loggingInterceptor) }

    fun providesGson(): Gson = GsonBuilder().create()

    fun providesRetrofitBuilder(): Retrofit.Builder = Retrofit.Builder()

    fun providesRetrofit(baseUrl: String, client: OkHttpClient, gson: Gson, builder: Retrofit.Builder): Retrofit =
        builder.baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory()).build()

    fun providesApiCalls(retrofit: Retrofit): ApiCalls = retrofit.create(ApiCalls::class.java)

    fun providesBackupApiCalls(retrofit: Retrofit): BackupApiCalls = retrofit.create(BackupApiCalls::class.java)

    private companion object {
        const val TAG = "NetworkModule"
    }
}
