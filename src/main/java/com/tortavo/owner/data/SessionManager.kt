/*
 * Keeps the owner's session and remembered sign-in details in two stores. Token, name and email go
 * to the app's DataStore and are exposed as flows. The token is also cached in memory, so
 * currentToken reads DataStore at most once until saveSession or clear overwrites the cache. The
 * login form's email and password go to a private SharedPreferences file. The password is
 * encrypted with AES-GCM by seal and decrypted by unseal, under a Keystore key that loginKey
 * creates on first use.
 */
package com.tortavo.owner.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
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
    /**
     * Tells "not read yet" apart from "read and null", so a logged-out state doesn't send every
     * currentToken call back to DataStore.
     */
    @Volatile
    private var authTokenLoaded = false

    internal val tokenKey = stringPreferencesKey("api_token")
    internal val nameKey = stringPreferencesKey("owner_name")
    private val emailKey = stringPreferencesKey("owner_email")

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }
    val nameFlow: Flow<String?> = context.dataStore.data.map { it[nameKey] }

    fun getSavedLoginEmail(): String = loginPreferences.getString("email", "") ?: ""

    /**
     * With nothing saved, the empty string decodes to zero bytes, the 12-byte IV spec cannot be
     * built, and unseal returns an empty string.
     */
    fun getSavedLoginPassword(): String = unseal(loginPreferences.getString("password", "") ?: "")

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
            .putString("password", seal(password))
            .apply()
    }

    /** The password is kept encrypted under an AES key that stays inside the Android Keystore. */
    private fun seal(password: String): String {
        // No IV is supplied, so the cipher picks a random one, which must then be stored with the
        // output.
        val cipher = Cipher.getInstance(CIPHER).apply { init(Cipher.ENCRYPT_MODE, loginKey()) }
        // The stored layout is the IV followed by the ciphertext with its 16-byte tag. For
        // example, an 8-byte password gives 12+8+16 = 36 bytes, which is 48 Base64 characters.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
    }

    private fun unseal(saved: String): String = try {
        val sealed = Base64.decode(saved, Base64.NO_WRAP)
        val iv = GCMParameterSpec(128, sealed, 0, IV_SIZE)
        val cipher = Cipher.getInstance(CIPHER).apply { init(Cipher.DECRYPT_MODE, loginKey(), iv) }
        String(cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE))
    } catch (e: Exception) {
        // Nothing saved, or sealed under a key this device no longer holds (such as after a restore).
        ""
    }

    private fun loginKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as SecretKey?)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
            .apply { init(spec) }
            .generateKey()
    }

    /**
     * The cache is set before the write, so currentToken sees the new token at once, while
     * tokenFlow changes only after the edit lands.
     */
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
        // Empties the whole DataStore but leaves the saved login email and password in
        // SharedPreferences.
        context.dataStore.edit { it.clear() }
    }

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "tortavo_login_credentials"
        const val CIPHER = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
    }
}
