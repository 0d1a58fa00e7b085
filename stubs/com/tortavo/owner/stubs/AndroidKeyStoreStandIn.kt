/*
 * Stand-in for the device's Android Keystore, which Robolectric doesn't have: an "AndroidKeyStore"
 * security provider that makes AES keys for a KeyGenParameterSpec's alias and keeps them in memory.
 */
package com.tortavo.owner.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

@Suppress("DEPRECATION")
object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", 1.0, "Android Keystore stand-in") {
    private val storedKeys = ConcurrentHashMap<String, Key>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    fun install() {
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        /**
         * Keys live only in this process's memory, while the device's Android Keystore keeps them
         * across restarts.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        /**
         * Throws, while the Android Keystore deletes the entry.
         */
        override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineAliases() = Collections.enumeration(storedKeys.keys)
        override fun engineContainsAlias(alias: String) = storedKeys.containsKey(alias)
        override fun engineSize() = storedKeys.size
        override fun engineIsKeyEntry(alias: String) = storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        /**
         * Always makes a 256-bit AES key and uses only the spec's alias, while the Android
         * Keystore applies the spec's key size and purposes.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { storedKeys[alias!!] = it }
    }
}
