/*
 * Calls module.mdns with the service type and timeout and resolves its result; any failure
 * resolves an empty list instead of rejecting.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class MdnsDiscoverTask(
  private val promise: Promise,
  private val module: PingflowTvModule,
  private val type: String,
  private val timeoutMs: Int,
) : () -> Unit {
  override fun invoke() {
    try {
      promise.resolve(module.mdns(type, timeoutMs))
    } catch (e: Throwable) {
      promise.resolve(emptyList<Map<String, Any?>>())
    }
  }
}
