/*
 * Closes the shared control socket, ignoring close errors, then clears it so that send tasks
 * resolve false; the promise always resolves true.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class DisconnectAtvTask(
  private val module: PingflowTvModule,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try { module.atvSock?.close() } catch (_: Throwable) {}
    module.atvSock = null
    promise.resolve(true)
  }
}
