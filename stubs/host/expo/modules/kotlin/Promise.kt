// Stand-in for the Expo modules runtime's Promise (expo-modules-core is a host program that can't
// be had here): a module settles it once; the host waits for the outcome.
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  val isRejected get() = code != null

  fun resolve(value: Any?) = settle { this.value = value }

  fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message ?: cause?.toString()
  }

  private fun settle(set: () -> Unit) {
    synchronized(this) {
      if (settled.count == 0L) return
      set()
      settled.countDown()
    }
  }

  /** The host's side: waits until the module settles this promise; false on a time-out. */
  fun await(timeoutMs: Long): Boolean = settled.await(timeoutMs, TimeUnit.MILLISECONDS)
}
