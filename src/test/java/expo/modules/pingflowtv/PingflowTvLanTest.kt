package expo.modules.pingflowtv

import app.pingflow.example.Host
import app.pingflow.lan.Ssdp
import app.pingflow.lan.Tv
import app.pingflow.lan.WsEcho
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PingflowTvLanTest {
  private val host = Host()
  /**
   * The port number comes from a ServerSocket that is opened on port 0 and closed at once.
   */
  private val ws = WsEcho(ServerSocket(0).use { it.localPort })
  private val url = "ws://127.0.0.1:${ws.port}/"

  @After
  fun tearDown() {
    host.context.destroy()
    ws.stop()
  }

  private fun call(function: String, vararg args: Any?) = host.call("PingflowTv", function, *args)

  /**
   * Waits for the next onWsMessage, dropping other events, checks its id and gives its data.
   */
  private fun message(id: String) = host.nextEvent("onWsMessage")!!.body.also { assertEquals(id, it["id"]) }["data"]

  @Test
  fun ssdpFindsEachDeviceAndTypeOnce() {
    // With no responder running, a 300 ms search finds nothing.
    assertEquals(emptyList<Any>(), call("ssdpDiscover", 300.0).value)
    Ssdp().use {
      val found = call("ssdpDiscover", 1000.0).value as List<*>
      // List equality pins one row for each device and type, in Ssdp.LAN order, with usn built as
      // uuid::type.
      assertEquals(
        Ssdp.LAN.flatMap { d -> d.types.map { mapOf("ip" to "127.0.0.1", "location" to d.location, "st" to it, "server" to d.server, "usn" to "${d.uuid}::$it") } },
        found,
      )
    }
  }

  @Test
  fun mdnsFindsTheServicesAnnouncedForTheType() {
    Tv().use {
      assertEquals(
        listOf(mapOf("name" to "Stand-in TV", "host" to "127.0.0.1", "port" to 6466, "attrs" to mapOf("model" to "Stand-in TV"))),
        call("mdnsDiscover", "_androidtvremote2._tcp", 200.0).value,
      )
      assertEquals(emptyList<Any>(), call("mdnsDiscover", "_googlecast._tcp", 200.0).value)
    }
  }

  @Test
  fun aWebSocketEchoesUntilClosed() {
    assertEquals(true, call("wsOpen", "a", url).value)
    assertEquals(true, call("wsSend", "a", "hello").value)
    assertEquals("hello", message("a"))
    assertEquals(true, call("wsClose", "a").value)
    assertEquals("a", host.nextEvent("onWsClose")!!.body["id"])
    assertEquals(false, call("wsSend", "a", "gone").value)
  }

  @Test
  fun framesArriveWholeAndPingsAreAnswered() {
    call("wsOpen", "a", url)
    // The echo comes back as one message without the fragments: prefix, so the client has joined
    // the pieces.
    call("wsSend", "a", "fragments:a message in pieces")
    assertEquals("a message in pieces", message("a"))
    call("wsSend", "a", "ping")
    assertEquals("ping", message("a"))
    // The pong goes out on another thread, so the count is polled for up to 5 seconds, and exactly
    // one must arrive.
    val deadline = System.currentTimeMillis() + 5_000
    while (ws.pongs.get() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(1, ws.pongs.get())
  }

  @Test
  fun aRefusedUpgradeRejectsAndLeavesNoConnection() {
    // The /refuse path fails the upgrade; the call rejects with WS_OPEN and leaves no connection
    // under r.
    assertEquals("WS_OPEN", call("wsOpen", "r", "ws://127.0.0.1:${ws.port}/refuse").code)
    assertEquals(false, call("wsSend", "r", "x").value)
  }

  @Test
  fun openingAnIdAgainClosesTheOldConnectionAndDestroyClosesTheRest() {
    call("wsOpen", "a", url)
    call("wsOpen", "b", url)
    // Reopening a closes the old a first, and that close event is the first one seen.
    call("wsOpen", "a", url)
    assertEquals("a", host.nextEvent("onWsClose")!!.body["id"])
    call("wsSend", "a", "still here")
    assertEquals("still here", message("a"))
    host.context.destroy()
    // destroy closes both remaining connections, and no third close follows within 500 ms.
    assertEquals(setOf("a", "b"), setOf(host.nextEvent("onWsClose")!!.body["id"], host.nextEvent("onWsClose")!!.body["id"]))
    assertNull(host.nextEvent("onWsClose", 500))
  }
}
