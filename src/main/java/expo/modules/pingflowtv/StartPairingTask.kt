package expo.modules.pingflowtv

import expo.modules.kotlin.Promise

// ─── Android TV Remote v2 pairing (TLS, port 6467) ──────────────────────────
//
// Steps: send pairing request (10), read ack (11), send options (20), read
// options (20), send configuration (30), read configuration ack (31). The
// code shown on the TV is then checked by FinishPairingTask.

internal class StartPairingTask(
  private val module: PingflowTvModule,
  private val ip: String,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      // A new attempt drops any earlier pairing socket and ignores close errors.
      try { module.pairSock?.close() } catch (_: Throwable) {}
      val sock = module.tlsSocket(ip, 6467, true, 8000)
      module.pairSock = sock
      val out = sock.getOutputStream()
      val iin = sock.getInputStream()
      // Each handshake read below waits at most 15 s.
      sock.soTimeout = 15000
      writeFrame(out, module.outer()
        .msg(10, ProtoWriter().str(1, "atvremote").str(2, "PingFlow"))
        .build())
      module.expect(readFrame(iin), 11)
      val pe = ProtoWriter().int32Field(1, 3).int32Field(2, 6)
      writeFrame(out, module.outer()
        .msg(20, ProtoWriter().msg(1, pe).int32Field(3, 1))
        .build())
      module.expect(readFrame(iin), 20)
      writeFrame(out, module.outer()
        .msg(30, ProtoWriter()
          .msg(1, ProtoWriter().int32Field(1, 3).int32Field(2, 6))
          .int32Field(2, 1))
        .build())
      module.expect(readFrame(iin), 31)
      // Clearing the timeout lets the socket idle while the user reads the code; FinishPairingTask
      // sets it again.
      sock.soTimeout = 0
      promise.resolve(true)
    } catch (e: Throwable) {
      // After a failure the socket is closed and cleared, so FinishPairingTask rejects.
      try { module.pairSock?.close() } catch (_: Throwable) {}
      module.pairSock = null
      promise.reject("ATV_PAIR", e.message ?: e.toString(), e)
    }
  }
}
