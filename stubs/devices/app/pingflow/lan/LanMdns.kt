// Stand-in for the LAN's mDNS: Robolectric's NsdManager shadow only records listeners, so this
// shadow also answers discovery listeners with the services announced for the asked type and
// resolves them with host, port and TXT attributes. It is named in robolectric.properties.
package app.pingflow.lan

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

@Implements(NsdManager::class)
class LanMdns : ShadowNsdManager() {
  companion object {
    private val announced = CopyOnWriteArrayList<NsdServiceInfo>()

    fun announce(name: String, type: String, host: String, port: Int, attributes: Map<String, String>): NsdServiceInfo =
      NsdServiceInfo(name, type).also { info ->
        info.host = InetAddress.getByName(host)
        info.port = port
        attributes.forEach { (k, v) -> info.setAttribute(k, v) }
        announced += info
      }

    fun withdraw(info: NsdServiceInfo) { announced -= info }

    private fun sameType(a: String, b: String) = a.trimEnd('.') == b.trimEnd('.')
  }

  @Implementation
  override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
    super.discoverServices(serviceType, protocolType, listener)
    announced.filter { sameType(it.serviceType, serviceType) }.forEach { listener.onServiceFound(NsdServiceInfo(it.serviceName, it.serviceType)) }
  }

  @Implementation
  override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
    val found = announced.firstOrNull { it.serviceName == serviceInfo.serviceName && sameType(it.serviceType, serviceInfo.serviceType) }
    if (found != null) listener.onServiceResolved(NsdServiceInfo(found)) else listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
  }
}
