// Stand-in for the device part "AndroidKeyStore" (Android's hardware-backed keystore provider),
// not the real one: it exists only for the JVM host (tests, host start program). Keys are plain
// AES keys held in this process's memory, extractable and gone when the process ends.
package com.britelor.stubs.keystore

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Registers the provider once per JVM; later calls change nothing. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(AndroidKeyStoreStandInProvider())
        }
    }

    /** Keys by alias, shared by every KeyStore and KeyGenerator instance of the provider. */
    internal val keys = ConcurrentHashMap<String, SecretKey>()
}

@Suppress("DEPRECATION")
class AndroidKeyStoreStandInProvider : Provider(
    AndroidKeyStoreStandIn.NAME,
    1.0,
    "Stand-in for Android's AndroidKeyStore (host only, keys in memory)"
) {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

/** Secret-key entries only; there are no certificates. */
class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        require(key is SecretKey) { "the stand-in keeps secret keys only" }
        keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException("the stand-in keeps secret keys only")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException("the stand-in keeps secret keys only")
    }
}

/**
 * Takes android.security.keystore.KeyGenParameterSpec: the key goes under its alias, with its key
 * size or 256 bits. The spec is read by reflection, so it works whichever class loader (e.g. a
 * Robolectric sandbox) loaded the spec class.
 */
class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var sizeBits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        require(spec.javaClass.name == SPEC_CLASS) { "expected $SPEC_CLASS, got ${spec.javaClass.name}" }
        alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
        val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
        // The real spec reports -1 when no size was set.
        sizeBits = if (size > 0) size else 256
        require(sizeBits in setOf(128, 192, 256)) { "unsupported AES key size $sizeBits" }
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val target = alias ?: throw IllegalStateException("not initialized")
        val bytes = ByteArray(sizeBits / 8).also { random.nextBytes(it) }
        return SecretKeySpec(bytes, "AES").also { AndroidKeyStoreStandIn.keys[target] = it }
    }

    private companion object {
        const val SPEC_CLASS = "android.security.keystore.KeyGenParameterSpec"
    }
}
