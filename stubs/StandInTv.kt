/*
 * Stand-in for the Android TV (a device, not rebuilt): an ADB daemon with network debugging on,
 * on 127.0.0.1 only. It answers the host's CNXN with a random AUTH token, lets in a signature made
 * by a key it has accepted, accepts a public key offered to it (as when the person at the TV taps
 * Allow), serves shell: and sync: streams against its own state, and records and prints each thing
 * it was told to do.
 */
package stubs

import com.torritor.provisioner.AdbPacket
import com.torritor.provisioner.AdbProtocol.A_AUTH
import com.torritor.provisioner.AdbProtocol.A_CLSE
import com.torritor.provisioner.AdbProtocol.A_CNXN
import com.torritor.provisioner.AdbProtocol.A_OKAY
import com.torritor.provisioner.AdbProtocol.A_OPEN
import com.torritor.provisioner.AdbProtocol.A_VERSION
import com.torritor.provisioner.AdbProtocol.A_WRTE
import com.torritor.provisioner.AdbProtocol.ADB_AUTH_RSAPUBLICKEY
import com.torritor.provisioner.AdbProtocol.ADB_AUTH_SIGNATURE
import com.torritor.provisioner.AdbProtocol.ADB_AUTH_TOKEN
import com.torritor.provisioner.AdbProtocol.packMessage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlin.concurrent.thread

class StandInTv(
    port: Int = 5555,
    private val model: String = "Stand-in TV",
    private val androidVersion: String = "11",
    private val maxData: Int = 262144
) : Closeable {
    /** What the TV was told to do, in order. */
    val record: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val files = ConcurrentHashMap<String, ByteArray>()
    private val acceptedKeys = CopyOnWriteArrayList<PublicKey>()
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { Session(socket).run() }
            }
        }
    }

    override fun close() = server.close()

    private fun note(line: String) {
        record += line
        println("TV: $line")
    }

    private inner class Session(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream())
        private val output = socket.getOutputStream()
        private var hostMaxData = 4096
        private var token = ByteArray(0)
        private var authenticated = false
        private var nextId = 1

        fun run() = socket.use {
            try {
                while (true) handle(read())
            } catch (e: IOException) {
                // the host hung up, or broke the protocol
            }
        }

        private fun handle(p: AdbPacket) {
            when (p.cmd) {
                A_CNXN -> {
                    hostMaxData = p.arg1
                    sendToken()
                }
                A_AUTH -> when (p.arg0) {
                    ADB_AUTH_SIGNATURE -> if (acceptedKeys.any { signedBy(it, p.payload) }) {
                        note("signature verified")
                        connected()
                    } else {
                        sendToken()
                    }
                    ADB_AUTH_RSAPUBLICKEY -> {
                        val text = String(p.payload).trimEnd('\u0000')
                        acceptedKeys += parseKey(text.substringBefore(' '))
                        note("key accepted (Allow tapped): ${text.substringAfter(' ')}")
                        connected()
                    }
                }
                A_OPEN -> {
                    if (!authenticated) throw IOException("stream opened before authentication")
                    val id = nextId++
                    send(A_OKAY, id, p.arg0)
                    val service = String(p.payload).trimEnd('\u0000')
                    when {
                        service.startsWith("shell:") -> {
                            write(id, p.arg0, shell(service.removePrefix("shell:")).toByteArray())
                            send(A_CLSE, id, p.arg0)
                        }
                        service == "sync:" -> sync(id, p.arg0)
                        else -> send(A_CLSE, id, p.arg0)
                    }
                }
                // OKAY and CLSE of streams that have ended need no answer
            }
        }

        private fun sendToken() {
            token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            send(A_AUTH, ADB_AUTH_TOKEN, 0, token)
        }

        private fun connected() {
            authenticated = true
            // Real adbd's banner carries more properties, such as the product name and device, and
            // a features list; this one has only the model.
            send(A_CNXN, A_VERSION, maxData, "device::ro.product.model=$model;\u0000".toByteArray())
        }

        /** A signature is the token behind SHA-1's DigestInfo prefix, under PKCS#1 v1.5 padding. */
        private fun signedBy(key: PublicKey, signature: ByteArray) = runCatching {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
            cipher.doFinal(signature).contentEquals(SHA1_DIGEST_INFO + token)
        }.getOrDefault(false)

        /** The key struct: word count, n0inv, modulus and rr (little-endian words each), exponent. */
        private fun parseKey(base64: String): PublicKey {
            val struct = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(LITTLE_ENDIAN)
            val words = struct.getInt(0)
            val modulus = BigInteger(1, struct.array().copyOfRange(8, 8 + 4 * words).reversedArray())
            val exponent = BigInteger.valueOf(struct.getInt(8 + 8 * words).toLong())
            return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent))
        }

        /** Sync frames: SEND path,mode / DATA bytes / DONE mtime, answered OKAY or FAIL; QUIT ends. */
        private fun sync(id: Int, hostId: Int) {
            var pending = ByteArray(0)
            var path = ""
            val data = ByteArrayOutputStream()
            while (true) {
                val p = read()
                if (p.cmd == A_CLSE) return
                if (p.cmd != A_WRTE) continue
                send(A_OKAY, id, hostId)
                pending += p.payload
                while (pending.size >= 8) {
                    val tag = String(pending, 0, 4)
                    val length = if (tag == "SEND" || tag == "DATA") ByteBuffer.wrap(pending).order(LITTLE_ENDIAN).getInt(4) else 0
                    if (pending.size < 8 + length) break
                    val body = pending.copyOfRange(8, 8 + length)
                    pending = pending.copyOfRange(8 + length, pending.size)
                    // The mode after the comma in SEND and the mtime in DONE are ignored here,
                    // whereas a real device applies both to the written file.
                    when (tag) {
                        "SEND" -> path = String(body).substringBeforeLast(',').also { data.reset() }
                        "DATA" -> data.write(body)
                        "DONE" -> if (path.startsWith("/data/local/tmp/") || path.startsWith("/sdcard/")) {
                            // Only paths under /data/local/tmp/ and /sdcard/ are stored here; on a
                            // real device the shell user's file permissions decide instead.
                            files[path] = data.toByteArray()
                            note("stored $path (${data.size()} bytes)")
                            write(id, hostId, syncStatus("OKAY", ""))
                        } else {
                            write(id, hostId, syncStatus("FAIL", "couldn't create file: Permission denied"))
                            send(A_CLSE, id, hostId)
                            return
                        }
                        "QUIT" -> {
                            send(A_CLSE, id, hostId)
                            return
                        }
                    }
                }
            }
        }

        private fun syncStatus(tag: String, message: String): ByteArray =
            ByteBuffer.allocate(8 + message.length).order(LITTLE_ENDIAN)
                .put(tag.toByteArray()).putInt(message.length).put(message.toByteArray()).array()

        private fun shell(line: String): String {
            val args = splitShellWords(line)
            val arg = { i: Int -> args.getOrElse(i) { "" } }
            // Only the commands below are known, and getprop knows only these two properties;
            // anything else is "not found" or empty, though a real device's shell has many more
            // commands and properties.
            return when (arg(0)) {
                "getprop" -> mapOf("ro.product.model" to model, "ro.build.version.release" to androidVersion)[arg(1)].orEmpty()
                "echo" -> args.drop(1).joinToString(" ")
                "input" -> when (arg(1)) {
                    "keyevent" -> "".also { note("key pressed: ${arg(2)}") }
                    "text" -> "".also { note("text typed: ${arg(2).replace("%s", " ")}") }
                    else -> "Error: Unknown command: ${arg(1)}"
                }
                "pm" -> if (arg(1) == "install") install(args.drop(2)) else "Error: unknown command '${arg(1)}'"
                "rm" -> "".also { if (files.remove(args.last()) != null) note("removed ${args.last()}") }
                "appops" -> "".also { note(args.joinToString(" ")) }
                "dumpsys" -> "Added: ${arg(3).removePrefix("+")}".also { note(args.joinToString(" ")) }
                "am" -> {
                    // am start and monkey report success for any component or package, installed
                    // or not, where a real device reports an error for a missing one.
                    val component = arg(args.indexOf("-n") + 1)
                    val extras = args.indices.filter { args[it] == "--es" }.joinToString(", ") { "${arg(it + 1)}=${arg(it + 2)}" }
                    note("started $component with $extras")
                    "Starting: Intent { cmp=$component }"
                }
                "monkey" -> "Events injected: 1".also { note("launched ${arg(args.indexOf("-p") + 1)}") }
                else -> "/system/bin/sh: ${arg(0)}: not found"
            }
        }

        /** pm install [-r] [-g] PATH: -g (grant all) came with Android 6. */
        private fun install(args: List<String>): String {
            val path = args.lastOrNull().orEmpty()
            val apk = files[path]
            val result = when {
                "-g" in args && androidVersion.substringBefore('.').toInt() < 6 -> "Error: Unknown option: -g"
                apk == null -> "Failure [INSTALL_FAILED_INVALID_URI]"
                // Only the first two bytes are checked; a real device parses and verifies the
                // whole package, so a small ZIP like AppDriver's would not install there.
                apk.size < 2 || apk[0] != 'P'.code.toByte() || apk[1] != 'K'.code.toByte() ->
                    "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse $path]"
                else -> "Success"
            }
            note("pm install ${args.joinToString(" ")}: $result")
            return result
        }

        /** Sends data in WRTE packets no larger than the host's limit, each awaiting its OKAY. */
        private fun write(id: Int, hostId: Int, data: ByteArray) {
            for (start in data.indices step hostMaxData) {
                send(A_WRTE, id, hostId, data.copyOfRange(start, minOf(data.size, start + hostMaxData)))
                while (read().let { it.cmd != A_OKAY || it.arg1 != id }) continue
            }
        }

        private fun read(): AdbPacket {
            val header = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(LITTLE_ENDIAN)
            val cmd = header.int
            val arg0 = header.int
            val arg1 = header.int
            val length = header.int
            val sum = header.int
            if (header.int != cmd xor -1) throw IOException("bad magic")
            if (length > maxData) {
                note("refused a packet of $length bytes (its limit is $maxData)")
                throw IOException("packet too large")
            }
            val payload = ByteArray(length).also { input.readFully(it) }
            if (payload.sumOf { it.toInt() and 0xFF } != sum) throw IOException("bad checksum")
            return AdbPacket(cmd, arg0, arg1, payload)
        }

        private fun send(cmd: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
            output.write(packMessage(cmd, arg0, arg1, payload))
            output.flush()
        }
    }

    companion object {
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
        )

        /** Splits a command line as sh does: whitespace between words, '...' literal, "..." and \ escapes. */
        fun splitShellWords(line: String): List<String> {
            val words = mutableListOf<String>()
            val word = StringBuilder()
            var inWord = false
            var quote = ' '
            var i = 0
            while (i < line.length) {
                val c = line[i++]
                when {
                    quote == '\'' -> if (c == '\'') quote = ' ' else word.append(c)
                    c == '\\' && i < line.length -> word.append(line[i++]).also { inWord = true }
                    quote == '"' -> if (c == '"') quote = ' ' else word.append(c)
                    c == '\'' || c == '"' -> quote = c.also { inWord = true }
                    c.isWhitespace() -> if (inWord) words += word.toString().also { word.clear(); inWord = false }
                    else -> word.append(c).also { inWord = true }
                }
            }
            if (inWord) words += word.toString()
            return words
        }
    }
}
