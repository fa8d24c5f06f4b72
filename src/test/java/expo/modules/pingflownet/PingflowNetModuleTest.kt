package expo.modules.pingflownet

import app.pingflow.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PingflowNetModuleTest {
  private val host = Host()

  private fun net(function: String, vararg args: Any?) = host.call("PingflowNet", function, *args).value

  @Test
  fun cacheKeepsAValueUntilNullRemovesIt() {
    assertEquals(true, net("setCache", "k", "v"))
    assertEquals("v", net("getCache", "k"))
    net("setCache", "k", null)
    assertNull(net("getCache", "k"))
  }
}
