package com.tortavo.owner.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SessionManager(private val context: Context) {
    private val loginPreferences =
        context.getSharedPreferences("tortavo_login_credentials", Context.MODE_PRIVATE)

    // In-memory cache of the session token: once loaded from DataStore it is
    // kept until it is replaced by a new session or cleared on logout.
    @Volatile
    private var authToken: String? = null
    @Volatile
    private var authTokenLoaded = false

    internal val tokenKey = stringPreferencesKey("api_token")
    internal val nameKey = stringPreferencesKey("owner_name")
    private val emailKey = stringPreferencesKey("owner_email")

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }
    val nameFlow: Flow<String?> = context.dataStore.data.map { it[nameKey] }

    fun getSavedLoginEmail(): String = loginPreferences.getString("email", "") ?: ""

    fun getSavedLoginPassword(): String = loginPreferences.getString("password", "") ?: ""

    suspend fun currentToken(): String? {
        if (authTokenLoaded) {
            return authToken
        }
        val stored = tokenFlow.first()
        authToken = stored
        authTokenLoaded = true
        return stored
    }

    fun saveLoginCredentials(email: String, password: String) {
        loginPreferences.edit()
            .putString("email", email)
            .putString("password", password)
            .apply()
    }

    suspend fun saveSession(token: String, name: String, email: String) {
        authToken = token
        authTokenLoaded = true
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = token
            prefs[nameKey] = name
            prefs[emailKey] = email
        }
    }

    suspend fun clear() {
        authToken = null
        authTokenLoaded = true
        context.dataStore.edit { it.clear() }
    }
}
