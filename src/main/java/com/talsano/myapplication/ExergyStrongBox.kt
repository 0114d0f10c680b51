package com.talsano.myapplication

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

/**
 * Signs with the hardware identity key, alias `talsano_edge_witness_key` in the platform
 * keystore (the key whose certificate a strike sends); the key is made on first use.
 */
object ExergyStrongBox {
    private const val ALIAS = "talsano_edge_witness_key"

    /** The witness key, made when the keystore has none yet. */
    fun ensureWitnessKey(): PrivateKey {
        SoftwareKeyStore.installIfMissing()
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(ALIAS, null) as PrivateKey?)?.let { return it }
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256).build())
        }.generateKeyPair().private
    }

    /** SHA256withECDSA (DER) over [payload] followed by [context]. */
    fun signThermodynamicPayload(payload: ByteArray, context: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(ensureWitnessKey()); update(payload); update(context); sign()
        }
}
