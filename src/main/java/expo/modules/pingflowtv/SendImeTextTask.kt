/*
 * Sends typed text to the TV over the shared control socket, tagged with the module's imeCounter
 * and imeField values. It resolves false when there is no socket, when the text is empty, or when
 * the write fails.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

internal class SendImeTextTask(
  private val module: PingflowTvModule,
  private val text: String,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    val sock = module.atvSock
    if (sock == null || text.isEmpty()) {
      promise.resolve(false)
      return
    }
    try {
      // The length in UTF-16 units fills both fields 1 and 2, so "abc" writes 3 twice.
      val n = text.length.toLong()
      val msg =
        ProtoWriter()
          .int64Field(1, n)
          .int64Field(2, n)
          .str(3, text)
      val eti =
        ProtoWriter().int32Field(1, 1).msg(2, msg)
      val remote =
        ProtoWriter()
          .msg(21, ProtoWriter()
            .int64Field(1, module.imeCounter)
            .int64Field(2, module.imeField)
            .msg(3, eti))
          .build()
      // Locks on the same socket as the other send tasks so that their frames cannot interleave.
      synchronized(sock) {
        writeFrame(sock.getOutputStream(), remote)
      }
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }
}
