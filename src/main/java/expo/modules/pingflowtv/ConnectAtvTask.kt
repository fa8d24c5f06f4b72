/*
 * Opens the Android TV control TLS socket, replacing any earlier one, stores it on the module, and
 * starts a background thread that runs module.atvReadLoop on it.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise
import kotlin.concurrent.thread

// ─── Android TV Remote v2 control session (TLS, port 6466) ──────────────────

internal class ConnectAtvTask(
  private val module: PingflowTvModule,
  private val ip: String,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      // Close errors on the old socket are ignored so that a stale connection cannot block
      // reconnecting.
      try { module.atvSock?.close() } catch (_: Throwable) {}
      val sock = module.tlsSocket(ip, 6466, true, 8000)
      module.atvSock = sock
      thread { module.atvReadLoop(sock) }
      promise.resolve(true)
    } catch (e: Throwable) {
      // Clearing the field lets the send tasks see that no socket is connected after a failed
      // connect.
      module.atvSock = null
      promise.reject("ATV_CONNECT", e.message ?: e.toString(), e)
    }
  }
}
