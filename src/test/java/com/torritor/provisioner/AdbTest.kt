/*
 * Checks the ADB pieces on the plain JVM: the packed header and shell quoting by exact value, a
 * token signature by undoing it with the public key, and file push and APK install by an AdbClient
 * talking to a StandInTv on a free local port.
 */
package com.torritor.provisioner

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.StandInTv
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import java.util.Random

/** Plain JVM tests; java.util.Random, since kotlin.random would initialise android.os.Build outside the sandbox. */
class AdbTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun packMessageWritesLengthByteSumAndMagic() {
        // The payload byte -1 counts as 255 in the sum, so the fifth int is 1 + 255 + 3 = 259, and
        // 24 header bytes plus 3 payload bytes give a size of 27.
        val message = AdbProtocol.packMessage(AdbProtocol.A_WRTE, 7, 9, byteArrayOf(1, -1, 3))
        val header = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(AdbProtocol.A_WRTE, 7, 9, 3, 1 + 255 + 3, AdbProtocol.A_WRTE.inv()), List(6) { header.int })
        assertEquals(27, message.size)
    }

    @Test
    fun shellArgumentsAreQuotedForSh() {
        assertEquals("'it'\\''s'", AdbProtocol.escapeShellArg("it's"))
        assertEquals("input text 'a%sb%sc'", AdbProtocol.formatInputTextCommand("a b c"))
    }

    @Test
    fun signatureDecryptsToDigestInfoPrefixAndToken() {
        val crypto = AdbCrypto.loadOrCreate(tmp.newFolder())
        val token = ByteArray(20).also { Random(1).nextBytes(it) }
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, crypto.publicKey) }
        val plain = cipher.doFinal(crypto.signToken(token))
        // Decrypting with the public key undoes the signing and strips the PKCS#1 padding, leaving
        // a fixed 15-byte prefix followed by the 20-byte token unchanged.
        assertArrayEquals(token, plain.copyOfRange(15, plain.size))
        assertEquals("3021300906052b0e03021a05000414", plain.copyOfRange(0, 15).joinToString("") { "%02x".format(it) })
    }

    private fun client(tv: StandInTv) = AdbClient("127.0.0.1", tv.port, AdbCrypto.loadOrCreate(tmp.newFolder())).apply { connect(10_000) }

    /**
     * 10,000 bytes against a 4096-byte device limit: one larger packet would make StandInTv drop
     * the session, so the file only arrives whole if the push splits it.
     */
    @Test
    fun pushKeepsToTheDevicesPacketLimit() = StandInTv(0, maxData = 4096).use { tv ->
        val bytes = ByteArray(10_000).also { Random(2).nextBytes(it) }
        client(tv).pushFile(tmp.newFile().apply { writeBytes(bytes) }, "/data/local/tmp/f")
        assertArrayEquals(bytes, tv.files["/data/local/tmp/f"])
    }

    @Test
    fun syncFailIsAnError() = StandInTv(0).use { tv ->
        val error = assertThrows(IllegalStateException::class.java) { client(tv).pushFile(tmp.newFile(), "/system/app/f.apk") }
        assertEquals("ADB sync failed: couldn't create file: Permission denied", error.message)
    }

    @Test
    fun installRetriesWithoutGrantOptionWhenRefused() = StandInTv(0, androidVersion = "5.1").use { tv ->
        val apk = File(tmp.root, "a.apk").also { AppDriver.writeApk(it) }
        assertEquals("Success", client(tv).installApk(apk))
        assertEquals(listOf("Error: Unknown option: -g", "Success"), tv.record.filter { "pm install" in it }.map { it.substringAfter(": ") })
    }
}
