package com.britelor.app.api

import com.britelor.app.data.local.SessionStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    /**
     * A request that carries no Authorization header gets the stored session's access token, when a
     * session is stored; explicit headers are left as they are.
     */
    fun create(baseUrl: String, sessionStore: SessionStore): BritelorApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val stored = if (request.header("Authorization") == null) sessionStore.load() else null
                chain.proceed(
                    if (stored == null) request
                    else request.newBuilder().header("Authorization", "Bearer ${stored.accessToken}").build()
                )
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl(baseUrl))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BritelorApi::class.java)
    }

    /**
     * The system property britelor.backendUrl, when set and not blank, replaces the coded URL (a
     * missing final "/" is added); otherwise the coded URL is used as given.
     */
    fun baseUrl(coded: String): String {
        val override = System.getProperty("britelor.backendUrl")?.trim()
        if (override.isNullOrEmpty()) return coded
        return if (override.endsWith("/")) override else "$override/"
    }
}
