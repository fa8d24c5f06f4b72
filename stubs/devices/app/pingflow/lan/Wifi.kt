// Stand-in for the LAN's Wi-Fi as the phone sees it, set through Robolectric's shadows: joining a
// network (Wi-Fi transport, validated or captive, SSID, IPv4 address, default route through a
// gateway) and losing it (the network goes and registered callbacks hear onLost).
package app.pingflow.lan

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

object Wifi {
  // The shadow finds the default network by the active network's type, so the id is TYPE_WIFI.
  private val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
  private val connectivity get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
  private val wifiManager get() = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!
  private val wifi get() = shadowOf(wifiManager)

  /** No network at all, as on a phone with Wi-Fi and mobile data off. */
  fun down() {
    connectivity.clearAllNetworks()
    connectivity.setActiveNetworkInfo(null)
    wifi.setConnectionInfo(ShadowWifiInfo.newInstance())
  }

  fun join(ssid: String, ip: String, gateway: String, validated: Boolean = true, captive: Boolean = false) {
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
    connectivity.addNetwork(network, info)
    connectivity.setActiveNetworkInfo(info)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    if (captive) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    connectivity.setNetworkCapabilities(network, caps)
    val link = LinkProperties().also { it.interfaceName = "wlan0" }
    link.addLinkAddress(LinkAddress(InetAddress.getByName(ip), 24))
    link.addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), "wlan0"))
    connectivity.setLinkProperties(network, link)
    @Suppress("DEPRECATION") wifiManager.setWifiEnabled(true)
    wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
  }

  fun lose() {
    down()
    connectivity.networkCallbacks.toList().forEach { it.onLost(network) }
  }
}
