/*
 * Completes pairing on the socket that StartPairingTask stored in module.pairSock. It checks the
 * typed code against a SHA-256 over both RSA public keys, sends that hash to the TV, waits for the
 * reply, and then closes and clears the pairing socket.
 */
package expo.modules.pingflowtv

import expo.modules.kotlin.Promise
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey

internal class FinishPairingTask(
  private val module: PingflowTvModule,
  private val promise: Promise,
  private val code: String,
) : () -> Unit {
  override fun invoke() {
    val sock = module.pairSock
    if (sock == null) {
      promise.reject("ATV_PAIR", "Start pairing first.", null)
      return
    }
    try {
      // Uppercases the input and keeps only hex digits, so " a1-b2c3 " becomes "A1B2C3".
      val hex = code.trim().uppercase().filter { it in "0123456789ABCDEF" }
      if (hex.length != 6) throw Exception("Enter the 6 characters shown on the TV.")
      // Pairing secret = SHA-256( client_mod|exp | server_mod|exp | code[2:] raw bytes )
      // first byte must equal the two typed hex chars.
      val clientPub = module.clientKey().second[0].publicKey as RSAPublicKey
      val serverPub = sock.session.peerCertificates[0].publicKey as RSAPublicKey
      val md = MessageDigest.getInstance("SHA-256")
      md.update(module.unsigned(clientPub.modulus)); md.update(module.unsigned(clientPub.publicExponent))
      md.update(module.unsigned(serverPub.modulus)); md.update(module.unsigned(serverPub.publicExponent))
      md.update(module.hexBytes(hex.substring(2)))
      val secret = md.digest()
      // Masking reads the first digest byte as unsigned, so a byte of -95 becomes 161 and matches
      // a typed "A1".
      if ((secret[0].toInt() and 0xff) != hex.substring(0, 2).toInt(16)) {
        throw Exception("That code doesn't match. Check the code on the TV and try again.")
      }
      // A 15-second read timeout makes a silent TV raise an exception and reject the promise
      // instead of hanging.
      sock.soTimeout = 15000
      writeFrame(sock.getOutputStream(), module.outer().msg(40, ProtoWriter().bytes(1, secret)).build())
      module.expect(readFrame(sock.getInputStream()), 41)
      try { sock.close() } catch (_: Throwable) {}
      // The pairing socket is cleared only on success; if any step fails, pairSock stays set for
      // another attempt.
      module.pairSock = null
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.reject("ATV_PAIR", e.message ?: e.toString(), e)
    }
  }
}
