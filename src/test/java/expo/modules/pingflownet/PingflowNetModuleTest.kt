package expo.modules.pingflownet

import android.app.Activity
import android.net.ConnectivityManager
import android.content.Intent
import android.app.usage.NetworkStats
import android.os.Process
import android.provider.Settings
import app.pingflow.example.Host
import app.pingflow.lan.Apps
import app.pingflow.lan.NetStats
import app.pingflow.lan.Wifi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PingflowNetModuleTest {
  private val host = Host()
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Only the promise's value is read, not a rejection code; host.call waits up to 30 seconds for
   * the promise.
   */
  private fun net(function: String, vararg args: Any?) = host.call("PingflowNet", function, *args).value

  private fun connectivity() = app.getSystemService(ConnectivityManager::class.java)!!

  @Test
  fun cacheKeepsAValueUntilNullRemovesIt() {
    assertEquals(true, net("setCache", "k", "v"))
    assertEquals("v", net("getCache", "k"))
    // A null value clears the key, so a later getCache gives null.
    net("setCache", "k", null)
    assertNull(net("getCache", "k"))
  }

  @Test
  fun wifiStateGatewayAndIpComeFromTheWifiNetwork() {
    // Host leaves Wi-Fi down, so before any join the module reports not connected and has neither
    // gateway nor IP.
    assertEquals(false, (net("getWifiState") as Map<*, *>)["connected"])
    assertNull(net("getWifiGateway"))
    assertNull(net("getWifiIp"))
    // The validated and captive flags given to join come back unchanged in the state map; bound
    // stays false because nothing has called bindToWifi.
    Wifi.join("Harbour", "127.0.0.2", "127.0.0.1", validated = false, captive = true)
    assertEquals(
      mapOf("enabled" to true, "connected" to true, "ssid" to "Harbour", "validated" to false, "captive" to true,
        "isDefault" to true, "bound" to false, "sdk" to 35),
      net("getWifiState"),
    )
    // join takes ssid, ip, gateway in that order, so the gateway is the third argument and the IP
    // the second.
    assertEquals("127.0.0.1", net("getWifiGateway"))
    assertEquals("127.0.0.2", net("getWifiIp"))
  }

  @Test
  fun bindingFollowsTheWifiNetworkUntilItIsLost() {
    // With no Wi-Fi network there is nothing to bind to, and the answer is false.
    assertEquals(false, net("bindToWifi"))
    Wifi.join("Harbour", "127.0.0.2", "127.0.0.1")
    assertEquals(true, net("bindToWifi"))
    assertNotNull(connectivity().boundNetworkForProcess)
    // Losing the network clears the process binding without any call to unbind.
    Wifi.lose()
    assertNull(connectivity().boundNetworkForProcess)
    Wifi.join("Harbour", "127.0.0.2", "127.0.0.1")
    net("bindToWifi")
    assertEquals(true, net("unbind"))
    assertNull(connectivity().boundNetworkForProcess)
  }

  @Test
  fun panelsAndSettingsScreensStart() {
    assertEquals(true, net("openWifiPanel"))
    assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)
    // setWifiEnabled answers false and starts no activity, because the next activity popped is the
    // usage-access screen.
    assertEquals(false, net("setWifiEnabled", true))
    assertEquals(true, net("openUsageAccessSettings"))
    val usage = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.action)
    assertEquals("package:${app.packageName}", usage.dataString)
  }

  @Test
  fun addNetworkAnswersFromTheDialogAndIsBusyWhileItIsOpen() {
    // The call is not awaited, so the dialog can be picked up while the first promise is still
    // open, and a second addNetwork answers busy at once.
    fun add(ssid: String, approve: Boolean): Any? {
      val promise = host.context.call("PingflowNet", "addNetwork", listOf(ssid, "secret123"))
      assertTrue(host.dialog.poll())
      assertEquals(mapOf("result" to "busy"), net("addNetwork", "Other", null))
      host.dialog.answer(approve)
      return promise.value
    }
    assertEquals(mapOf("result" to "saved"), add("Attic", true))
    // The dialog's saved set already holds Attic from the first approval, so its code is
    // ALREADY_EXISTS and the result is already.
    assertEquals(mapOf("result" to "already"), add("Attic", true))
    assertEquals(mapOf("result" to "cancelled"), add("Cellar", false))
  }

  @Test
  fun anUnknownDialogResultCodeFallsBackToThePlainResult() {
    val promise = host.context.call("PingflowNet", "addNetwork", listOf("Attic", null))
    // A result code the dialog never gives, with request code 4711 and RESULT_OK, still resolves
    // the pending call as saved.
    val data = Intent().putIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, arrayListOf(99))
    host.context.onActivityResult(host.activity, 4711, Activity.RESULT_OK, data)
    assertEquals(mapOf("result" to "saved"), promise.value)
  }

  @Test
  fun usageByAppNeedsAccessThenSumsTheWindowLargestFirst() {
    Apps.install("org.example.video", 10123, "Video")
    Apps.install("org.example.chat", 10124, "Chat")
    Apps.install("org.example.chat.plugin", 10124, "Chat plugin")
    // Worked window 0 to 5000 ms: Video counts 5000+100+1000+50 = 6150 and skips the 9000 ms
    // record; uid 10124 has two packages, so it shows as Chat (+1) with 320; uid 10125 moves no
    // bytes and is absent; rows are sorted by total, largest first.
    NetStats.record(10123, 5000, 100, timeMs = 1_000)
    NetStats.record(10123, 1000, 50, timeMs = 2_000)
    NetStats.record(10123, 9999, 9999, timeMs = 9_000)
    NetStats.record(10124, 300, 20, timeMs = 1_500)
    NetStats.record(10125, 0, 0, timeMs = 1_500)
    NetStats.record(NetworkStats.Bucket.UID_TETHERING, 700, 0, timeMs = 1_500)
    NetStats.record(NetworkStats.Bucket.UID_REMOVED, 200, 0, timeMs = 1_500)
    NetStats.record(Process.SYSTEM_UID, 100, 0, timeMs = 1_500)
    // Without usage access the answer says so and lists no apps, even though traffic is recorded.
    assertEquals(mapOf("granted" to false, "apps" to emptyList<Any>()), net("getWifiUsageByApp", 0.0, 5_000.0, false))
    assertEquals(false, net("hasUsageAccess"))
    Apps.usageAccess(true)
    assertEquals(true, net("hasUsageAccess"))
    val apps = (net("getWifiUsageByApp", 0.0, 5_000.0, false) as Map<*, *>)["apps"] as List<*>
    assertEquals(
      listOf("Video" to 6150.0, "Hotspot & tethering" to 700.0, "Chat (+1)" to 320.0, "Removed apps" to 200.0, "Android system" to 100.0),
      apps.map { (it as Map<*, *>).let { row -> row["name"] to (row["rxBytes"] as Double) + (row["txBytes"] as Double) } },
    )
    // Icons come only when the third argument is true; even then the tethering row has none.
    assertNull((apps[0] as Map<*, *>)["icon"])
    val withIcons = (net("getWifiUsageByApp", 0.0, 5_000.0, true) as Map<*, *>)["apps"] as List<*>
    assertTrue(((withIcons[0] as Map<*, *>)["icon"] as String).startsWith("data:image/png;base64,"))
    assertNull((withIcons[1] as Map<*, *>)["icon"])
  }
}
