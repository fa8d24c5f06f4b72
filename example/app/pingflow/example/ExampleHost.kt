package app.pingflow.example

import android.content.Intent
import app.pingflow.lan.Apps
import expo.modules.kotlin.Promise
import app.pingflow.lan.NetStats
import app.pingflow.lan.Ssdp
import app.pingflow.lan.Tv
import app.pingflow.lan.WsEcho
import app.pingflow.lan.Wifi
import expo.modules.splashscreen.SplashScreenOptions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The start: brings up the example host under Robolectric and reads calls from standard input,
 * one JSON array a line, e.g. ["PingflowNet","setCache","k","v"], or
 * ["SplashScreenOptions", {...}] to fill that record through its descriptor. It prints each result (or the
 * rejection's code and message), each event with its body and each activity a module starts.
 * Lines addressed to "lan" set the stand-in devices: ["lan","wifi",ssid,ip,gateway,validated?,
 * captive?], ["lan","wifiLost"], ["lan","app",package,uid,label], ["lan","traffic",uid,rx,tx,
 * timeMs?], ["lan","usageAccess",granted], ["lan","dialog","approve"|"cancel"].
 */
object ExampleHost {
  @JvmStatic
  fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore().run(Session::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
class Session {
  @Test
  fun run() {
    val host = Host()
    host.onEvent = { say("event ${it.module}.${it.name} ${JSONObject(it.body)}") }
    val tv = Tv { say("tv: shows pairing code $it") }
    val ssdp = Ssdp()
    val ws = WsEcho(8765)
    thread(isDaemon = true) {
      // What the TV records, but for its pings' answers.
      while (true) tv.received.take().takeIf { it.field != 9 }?.let { say("tv: got $it") }
    }
    say("ready; WebSocket echo at ws://127.0.0.1:${ws.port}/")
    while (true) {
      val line = readLine() ?: break
      if (line.isBlank()) continue
      try {
        val call = JSONArray(line)
        when (call.getString(0)) {
          "lan" -> lan(host, call)
          "SplashScreenOptions" -> {
            val values = call.getJSONObject(1).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
            say(JSONObject(fillRecord(SplashScreenOptions(), values)).toString())
          }
          else -> {
            val args = (2 until call.length()).map { call.get(it).takeIf { v -> v != JSONObject.NULL } }
            val promise = host.context.call(call.getString(0), call.getString(1), args)
            // A call that waits on a dialog is answered later, once the user answers the dialog.
            val deadline = System.currentTimeMillis() + 60_000
            var opened = false
            while (!promise.await(50) && !opened && System.currentTimeMillis() < deadline) opened = host.dialog.poll()
            if (promise.await(0)) answer("", promise) else pending += call.getString(1) to promise
            startedActivities()
            if (opened) say("dialog open: add network (answer with [\"lan\",\"dialog\",\"approve\"|\"cancel\"])")
          }
        }
      } catch (e: Exception) {
        say("bad line: ${e.message}")
      }
      pending.removeAll { (function, promise) -> promise.await(0).also { if (it) answer("$function: ", promise) } }
    }
    // Events still on their way (a piped file ends right after its last call) arrive before the end.
    Thread.sleep(1000)
    host.context.destroy()
    tv.close()
    ssdp.close()
    ws.stop()
  }

  // Sets the stand-in devices: the phone's state is input.
  private fun lan(host: Host, call: JSONArray) {
    when (call.getString(1)) {
      "wifi" -> Wifi.join(call.getString(2), call.getString(3), call.getString(4), call.optBoolean(5, true), call.optBoolean(6, false))
      "wifiLost" -> Wifi.lose()
      "app" -> Apps.install(call.getString(2), call.getInt(3), call.getString(4))
      "traffic" -> NetStats.record(call.getInt(2), call.getLong(3), call.getLong(4), call.optLong(5, System.currentTimeMillis()))
      "usageAccess" -> Apps.usageAccess(call.getBoolean(2))
      "dialog" -> host.dialog.answer(call.getString(2) == "approve")
      else -> throw IllegalArgumentException("unknown lan line ${call.getString(1)}")
    }
    say("lan: ${call.getString(1)} set")
  }

  private val pending = ArrayList<Pair<String, Promise>>()

  private fun answer(prefix: String, promise: Promise) =
    say(prefix + if (promise.isRejected) "rejected ${promise.code}: ${promise.message}" else show(promise.value))

  private fun startedActivities() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
      val intent: Intent = app.nextStartedActivity ?: break
      say("activity started: ${intent.action}${intent.data?.let { " $it" } ?: ""}")
    }
  }

  private fun show(value: Any?): String = when (value) {
    is String -> value
    else -> JSONObject.wrap(value)?.toString() ?: "null"
  }

  private fun say(text: String) = synchronized(this) { println(text) }
}
