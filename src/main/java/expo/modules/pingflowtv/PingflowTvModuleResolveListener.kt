package expo.modules.pingflowtv

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.CountDownLatch

/**
 * Adds the name, IP and port of each resolved service to [out] and counts
 * down [latch], also when resolving fails.
 */
@Suppress("DEPRECATION")
internal class PingflowTvModuleResolveListener(
  private val latch: CountDownLatch,
  private val out: MutableList<Map<String, Any?>>,
) : NsdManager.ResolveListener {
  /**
   * Failures count down too, so a waiter on the latch still finishes.
   */
  override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { latch.countDown() }

  override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
    // Locked because several resolves may add at once; a null host gives a null ip.
    synchronized(out) { out.add(mapOf("name" to serviceInfo.serviceName, "ip" to serviceInfo.host?.hostAddress, "port" to serviceInfo.port)) }
    latch.countDown()
  }
}
