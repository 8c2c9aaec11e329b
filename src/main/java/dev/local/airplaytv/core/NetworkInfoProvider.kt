/*
 * Finds the device's IPv4 address as dotted text, or returns "Unknown network" when there is none.
 * The active network's first non-loopback IPv4 link address comes first. Only when there is none
 * does the deprecated Wi-Fi connection info serve as the fallback.
 */
package dev.local.airplaytv.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.nio.ByteBuffer
import java.nio.ByteOrder

object NetworkInfoProvider {
    fun localAddress(context: Context): String {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val linkProperties = connectivity?.activeNetwork?.let(connectivity::getLinkProperties)
        val address = linkProperties
            ?.linkAddresses
            ?.map { it.address }
            ?.filterIsInstance<Inet4Address>()
            ?.firstOrNull { !it.isLoopbackAddress }
        // A found address with no host text ends the search here, without trying Wi-Fi.
        if (address != null) return address.hostAddress ?: "Unknown network"

        return wifiAddress(context)
    }

    @Suppress("DEPRECATION")
    private fun wifiAddress(context: Context): String {
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return "Unknown network"
        val raw = wifi.connectionInfo?.ipAddress ?: return "Unknown network"
        // A zero address is treated as no Wi-Fi address at all.
        if (raw == 0) return "Unknown network"
        // The Wi-Fi IPv4 address is packed little-endian into an int.
        val bytes = ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(raw)
            .array()
        return "%d.%d.%d.%d".format(
            bytes[0].toInt() and 0xff,
            bytes[1].toInt() and 0xff,
            bytes[2].toInt() and 0xff,
            bytes[3].toInt() and 0xff,
        )
    }
}
