/*
 * Sends the link string in field 1 of message field 90 over the control socket, locking on the
 * socket like the other send tasks. It resolves false when not connected or when the write fails.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class SendLinkTask(
  private val module: PingflowTvModule,
  private val promise: Promise,
  private val link: String,
) : () -> Unit {
  override fun invoke() {
    val sock = module.atvSock
    if (sock == null) {
      promise.resolve(false)
      return
    }
    try {
      val remote = ProtoWriter()
        .msg(90, ProtoWriter().str(1, link))
        .build()
      synchronized(sock) {
        writeFrame(sock.getOutputStream(), remote)
      }
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }
}
