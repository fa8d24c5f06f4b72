package app.pingflow.example

import android.app.Activity
import android.os.Bundle
import app.pingflow.lan.AddNetworkDialog
import app.pingflow.lan.AndroidKeyStore
import app.pingflow.lan.Apps
import app.pingflow.lan.NetStats
import app.pingflow.lan.Wifi
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** An event a module sent: module name, event name and its body. */
data class Event(val module: String, val name: String, val body: Map<String, Any?>)

/**
 * The host's part, as the Expo runtime does it: registers each module that
 * expo-module.config.json lists with an app context (the application plus an activity), and
 * brings up the stand-in LAN (no Wi-Fi yet, the netstats service).
 */
class Host {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context = AppContext(RuntimeEnvironment.getApplication(), activity)
  val events = LinkedBlockingQueue<Event>()
  /** Where each event goes; by default onto [events]. */
  var onEvent: (Event) -> Unit = { events.add(it) }
  val dialog = AddNetworkDialog(context, activity)

  init {
    // Installing the app grants the permissions its manifest asks for.
    val manifest = File("src/main/AndroidManifest.xml").readText()
    val permissions = Regex("uses-permission android:name=\"([^\"]+)\"").findAll(manifest).map { it.groupValues[1] }
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.toList().toTypedArray())
    AndroidKeyStore.install()
    // SSDP searches go to the stand-in LAN's responder on this machine.
    System.setProperty("pingflow.ssdp.address", "127.0.0.1")
    Apps.usageAccess(false)
    Wifi.down()
    NetStats.register()
    context.onEvent = { module, name, body -> onEvent(Event(module, name, toMap(body))) }
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until modules.length()) {
      context.register(Class.forName(modules.getString(i)).getDeclaredConstructor().newInstance() as Module)
    }
  }

  /** Calls a module's function with JavaScript values and waits for its promise. */
  fun call(module: String, function: String, vararg args: Any?): Promise =
    context.call(module, function, args.toList()).also { it.await(30_000) }

  /** The next event with that name, waiting up to [timeoutMs]; events before it are dropped. */
  fun nextEvent(name: String, timeoutMs: Long = 10_000): Event? {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      val e = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return null
      if (e.name == name) return e
    }
  }

  private fun toMap(body: Bundle?): Map<String, Any?> = body?.keySet()?.associateWith { body.get(it) } ?: emptyMap()
}
