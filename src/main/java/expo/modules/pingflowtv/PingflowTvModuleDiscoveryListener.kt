/*
 * Collects each service that network service discovery reports into the caller-supplied list;
 * every other discovery callback does nothing, so failures and lost services leave the list
 * unchanged.
 */
package expo.modules.pingflowtv

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

@Suppress("DEPRECATION")
internal class PingflowTvModuleDiscoveryListener(private val found: MutableList<NsdServiceInfo>) : NsdManager.DiscoveryListener {
  override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
  override fun onDiscoveryStopped(serviceType: String) {}
  override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
  override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
  override fun onDiscoveryStarted(serviceType: String) {}
  override fun onServiceFound(serviceInfo: NsdServiceInfo) { found.add(serviceInfo) }
}
