/*
 * Calls module.ssdp with the timeout and resolves its result list; any failure resolves an empty
 * list instead of rejecting.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class SsdpDiscoverTask(
  private val promise: Promise,
  private val module: PingflowTvModule,
  private val timeoutMs: Int,
) : () -> Unit {
  override fun invoke() {
    try {
      promise.resolve(module.ssdp(timeoutMs))
    } catch (e: Throwable) {
      promise.resolve(emptyList<Map<String, Any?>>())
    }
  }
}
