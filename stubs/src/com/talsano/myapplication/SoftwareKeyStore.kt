// Stand-in: a plain software "AndroidKeyStore" provider for where the platform lacks one
// (Robolectric). Keys live in memory, made by the JDK's own EC generator; not the hardware keystore.
package com.talsano.myapplication

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Backs the "AndroidKeyStore" KeyStore and EC KeyPairGenerator names with one shared in-memory
 * alias map, filled by the generator and read by the store.
 */
class SoftwareKeyStore : Provider("AndroidKeyStore", "1.0", "software stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    companion object {
        private val keys = Collections.synchronizedMap(LinkedHashMap<String, KeyPair>())

        /** Registers the stand-in when no "AndroidKeyStore" provider exists. */
        fun installIfMissing() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(SoftwareKeyStore())
        }
    }

    /** A certificate that carries only the key pair's public key. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Gives the raw public key encoding, unlike the platform's keystore certificates, whose
         * encoding is a DER X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Checks no signature, unlike Certificate.verify, which throws on a bad one.
         */
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { KeyCertificate(it.public) }
        /**
         * The current time on each call, not when the entry was made.
         */
        override fun engineGetCreationDate(alias: String) = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = KeyPair(chain!![0].publicKey, key as PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** EC key pairs under a [KeyGenParameterSpec]'s alias (P-256). */
    class EcGenerator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it !is SoftwareKeyStore }).apply { initialize(256) }.generateKeyPair().also { keys[alias] = it }
    }
}
