/*
 * Sends text on the WebSocket stored under id. An unknown id or a send that throws resolves false
 * instead of rejecting the promise.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class SendWsTextTask(
  private val module: PingflowTvModule,
  private val id: String,
  private val promise: Promise,
  private val text: String,
) : () -> Unit {
  override fun invoke() {
    val ws = module.conns[id]
    if (ws == null) { promise.resolve(false); return }
    try { ws.sendText(text); promise.resolve(true) }
    catch (_: Throwable) { promise.resolve(false) }
  }
}
