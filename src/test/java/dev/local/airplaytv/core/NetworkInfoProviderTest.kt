/*
 * Checks the order in which NetworkInfoProvider.localAddress picks an address. With neither a link
 * address nor Wi-Fi info it returns "Unknown network". Wi-Fi info is used when the active link has
 * no addresses, and a link IPv4 address wins over Wi-Fi.
 */
package dev.local.airplaytv.core

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NetworkInfoProviderTest {
    @Test
    fun prefersTheLinkIpv4ThenWifiThenUnknown() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = context.getSystemService(WifiManager::class.java)
        // Empty LinkProperties on the active network leave the Wi-Fi fallback as the only source
        // of an address.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties())
        assertEquals("Unknown network", NetworkInfoProvider.localAddress(context))

        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("10.1.2.3"))
        shadowOf(wifi).setConnectionInfo(wifiInfo)
        assertEquals("10.1.2.3", NetworkInfoProvider.localAddress(context))

        val link = LinkProperties().apply {
            addLinkAddress(LinkAddress("127.0.0.1/8"))
            addLinkAddress(LinkAddress("fe80::1/64"))
            addLinkAddress(LinkAddress("192.168.1.23/24"))
        }
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
        assertEquals("192.168.1.23", NetworkInfoProvider.localAddress(context))
    }
}
