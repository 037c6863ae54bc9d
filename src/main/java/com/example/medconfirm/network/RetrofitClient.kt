package com.example.medconfirm.network

import com.example.data.DeviceSessionStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The one Retrofit client. The base URL is the saved server setting, else a placeholder that
 * counts as not configured; the auth token goes out as `Authorization: Bearer`.
 */
object RetrofitClient {
    const val DEFAULT_BASE_URL = "https://medconfirm.invalid/"

    @Volatile
    @set:JvmName("assignAuthToken")
    var authToken: String? = null

    fun setAuthToken(token: String?) {
        authToken = token
    }

    val currentBaseUrl: String
        get() = DeviceSessionStore.serverUrl()?.let { if (it.endsWith("/")) it else "$it/" } ?: DEFAULT_BASE_URL

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    private val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = authToken
            val request = if (token != null) {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            } else chain.request()
            chain.proceed(request)
        }
        .build()

    private var builtFor: String? = null
    private var service: ApiService? = null

    /** Rebuilt when the server setting changes. */
    val apiService: ApiService
        @Synchronized get() {
            val base = currentBaseUrl
            if (service == null || builtFor != base) {
                service = Retrofit.Builder()
                    .baseUrl(base)
                    .client(http)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .build()
                    .create(ApiService::class.java)
                builtFor = base
            }
            return service!!
        }
}
