/*
 * The ADB wire format: command and auth constants, the 24-byte message header, and the quoting that
 * shell commands sent to the device need.
 */
package com.torritor.provisioner

import java.nio.ByteBuffer
import java.nio.ByteOrder

object AdbProtocol {
    const val A_CNXN = 0x4e584e43
    const val A_AUTH = 0x48545541
    const val A_OPEN = 0x4e45504f
    const val A_OKAY = 0x59414b4f
    const val A_CLSE = 0x45534c43
    const val A_WRTE = 0x45545257
    const val A_VERSION = 0x01000000

    const val ADB_AUTH_TOKEN = 1
    const val ADB_AUTH_SIGNATURE = 2
    const val ADB_AUTH_RSAPUBLICKEY = 3

    /**
     * Six little-endian ints (command, arg0, arg1, payload length, sum of the payload's unsigned
     * bytes, command xor 0xFFFFFFFF), then the payload.
     */
    fun packMessage(cmd: Int, arg0: Int, arg1: Int, payload: ByteArray): ByteArray {
        val buffer = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(cmd)
        buffer.putInt(arg0)
        buffer.putInt(arg1)
        buffer.putInt(payload.size)
        buffer.putInt(payload.sumOf { it.toInt() and 0xFF })
        buffer.putInt(cmd xor -1)
        buffer.put(payload)
        return buffer.array()
    }

    /** Single-quotes s for the device's sh; a quote inside becomes '\'' . */
    fun escapeShellArg(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** `input text` reads %s as a space, so spaces are sent that way. */
    fun formatInputTextCommand(text: String): String = "input text " + escapeShellArg(text.replace(" ", "%s"))
}

class AdbPacket(val cmd: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)
