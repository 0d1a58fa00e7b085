/*
 * Wires the network stack to the session store and caches the resulting repository for each
 * application context. Every request goes through an interceptor that reads the current token from
 * SessionManager and adds it as a bearer header, and any 401 outside login is reported to
 * SessionExpiryBus. Gson and Retrofit then turn TortavoApiService calls into JSON requests against
 * the configured base URL.
 */
package com.tortavo.owner.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.tortavo.owner.R
import com.tortavo.owner.data.api.SessionExpiryBus
import com.tortavo.owner.data.api.TortavoApiService
import com.tortavo.owner.data.repo.TortavoRepository
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The delegate creates one DataStore file named tortavo_session and reuses it on every access.
 */
val Context.dataStore by preferencesDataStore(name = "tortavo_session")

/** Builds the one [TortavoRepository] of the application. */
object ServiceLocator {
    // Holds the application context together with the repository built for it; a call with a
    // different application context builds and caches a new pair.
    private var created: Pair<Context, TortavoRepository>? = null

    @Synchronized
    fun repository(context: Context): TortavoRepository {
        val app = context.applicationContext
        // The check is by identity, so the cached repository is reused only for the very same
        // application object; a new Application, as in a fresh test, gets a fresh repository.
        created?.let { (owner, repository) -> if (owner === app) return repository }
        val sessionManager = SessionManager(app)
        // Interceptors run on OkHttp's worker threads, so the suspending token read is blocked on
        // inside the interceptor.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = runBlocking { sessionManager.currentToken() }
            val request = chain.request().newBuilder().apply {
                // A null or blank token sends the request without an Authorization header.
                if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            }.build()
            // A 401 on the login call means rejected credentials rather than an expired session,
            // so it is left to the caller and not broadcast.
            chain.proceed(request).also { response ->
                if (response.code == 401 && !request.url.encodedPath.endsWith("/login")) {
                    SessionExpiryBus.sessionExpired()
                }
            }
        }.build()
        // Kotlin camelCase fields map to snake_case JSON names, e.g. todayRevenue to
        // today_revenue.
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        val api = Retrofit.Builder()
            .baseUrl(app.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(TortavoApiService::class.java)
        return TortavoRepository(api, sessionManager).also { created = app to it }
    }
}
