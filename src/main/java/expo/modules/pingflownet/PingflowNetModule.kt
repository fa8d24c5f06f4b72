/*
 * Exposes an Expo module to JavaScript that reports Wi-Fi state, opens Wi-Fi and usage-access
 * settings, adds networks, binds process traffic to the Wi-Fi transport, totals per-app Wi-Fi
 * traffic and keeps a small string cache in shared preferences. The shared wifiNetwork helper
 * picks the Wi-Fi network used by the state, bind, gateway and IP functions. On Android 11+,
 * addNetwork stores its promise in pendingAdd and leaves it unresolved until OnActivityResult
 * resolves it. bindToWifi registers the lossWatch callback before binding, so losing that network
 * unbinds the process.
 */
package expo.modules.pingflownet

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.net.Inet4Address

// Name of the shared preferences file used as the network cache.
private const val PREFS = "pingflow_net_cache"

// Request code for the system "add network" dialog.
private const val REQUEST_ADD_NETWORK = 4711

/**
 * Pingflow native bridge.
 *
 * Wi-Fi state, binding the process to the Wi-Fi network, adding networks,
 * per-app Wi-Fi usage and a small key/value cache.
 */
class PingflowNetModule : Module() {

  /**
   * Read on each access, so a lost React context makes the calling function throw ReactContextLost
   * instead of using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val connectivity: ConnectivityManager
    get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Fetched through the application context rather than the React context.
   */
  @Suppress("DEPRECATION")
  private val wifiManager: WifiManager
    get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

  // Unbinds the process when the Wi-Fi network it is bound to is lost; registered once.
  private var lossWatch: ConnectivityManager.NetworkCallback? = null

  // Promise of the add-network dialog, resolved in OnActivityResult.
  private var pendingAdd: Promise? = null

  override fun definition() = ModuleDefinition {
    // JavaScript finds the module under this name.
    Name("PingflowNet")

    // ── Read ──────────────────────────────────────────────────────────────────

    Function("getWifiState") {
      val conn = connectivity
      val network = wifiNetwork()
      // caps is null when there is no Wi-Fi network, so validated and captive become false through
      // the == true checks.
      val caps = network?.let { conn.getNetworkCapabilities(it) }
      // isDefault separates an attached Wi-Fi from the one carrying default traffic: with Wi-Fi up
      // but mobile data active, connected is true and isDefault is false.
      mapOf(
        "enabled" to wifiManager.isWifiEnabled,
        "connected" to (network != null),
        "ssid" to currentSsid(),
        "validated" to (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
        "captive" to (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true),
        "isDefault" to (network != null && network == conn.activeNetwork),
        "bound" to (conn.boundNetworkForProcess != null),
        "sdk" to Build.VERSION.SDK_INT,
      )
    }

    Function("openWifiPanel") {
      // On Android 10+ this opens the Wi-Fi settings panel; older versions open the full Wi-Fi
      // settings screen.
      val panel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        Intent(Settings.Panel.ACTION_WIFI)
      else
        Intent(Settings.ACTION_WIFI_SETTINGS)
      // The React context is not an Activity, so the intent needs FLAG_ACTIVITY_NEW_TASK to start.
      panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(panel)
      true
    }

    // Returns the result of legacySetWifi, which is false on Android 10+.
    Function("setWifiEnabled") { enabled: Boolean ->
      // Turning Wi-Fi on or off directly is not permitted on Android 10+.
      legacySetWifi(enabled)
    }

    // ── Add network ───────────────────────────────────────────────────────────

    AsyncFunction("addNetwork") { ssid: String, password: String?, promise: Promise ->
      val pass = password?.takeIf { it.isNotEmpty() }
      try {
        when {
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
            // pendingAdd holds only one promise, so a second call while the dialog is open gets
            // "busy" rather than overwriting the first promise and leaving it unresolved.
            if (pendingAdd != null) {
              promise.resolve(mapOf("result" to "busy"))
              return@AsyncFunction
            }
            val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
            // pass is null for both a null and an empty password, so either one builds an
            // open-network suggestion.
            if (pass != null) builder.setWpa2Passphrase(pass)

            // Opens the system dialog for saving the network; the outcome arrives
            // in OnActivityResult.
            val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS).apply {
              putParcelableArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_LIST,
                arrayListOf(builder.build()),
              )
            }
            // Stored before the dialog starts so OnActivityResult can find it; if starting throws,
            // for example with no current activity, the catch block clears it again.
            pendingAdd = promise
            appContext.throwingActivity.startActivityForResult(intent, REQUEST_ADD_NETWORK)
          }

          // Only Android 10 reaches this branch, because 11+ matched above.
          Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
            // No add-network dialog on Android 10; suggest the network instead.
            val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
            if (pass != null) builder.setWpa2Passphrase(pass)

            @Suppress("DEPRECATION")
            val status = wifiManager.addNetworkSuggestions(listOf(builder.build()))
            // A duplicate suggestion counts as "suggested". The raw status code is returned
            // alongside the result.
            promise.resolve(
              mapOf(
                "result" to if (
                  status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ||
                  status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE
                ) "suggested" else "failed",
                "status" to status,
              ),
            )
          }

          else -> {
            // Below Android 10: add and enable the network directly.
            promise.resolve(mapOf("result" to legacyConnect(ssid, pass)))
          }
        }
      } catch (throwable: Throwable) {
        // Clearing here keeps a failure after pendingAdd was set from leaving every later call
        // stuck on "busy". Errors are resolved rather than rejected, so JavaScript always receives
        // a result map.
        pendingAdd = null
        promise.resolve(
          mapOf(
            "result" to "failed",
            "error" to (throwable.message ?: throwable.toString()),
          ),
        )
      }
    }

    // Activity result for the add dialog.
    OnActivityResult { _, payload ->
      if (payload.requestCode != REQUEST_ADD_NETWORK) return@OnActivityResult
      // Results for this request code that arrive with no pending promise are ignored.
      val promise = pendingAdd ?: return@OnActivityResult
      pendingAdd = null

      val userApproved = payload.resultCode == Activity.RESULT_OK
      // Used when no per-network status can be read: RESULT_OK gives "saved", anything else gives
      // "cancelled".
      val fallback = if (userApproved) "saved" else "cancelled"
      val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
          // Only one suggestion was sent, so only the first entry of the result list is read.
          val status =
            payload.data?.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)?.firstOrNull()
          when (status) {
            Settings.ADD_WIFI_RESULT_ALREADY_EXISTS -> "already"
            Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED -> "failed"
            Settings.ADD_WIFI_RESULT_SUCCESS -> "saved"
            else -> fallback
          }
        } catch (_: Throwable) {
          fallback
        }
      } else {
        fallback
      }
      promise.resolve(mapOf("result" to result))
    }

    // ── Bind routing to wifi ──────────────────────────────────────────────────

    Function("bindToWifi") {
      // Returns false when there is no Wi-Fi network. Otherwise it starts the loss watch, then
      // returns what bindProcessToNetwork reports.
      val network = wifiNetwork() ?: return@Function false
      watchWifiLoss()
      connectivity.bindProcessToNetwork(network)
    }

    Function("getWifiGateway") {
      try {
        // Uses the gateway of the first default route that has one. Returns null when there is no
        // Wi-Fi network, no link properties or any exception.
        val network = wifiNetwork() ?: return@Function null
        connectivity.getLinkProperties(network)
          ?.routes
          ?.firstOrNull { it.isDefaultRoute && it.gateway != null }
          ?.gateway?.hostAddress
      } catch (_: Throwable) {
        null
      }
    }

    Function("getWifiIp") {
      try {
        val network = wifiNetwork() ?: return@Function null
        // Takes the first IPv4 address and skips IPv6 addresses.
        connectivity.getLinkProperties(network)
          ?.linkAddresses
          ?.map { it.address }
          ?.firstOrNull { it is Inet4Address }
          ?.hostAddress
      } catch (_: Throwable) {
        null
      }
    }

    Function("unbind") {
      // Binding to null clears the process binding. lossWatch stays registered.
      connectivity.bindProcessToNetwork(null)
    }

    // ── App usage ─────────────────────────────────────────────────────────────

    Function("hasUsageAccess") {
      // Same check as the private hasUsageAccess helper. Only MODE_ALLOWED counts, so MODE_DEFAULT
      // reads as no access.
      try {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ops.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
          )
        } else {
          @Suppress("DEPRECATION")
          ops.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
          )
        }
        mode == AppOpsManager.MODE_ALLOWED
      } catch (_: Throwable) {
        false
      }
    }

    Function("openUsageAccessSettings") {
      val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android 10 the intent targets this package's entry directly.
        intent.data = Uri.parse("package:${context.packageName}")
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(intent)
      } catch (_: Throwable) {
        // Fall back to the plain usage-access screen if the package-scoped form fails.
        context.startActivity(
          Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
      true
    }

    // Wi-Fi traffic per app between startMs and endMs, largest first.
    AsyncFunction("getWifiUsageByApp") { startMs: Double, endMs: Double, withIcons: Boolean ->
      if (!hasUsageAccess()) {
        // Without usage access, returns granted false and an empty list instead of querying.
        return@AsyncFunction mapOf("granted" to false, "apps" to emptyList<Map<String, Any?>>())
      }

      val manager = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
      val byUid = HashMap<Int, LongArray>() // rx, tx
      // Uses a null subscriber ID for the Wi-Fi query. The millisecond bounds come in as
      // JavaScript doubles and are truncated to Long.
      val stats = manager.querySummary(
        ConnectivityManager.TYPE_WIFI, null, startMs.toLong(), endMs.toLong(),
      )
      // One Bucket object is reused, and getNextBucket overwrites it on each pass, so its values
      // are read before the next call.
      val bucket = NetworkStats.Bucket()
      while (stats.hasNextBucket()) {
        stats.getNextBucket(bucket)
        // A summary can return several buckets for one UID, so they are summed. For example,
        // buckets for UID 10100 with rx 100 and rx 300 give slot[0] = 400.
        val slot = byUid.getOrPut(bucket.uid) { LongArray(2) }
        slot[0] += bucket.rxBytes
        slot[1] += bucket.txBytes
      }
      stats.close()

      val pm = context.packageManager
      // Drops UIDs whose rx plus tx total is zero or less.
      val apps = byUid.mapNotNull { (uid, bytes) ->
        if (bytes[0] + bytes[1] <= 0) return@mapNotNull null

        var packageName: String? = null
        val name: String
        var icon: String?

        when (uid) {
          // Negative UIDs are synthetic buckets, not packages, so they have no row
          // in PackageManager.
          NetworkStats.Bucket.UID_TETHERING -> {
            name = "Hotspot & tethering"
            icon = null
          }
          NetworkStats.Bucket.UID_REMOVED -> {
            name = "Removed apps"
            icon = null
          }
          // UID 0 and the system UID are merged under one label.
          0, Process.SYSTEM_UID -> {
            name = "Android system"
            icon = null
          }
          else -> {
            // A shared UID can map to several packages; the first one names the row.
            val owning = pm.getPackagesForUid(uid)
            packageName = owning?.firstOrNull()
            var label = packageName ?: "App $uid"
            icon = null
            if (packageName != null) {
              try {
                val info = pm.getApplicationInfo(packageName, 0)
                label = pm.getApplicationLabel(info).toString()
                // One UID can stand for several packages.
                val extra = (owning?.size ?: 1) - 1
                if (extra > 0) label = "$label (+$extra)"
                if (withIcons) icon = iconBase64(pm, packageName)
              } catch (_: PackageManager.NameNotFoundException) {
                // Keep the row, labelled by package name.
              }
            }
            name = label
          }
        }

        // Byte counts are sent as Double because JavaScript numbers are doubles. The list is then
        // sorted by rx plus tx, largest first.
        mapOf(
          "uid" to uid,
          "packageName" to packageName,
          "name" to name,
          "rxBytes" to bytes[0].toDouble(),
          "txBytes" to bytes[1].toDouble(),
          "icon" to icon,
        )
      }.sortedByDescending { (it["rxBytes"] as Double) + (it["txBytes"] as Double) }

      mapOf(
        "granted" to true,
        "apps" to apps,
      )
    }

    // ── Cache ─────────────────────────────────────────────────────────────────
    // Small key/value store in SharedPreferences; a null value removes the key.

    Function("setCache") { key: String, value: String? ->
      val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      // A null value removes the key rather than storing null.
      if (value == null) edit.remove(key) else edit.putString(key, value)
      // apply updates the in-memory preferences at once and writes to disk in the background, so
      // getCache sees the new value immediately.
      edit.apply()
      true
    }

    Function("getCache") { key: String ->
      context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(key, null)
    }
  }

  // ── Helpers ──────────────────────────────────────────────────────────────────

  // Below Android 10: reuse or add a configured network, then enable it.
  @Suppress("DEPRECATION")
  private fun legacyConnect(ssid: String, password: String?): String {
    val manager = wifiManager
    if (!manager.isWifiEnabled) manager.setWifiEnabled(true)

    // WifiConfiguration stores plain SSIDs in quotes, so Home becomes "Home" with quotes, both for
    // matching and for the new profile.
    val quoted = "\"$ssid\""

    // Reuse an existing profile when there is one.
    val existing = try {
      // Reading configuredNetworks can throw SecurityException; that case, like no match, gives
      // -1.
      manager.configuredNetworks.orEmpty().firstOrNull { it.SSID == quoted }?.networkId ?: -1
    } catch (_: SecurityException) {
      -1
    }

    // An existing profile is reused as it is, so a different password is not applied to it.
    // addNetwork returns -1 on failure.
    val netId = existing.takeIf { it != -1 } ?: run {
      val conf = WifiConfiguration().apply {
        SSID = quoted
        if (password == null) {
          // No password means an open network with KeyMgmt.NONE; otherwise the password is quoted
          // as a WPA passphrase.
          allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
          preSharedKey = "\"$password\""
        }
      }
      manager.addNetwork(conf)
    }

    if (netId == -1) return "failed"

    // Disconnects, enables the network with disableOthers set to true, then reconnects. The result
    // depends only on whether enableNetwork accepted the ID.
    manager.disconnect()
    val accepted = manager.enableNetwork(netId, true)
    manager.reconnect()
    return if (accepted) "connected" else "failed"
  }

  // Not permitted from Android 10 on, so report false there.
  @Suppress("DEPRECATION")
  private fun legacySetWifi(enabled: Boolean): Boolean {
    // On Android 10+ this returns false without calling WifiManager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false
    return wifiManager.setWifiEnabled(enabled)
  }

  // ── Wifi transport, not "the network with an IP address" ──────────────────
  // The network with the Wi-Fi transport, which need not be the default network.
  private fun wifiNetwork(): Network? =
    connectivity.allNetworks.firstOrNull { network ->
      connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

  // When the Wi-Fi network the process is bound to is lost, unbind the process.
  private fun watchWifiLoss() {
    if (lossWatch != null) return
    try {
      val manager = connectivity
      val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
          try {
            // Unbinds only when the lost network is the bound one, so losing some other Wi-Fi
            // network leaves the binding in place.
            if (manager.boundNetworkForProcess == network) {
              manager.bindProcessToNetwork(null)
            }
          } catch (_: Throwable) {
          }
        }
      }
      manager.registerNetworkCallback(
        NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
        callback,
      )
      // Set only after registration succeeds. If registration throws, lossWatch stays null and the
      // next bindToWifi tries again.
      lossWatch = callback
    } catch (_: Throwable) {
    }
  }

  /**
   * Strips surrounding quotes and maps empty or placeholder SSIDs, and any exception, to null.
   */
  @Suppress("DEPRECATION")
  private fun currentSsid(): String? {
    return try {
      wifiManager.connectionInfo?.ssid
        ?.trim()
        ?.removePrefix("\"")
        ?.removeSuffix("\"")
        ?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" && it != "0x" }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Gates getWifiUsageByApp. Any exception counts as no access.
   */
  private fun hasUsageAccess(): Boolean {
    return try {
      val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ops.unsafeCheckOpNoThrow(
          AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
        )
      } else {
        @Suppress("DEPRECATION")
        ops.checkOpNoThrow(
          AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
        )
      }
      mode == AppOpsManager.MODE_ALLOWED
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Returns the app icon as a 72×72 PNG data URI, or null on any failure.
   */
  private fun iconBase64(pm: PackageManager, packageName: String): String? {
    return try {
      val drawable = pm.getApplicationIcon(packageName)
      val size = 72
      val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      // Without bounds the drawable would not fill the bitmap, so it is scaled to the full 72×72
      // area.
      drawable.setBounds(0, 0, size, size)
      drawable.draw(canvas)
      val stream = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
      "data:image/png;base64," +
        Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    } catch (_: Throwable) {
      null
    }
  }
}
