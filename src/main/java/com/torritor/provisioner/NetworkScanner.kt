/*
 * Finds devices that take ADB over TCP on the phone's Wi-Fi: the phone's address comes from
 * WifiManager, and hosts 1..254 of its /24 are tried on port 5555 together, off the main thread.
 */
package com.torritor.provisioner

import android.content.Context
import android.net.wifi.WifiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

object NetworkScanner {
    private const val ADB_PORT = 5555
    private const val CONNECT_TIMEOUT_MS = 400

    /** The addresses that answered, in host order; empty when the phone has no Wi-Fi address. */
    @Suppress("DEPRECATION")
    suspend fun scanAdbDevices(context: Context): List<String> {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return emptyList()
        // ipAddress holds the first octet in its lowest byte
        val prefix = "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}"
        return withContext(Dispatchers.IO) {
            (1..254).map { host -> async { "$prefix.$host".takeIf { isOpen(it) } } }.awaitAll().filterNotNull()
        }
    }

    private fun isOpen(ip: String): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(ip, ADB_PORT), CONNECT_TIMEOUT_MS) }
        true
    } catch (e: Exception) {
        false
    }
}
