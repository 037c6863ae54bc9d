// Stand-in for the device's AndroidKeyStore: Robolectric has none, so EncryptedSharedPreferences fails with
// "AndroidKeyStore not found" (and DeviceSessionStore silently stays empty).
// A small in-memory JCA provider named "AndroidKeyStore": a KeyStore (entries in a map; load(null) works) and an
// AES KeyGenerator that understands android.security.keystore.KeyGenParameterSpec, as security-crypto's MasterKey
// and Tink's Android keystore client build it, and stores the new key under the spec's keystore alias.
// Keys come back as plain javax.crypto.spec.SecretKeySpec, so the JVM's own "AES/GCM/NoPadding" cipher uses them.
// Keys live as long as the JVM (a "restart" of the app within one run finds its master key again).
package com.example.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: Key, val created: Date)

    /** alias -> key; shared by every KeyStore instance of this provider, like the device's one store. */
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Registers the provider once. Replaces one left by another Robolectric sandbox (another class loader). */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present != null && present.javaClass == StandInProvider::class.java) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** Drops every stored key (a fresh device). */
    fun clear() = entries.clear()

    /** Aliases currently held, for runs that want to look. */
    fun aliases(): Set<String> = entries.keys.toSet()

    class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android key store") {
        init {
            put("KeyStore.$NAME", StandInKeyStore::class.java.name)
            put("KeyGenerator.AES", StandInAesKeyGenerator::class.java.name)
        }
    }

    class StandInKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize(): Int = entries.size
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(SecretKeySpec(key.encoded, key.algorithm), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            entries[alias] = Entry(SecretKeySpec(key, "AES"), Date())
        }

        // Only secret keys are kept: there are no certificates.
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException("$NAME stand-in holds secret keys only")
    }

    class StandInAesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec, got $params")
            bits = if (spec.keySize > 0) spec.keySize else 256
            if (bits !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $bits")
            alias = spec.keystoreAlias
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("$NAME key generator not initialised")
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            entries[name] = Entry(key, Date())
            return key
        }
    }
}
