/*
 * Speaks the ADB wire protocol over one TCP socket to run shell commands, copy files and install
 * packages on a device. connect must run first: it sets up the streams, completes the CNXN/AUTH
 * handshake and learns the device's packet size limit, which later writes are sized against. Each
 * operation opens its own logical stream with a fresh local id and waits for OKAY to learn the
 * remote id. It then trades WRTE/OKAY/CLSE packets through readPacket and send until the stream
 * closes. shell and pushFile are synchronized because every stream reads from the same input.
 */
package com.torritor.provisioner

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

class AdbClient(
    private val host: String,
    private val port: Int = 5555,
    private val crypto: AdbCrypto
) : Closeable {
    private val socket = Socket()
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream
    /**
     * Local stream ids start at 1 and only grow, so replies can be matched to the operation that
     * opened them.
     */
    private val nextLocalId = AtomicInteger(1)
    /**
     * Per-packet payload limit of the device; the default holds until connect stores the device's
     * advertised value.
     */
    private var remoteMaxData = 65536
    private val localMaxData = 262144

    var deviceBanner: String = ""
        private set

    val isConnected: Boolean
        get() = !socket.isClosed && socket.isConnected

    /**
     * The TCP connect gives up after five seconds. timeout governs handshake reads, including any
     * wait after the public key is offered. AUTH packets that are not tokens are skipped, and any
     * command other than AUTH or CNXN throws.
     */
    fun connect(timeout: Int = 60_000) {
        socket.connect(InetSocketAddress(host, port), 5_000)
        socket.soTimeout = timeout
        input = DataInputStream(socket.getInputStream())
        output = socket.getOutputStream()
        send(AdbProtocol.A_CNXN, AdbProtocol.A_VERSION, localMaxData, "host::\u0000".toByteArray())

        var sentSignature = false
        while (true) {
            val packet = readPacket()
            when (packet.cmd) {
                AdbProtocol.A_AUTH -> {
                    if (packet.arg0 != AdbProtocol.ADB_AUTH_TOKEN) continue
                    // The first token is answered with a signature; a further token means that
                    // signature was not accepted, so the public key is sent instead.
                    if (!sentSignature) {
                        val signature = crypto.signToken(packet.payload)
                        send(AdbProtocol.A_AUTH, AdbProtocol.ADB_AUTH_SIGNATURE, 0, signature)
                        sentSignature = true
                    } else {
                        send(AdbProtocol.A_AUTH, AdbProtocol.ADB_AUTH_RSAPUBLICKEY, 0, crypto.getAdbPublicKeyPayload())
                    }
                }
                AdbProtocol.A_CNXN -> {
                    // For example an advertised 1,000,000 becomes 262144 and 1024 becomes 4096.
                    remoteMaxData = packet.arg1.coerceIn(4096, localMaxData)
                    deviceBanner = String(packet.payload).substringBefore('\u0000')
                    socket.soTimeout = 30_000
                    return
                }
                else -> throw IllegalStateException("Unexpected ADB packet cmd=0x${packet.cmd.toString(16)}")
            }
        }
    }

    /**
     * Collects every WRTE payload of the shell stream and acknowledges each with OKAY before
     * reading on. A CLSE is echoed back to finish the close, and other commands are ignored.
     */
    @Synchronized
    fun shell(command: String): String {
        val localId = nextLocalId.getAndIncrement()
        send(AdbProtocol.A_OPEN, localId, 0, "shell:$command\u0000".toByteArray())
        val remoteId = waitForOkay(localId)
        val out = StringBuilder()
        while (true) {
            val packet = readPacket()
            if (packet.arg1 != localId && packet.arg0 != remoteId) continue
            when (packet.cmd) {
                AdbProtocol.A_WRTE -> {
                    out.append(String(packet.payload))
                    send(AdbProtocol.A_OKAY, localId, remoteId)
                }
                AdbProtocol.A_CLSE -> {
                    send(AdbProtocol.A_CLSE, localId, remoteId)
                    break
                }
            }
        }
        return out.toString().trim()
    }

    /**
     * Copies a file through the sync service: SEND names the path and mode, DATA frames carry the
     * bytes, and DONE carries the current time in seconds. onProgress gets bytes sent and file
     * length after each frame.
     */
    @Synchronized
    fun pushFile(localFile: File, remotePath: String, onProgress: (Long, Long) -> Unit = { _, _ -> }) {
        val localId = nextLocalId.getAndIncrement()
        send(AdbProtocol.A_OPEN, localId, 0, "sync:\u0000".toByteArray())
        val remoteId = waitForOkay(localId)

        // Sync frames are a 4-byte ASCII id plus a little-endian length or value; the body here is
        // the path and mode joined by a comma.
        val pathMode = "$remotePath,33188".toByteArray()
        val send = ByteBuffer.allocate(8 + pathMode.size).order(ByteOrder.LITTLE_ENDIAN)
        send.put("SEND".toByteArray(Charsets.US_ASCII))
        send.putInt(pathMode.size)
        send.put(pathMode)
        writeStream(localId, remoteId, send.array())

        val total = localFile.length()
        var sent = 0L
        // Keeps each DATA frame within one packet: remoteMaxData 4096 gives 4080-byte chunks and
        // 4088-byte frames, while 262144 gives 65536 and 65544.
        val buffer = ByteArray(minOf(64 * 1024, remoteMaxData - 16))
        FileInputStream(localFile).use { fis ->
            while (true) {
                val read = fis.read(buffer)
                if (read <= 0) break
                val data = ByteBuffer.allocate(8 + read).order(ByteOrder.LITTLE_ENDIAN)
                data.put("DATA".toByteArray(Charsets.US_ASCII))
                data.putInt(read)
                data.put(buffer, 0, read)
                writeStream(localId, remoteId, data.array())
                sent += read
                onProgress(sent, total)
            }
        }

        val done = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        done.put("DONE".toByteArray(Charsets.US_ASCII))
        done.putInt((System.currentTimeMillis() / 1000).toInt())
        writeStream(localId, remoteId, done.array())

        // Takes the device's first reply, acknowledges it and keeps its 4-byte status; a FAIL
        // message follows the 8-byte header. A close with no reply leaves the status empty, which
        // is accepted.
        var syncStatus = ""
        while (true) {
            val packet = readPacket()
            if (packet.arg1 != localId && packet.arg0 != remoteId) continue
            when (packet.cmd) {
                AdbProtocol.A_WRTE -> {
                    send(AdbProtocol.A_OKAY, localId, remoteId)
                    if (packet.payload.size >= 4) {
                        syncStatus = String(packet.payload, 0, 4, Charsets.US_ASCII)
                        if (syncStatus == "FAIL" && packet.payload.size > 8) {
                            throw IllegalStateException("ADB sync failed: ${String(packet.payload, 8, packet.payload.size - 8)}")
                        }
                    }
                    break
                }
                AdbProtocol.A_CLSE -> break
            }
        }

        val quit = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        quit.put("QUIT".toByteArray(Charsets.US_ASCII))
        quit.putInt(0)
        runCatching { writeStream(localId, remoteId, quit.array()) }
        runCatching { send(AdbProtocol.A_CLSE, localId, remoteId) }
        // Drains until the device's CLSE; the 500 ms timeout ends the wait by exception, which
        // runCatching absorbs.
        runCatching {
            socket.soTimeout = 500
            while (true) {
                if (readPacket().cmd == AdbProtocol.A_CLSE) break
            }
        }
        socket.soTimeout = 30_000
        if (syncStatus != "OKAY" && syncStatus.isNotEmpty()) {
            throw IllegalStateException("Unexpected sync status: $syncStatus")
        }
    }

    fun keyEvent(keyCode: Int): String = shell("input keyevent $keyCode")

    fun inputText(text: String): String = shell(AdbProtocol.formatInputTextCommand(text))

    /**
     * Pushes to a timestamped temporary path, installs with -r -g, retries without -g unless the
     * output starts with Success, then removes the copy. The last pm output is returned for the
     * caller to judge.
     */
    fun installApk(
        apkFile: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): String {
        val remotePath = "/data/local/tmp/mt_install_${System.currentTimeMillis()}.apk"
        pushFile(apkFile, remotePath, onProgress)
        // Install can exceed the default socket timeout — extend temporarily
        socket.soTimeout = 90_000
        return try {
            var out = shell("pm install -r -g ${AdbProtocol.escapeShellArg(remotePath)}")
            if (!out.startsWith("Success", ignoreCase = true)) {
                out = shell("pm install -r ${AdbProtocol.escapeShellArg(remotePath)}")
            }
            shell("rm -f ${AdbProtocol.escapeShellArg(remotePath)}")
            out
        } finally {
            // Runs even when a shell call throws, so later operations do not keep the 90-second
            // timeout.
            runCatching { socket.soTimeout = 30_000 }
        }
    }

    override fun close() {
        runCatching { socket.close() }
    }

    /**
     * Parses a 24-byte header of six little-endian ints, then the payload. Lengths below zero or
     * above localMaxData are rejected before allocating.
     */
    private fun readPacket(): AdbPacket {
        val header = ByteArray(24)
        input.readFully(header)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = buffer.int
        val arg0 = buffer.int
        val arg1 = buffer.int
        val payloadLength = buffer.int
        buffer.int // checksum (ignored)
        buffer.int // magic
        if (payloadLength < 0 || payloadLength > localMaxData) {
            throw IllegalStateException("Invalid ADB payload length: $payloadLength")
        }
        val payload = ByteArray(payloadLength)
        if (payloadLength > 0) input.readFully(payload)
        return AdbPacket(cmd, arg0, arg1, payload)
    }

    private fun send(cmd: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        output.write(AdbProtocol.packMessage(cmd, arg0, arg1, payload))
        output.flush()
    }

    /**
     * Returns the device's stream id from arg0 of the matching OKAY. Packets for other streams are
     * read and dropped, and a CLSE for localId throws.
     */
    private fun waitForOkay(localId: Int): Int {
        while (true) {
            val packet = readPacket()
            if (packet.cmd == AdbProtocol.A_OKAY && packet.arg1 == localId) return packet.arg0
            if (packet.cmd == AdbProtocol.A_CLSE && packet.arg1 == localId) {
                throw IllegalStateException("ADB stream closed unexpectedly")
            }
        }
    }

    /**
     * Sends WRTE packets of at most remoteMaxData bytes, awaiting OKAY after each. With 4096,
     * 10000 bytes go as 4096, 4096 and 1808; empty data sends nothing.
     */
    private fun writeStream(localId: Int, remoteId: Int, data: ByteArray) {
        var offset = 0
        while (offset < data.size) {
            val chunk = minOf(remoteMaxData, data.size - offset)
            send(AdbProtocol.A_WRTE, localId, remoteId, data.copyOfRange(offset, offset + chunk))
            waitForOkay(localId)
            offset += chunk
        }
    }
}
