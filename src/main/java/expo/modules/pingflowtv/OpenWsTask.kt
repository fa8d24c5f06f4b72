/*
 * Opens a WebSocket under an id, first closing and removing any connection already stored under
 * that id.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

// ─── WebSocket ──────────────────────────────────────────────────────────────

internal class OpenWsTask(
  private val module: PingflowTvModule,
  private val id: String,
  private val url: String,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      module.conns.remove(id)?.close()
      val ws = module.Ws(id, url)
      ws.open()
      // The socket is stored only after open returns, so a failed open leaves no entry and
      // SendWsTextTask resolves false.
      module.conns[id] = ws
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.reject("WS_OPEN", e.message ?: e.toString(), e)
    }
  }
}
