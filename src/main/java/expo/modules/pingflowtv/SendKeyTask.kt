/*
 * Writes one key event, made of keyCode and direction, as a framed message on the shared control
 * socket. It resolves true once written and false when there is no socket or the write throws.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class SendKeyTask(
  private val module: PingflowTvModule,
  private val promise: Promise,
  private val keyCode: Int,
  private val direction: Int,
) : () -> Unit {
  override fun invoke() {
    // Reading atvSock once keeps the null check and the write on the same socket object.
    val sock = module.atvSock
    if (sock == null) {
      promise.resolve(false)
      return
    }
    try {
      val remote = ProtoWriter()
        .msg(10, ProtoWriter()
          .int64Field(1, keyCode.toLong())
          .int64Field(2, direction.toLong()))
        .build()
      // Serialize writes on the shared control socket.
      synchronized(sock) {
        writeFrame(sock.getOutputStream(), remote)
      }
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }
}
