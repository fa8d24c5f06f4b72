package expo.modules.pingflowtv

import app.pingflow.example.Host
import app.pingflow.lan.Tv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PingflowTvRemoteTest {
  private val host = Host()
  private val tv = Tv()

  @After
  fun tearDown() {
    host.context.destroy()
    tv.close()
  }

  private fun call(function: String, vararg args: Any?) = host.call("PingflowTv", function, *args)

  // The next onAtvEvent of that type; a time-out fails.
  private fun atvEvent(type: String) = generateSequence { host.nextEvent("onAtvEvent") }.first { it.body["type"] == type }

  /**
   * atvPairStart makes the Tv show its code, which atvPairFinish must echo; only then does
   * atvConnect work, and its first event is ready.
   */
  private fun pairAndConnect() {
    assertEquals(true, call("atvPairStart", "127.0.0.1").value)
    assertEquals(true, call("atvPairFinish", tv.code!!).value)
    assertEquals(true, call("atvConnect", "127.0.0.1").value)
    assertEquals("ready", host.nextEvent("onAtvEvent")!!.body["type"])
  }

  @Test
  fun pairingAcceptsOnlyTheShownCodeAndKeepsThePairingOpenUntilThen() {
    // Finishing before any pairing has started rejects with ATV_PAIR.
    assertEquals("ATV_PAIR", call("atvPairFinish", "A1B2C3").code)
    assertEquals(true, call("atvPairStart", "127.0.0.1").value)
    val code = tv.code!!
    // Flips the lowest bit of the first hex byte, so a code starting A1 becomes a0 followed by the
    // same rest.
    val wrongFirstByte = "%02x".format(code.substring(0, 2).toInt(16) xor 1) + code.substring(2)
    assertEquals("ATV_PAIR", call("atvPairFinish", wrongFirstByte).code)
    // Wrong and short codes reject without ending the pairing, since the right code still succeeds
    // afterwards.
    assertEquals("ATV_PAIR", call("atvPairFinish", "12345").code)
    // Lowercase hex, spaces between bytes and blanks around the code are all accepted.
    assertEquals(true, call("atvPairFinish", " ${code.lowercase().chunked(2).joinToString(" ")} ").value)
    assertEquals(true, call("atvConnect", "127.0.0.1").value)
    assertEquals("ready", host.nextEvent("onAtvEvent")!!.body["type"])
  }

  @Test
  fun aClientTheTvHasNotPairedIsRefused() {
    val connect = call("atvConnect", "127.0.0.1")
    // Connecting either rejects with ATV_CONNECT or resolves and is followed by closed; in both
    // cases no session remains for atvKey.
    assertTrue(connect.code == "ATV_CONNECT" || host.nextEvent("onAtvEvent")!!.body["type"] == "closed")
    assertEquals(false, call("atvKey", 19, 1).value)
  }

  @Test
  fun theRemoteSessionCarriesKeysTextAndLinksUntilDisconnected() {
    pairAndConnect()
    // The first field-1 message the Tv gets carries Tv.FEATURES masked with 0x267.
    assertEquals(Tv.FEATURES and 0x267, tv.next(1)!!.body[1]!![0])
    assertEquals("ime", host.nextEvent("onAtvEvent")!!.body["type"])
    assertEquals(1L, tv.next(9)!!.body[1]!![0])
    assertEquals(true, call("atvKey", 19, 1).value)
    assertEquals("key 19 direction 1", tv.next(10).toString())
    assertEquals(true, call("atvText", "héllo").value)
    // The text goes out as a batch edit using the counter and field the Tv gave.
    assertEquals("IME batch edit \"héllo\" counter ${Tv.IME_COUNTER} field ${Tv.IME_FIELD}", tv.next(21).toString())
    assertEquals(true, call("atvLaunch", "https://www.example.org/watch").value)
    assertEquals("app link https://www.example.org/watch", tv.next(90).toString())
    // After disconnect, keys, text and links all answer false instead of rejecting.
    assertEquals(true, call("atvDisconnect").value)
    assertEquals(false, call("atvKey", 19, 1).value)
    assertEquals(false, call("atvText", "x").value)
    assertEquals(false, call("atvLaunch", "https://www.example.org/").value)
  }

  @Test
  fun theTvDroppingTheSessionSendsClosed() {
    pairAndConnect()
    // The Tv ending the session on its side makes the module send closed.
    tv.dropSessions()
    atvEvent("closed")
    assertEquals(false, call("atvKey", 19, 1).value)
  }
}
