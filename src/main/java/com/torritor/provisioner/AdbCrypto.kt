/*
 * Holds the RSA key pair for ADB authentication, signing device tokens and encoding the public key
 * for the AUTH payload. loadOrCreate supplies the pair, reusing DER files in a directory or
 * generating and saving a 2048-bit pair. The encoders assume that 256-byte modulus.
 */
package com.torritor.provisioner

import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

/**
 * Minimal ADB RSA auth.
 */
class AdbCrypto(
    val privateKey: RSAPrivateKey,
    val publicKey: RSAPublicKey
) {
    /**
     * Prepends the fixed prefix bytes to the token and encrypts with the private key under PKCS#1
     * padding, giving a raw RSA signature over the token.
     */
    fun signToken(token: ByteArray): ByteArray {
        val padded = ByteArray(SHA1_DIGEST_INFO_PREFIX.size + token.size).also {
            System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, it, 0, SHA1_DIGEST_INFO_PREFIX.size)
            System.arraycopy(token, 0, it, SHA1_DIGEST_INFO_PREFIX.size, token.size)
        }
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, privateKey)
        return cipher.doFinal(padded)
    }

    fun getAdbPublicKeyPayload(): ByteArray {
        val struct = encodeAndroidPublicKeyStruct()
        val b64 = encodeBase64(struct)
        return "$b64 torritor@provisioner\u0000".toByteArray()
    }

    /**
     * Builds 524 little-endian bytes: word count, n0inv, modulus, rrMod and exponent (4 + 4 + 256
     * + 256 + 4). n0inv is -n^-1 mod 2^32 and rrMod is (2^2048)^2 mod n, the Montgomery constants
     * for n.
     */
    fun encodeAndroidPublicKeyStruct(): ByteArray {
        val n = publicKey.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = r32.subtract(n.modInverse(r32)).toLong() and 0xFFFFFFFFL
        val r = BigInteger.ONE.shiftLeft(KEY_BYTES * 8)
        val rrMod = r.multiply(r).mod(n)

        val buffer = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(KEY_WORDS)
        buffer.putInt(n0inv.toInt())
        buffer.put(toLittleEndian256(n))
        buffer.put(toLittleEndian256(rrMod))
        buffer.putInt(publicKey.publicExponent.toInt())
        return buffer.array()
    }

    companion object {
        private const val KEY_BYTES = 256
        private const val KEY_WORDS = 64

        private val SHA1_DIGEST_INFO_PREFIX = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
        )

        /**
         * The stored pair is reused only when both files exist; otherwise a new pair overwrites
         * both.
         */
        fun loadOrCreate(dir: File): AdbCrypto {
            if (!dir.exists()) dir.mkdirs()
            val privFile = File(dir, "adbkey.der")
            val pubFile = File(dir, "adbkey.pub.der")
            if (privFile.exists() && pubFile.exists()) {
                val factory = KeyFactory.getInstance("RSA")
                val priv = factory.generatePrivate(PKCS8EncodedKeySpec(privFile.readBytes())) as RSAPrivateKey
                val pub = factory.generatePublic(X509EncodedKeySpec(pubFile.readBytes())) as RSAPublicKey
                return AdbCrypto(priv, pub)
            }
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048)
            val pair = generator.generateKeyPair()
            val priv = pair.private as RSAPrivateKey
            val pub = pair.public as RSAPublicKey
            privFile.writeBytes(priv.encoded)
            pubFile.writeBytes(pub.encoded)
            return AdbCrypto(priv, pub)
        }

        /**
         * Reverses BigInteger's big-endian bytes into a fixed 256-byte field. The leading sign
         * byte of a 2048-bit value falls past the end and is dropped, and shorter values are
         * zero-filled at the high end.
         */
        private fun toLittleEndian256(n: BigInteger): ByteArray {
            val raw = n.toByteArray()
            val out = ByteArray(KEY_BYTES)
            var src = raw.size - 1
            var dst = 0
            while (src >= 0 && dst < KEY_BYTES) {
                out[dst++] = raw[src--]
            }
            return out
        }

        private val B64_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray()

        /**
         * Padded Base64: each 3-byte group becomes four characters, with '=' for missing bytes.
         * For the single byte 0xFF, 63 gives '/', (3 shl 4) = 48 gives 'w', then '==' yields
         * "/w==". The 524-byte key struct encodes to 700 characters.
         */
        fun encodeBase64(data: ByteArray): String {
            val out = StringBuilder((data.size + 2) / 3 * 4)
            var i = 0
            while (i < data.size) {
                val b0 = data[i].toInt() and 0xFF
                val b1 = if (i + 1 < data.size) (data[i + 1].toInt() and 0xFF) else -1
                val b2 = if (i + 2 < data.size) (data[i + 2].toInt() and 0xFF) else -1
                out.append(B64_ALPHA[b0 ushr 2])
                out.append(B64_ALPHA[((b0 and 3) shl 4) or (if (b1 >= 0) (b1 ushr 4) else 0)])
                out.append(if (b1 >= 0) B64_ALPHA[((b1 and 15) shl 2) or (if (b2 >= 0) (b2 ushr 6) else 0)] else '=')
                out.append(if (b2 >= 0) B64_ALPHA[b2 and 63] else '=')
                i += 3
            }
            return out.toString()
        }
    }
}
