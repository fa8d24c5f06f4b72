// Stand-in for Android's netstats system service, which Robolectric lacks: registered with the
// service manager, it lets NetworkStatsManager.querySummary run through Android's own classes and
// sums the Wi-Fi traffic recorded per UID inside the asked time window.
package app.pingflow.lan

import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.os.SystemClock
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

object NetStats {
  private class Traffic(val uid: Int, val rxBytes: Long, val txBytes: Long, val timeMs: Long)

  private val recorded = ArrayList<Traffic>()

  fun register() {
    recorded.clear()
    val session = proxy(INetworkStatsSession::class.java) { name, args ->
      if (name == "getSummaryForAllUid") summary(args[1] as Long, args[2] as Long) else null
    }
    val service = proxy(INetworkStatsService::class.java) { name, _ ->
      if (name == "openSessionForUsageStats") session else null
    }
    ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java, service)
  }

  fun record(uid: Int, rxBytes: Long, txBytes: Long, timeMs: Long = System.currentTimeMillis()) = synchronized(recorded) {
    recorded += Traffic(uid, rxBytes, txBytes, timeMs)
  }

  // One entry per recorded piece of traffic in [start, end), so a UID may have several.
  private fun summary(start: Long, end: Long): NetworkStats = synchronized(recorded) {
    val stats = NetworkStats(SystemClock.elapsedRealtime(), recorded.size)
    recorded.filter { it.timeMs in start until end }.fold(stats) { s, t ->
      s.insertEntry("wlan0", t.uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, t.rxBytes, 1, t.txBytes, 1, 0)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args ?: emptyArray()) } as T
}
