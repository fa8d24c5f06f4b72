/*
 * Removes the connection stored under id, closes it if present, and resolves true even when none
 * existed.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class CloseWsTask(
  private val module: PingflowTvModule,
  private val id: String,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    module.conns.remove(id)?.close()
    promise.resolve(true)
  }
}
