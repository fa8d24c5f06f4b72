package app.pingflow.example

import android.content.Intent
import expo.modules.splashscreen.SplashScreenOptions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start: brings up the example host under Robolectric and reads calls from standard input,
 * one JSON array a line, e.g. ["PingflowNet","setCache","k","v"], or
 * ["SplashScreenOptions", {...}] to fill that record through its descriptor. It prints each result (or the
 * rejection's code and message), each event with its body and each activity a module starts.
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
    host.context.onEvent = { module, name, body ->
      val json = JSONObject()
      body?.keySet()?.forEach { json.put(it, body.get(it)) }
      say("event $module.$name $json")
    }
    say("ready")
    while (true) {
      val line = readLine() ?: break
      if (line.isBlank()) continue
      try {
        val call = JSONArray(line)
        if (call.getString(0) == "SplashScreenOptions") {
          val values = call.getJSONObject(1).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
          say(JSONObject(fillRecord(SplashScreenOptions(), values)).toString())
          continue
        }
        val args = (2 until call.length()).map { call.get(it) }.map { if (it == JSONObject.NULL) null else it }
        val promise = host.context.call(call.getString(0), call.getString(1), args)
        if (!promise.await(60_000)) say("no answer yet") else if (promise.isRejected) {
          say("rejected ${promise.code}: ${promise.message}")
        } else say(show(promise.value))
      } catch (e: Exception) {
        say("bad line: ${e.message}")
      }
      startedActivities()
    }
    host.context.destroy()
  }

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
