// Stand-in for an Android TV on the LAN, as the remote protocol sees it: TLS servers for pairing
// (port 6467) and the remote session (port 6466) with the TV's own self-signed certificate, asking
// for the client's. Pairing shows a fresh code and checks the secret; the remote session refuses a
// client it has not paired, sends configure, set-active, the IME state and pings, and records each
// message it gets. It announces itself on the stand-in LAN's mDNS.
package app.pingflow.lan

import expo.modules.pingflowtv.pbParse
import expo.modules.pingflowtv.readFrame
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import kotlin.concurrent.thread

/**
 * Both servers accept on a daemon thread and serve each connection on its own thread, closing it
 * afterwards. Pairing answers fields 10, 20, 30 and 40: at 30 the code is the secret's first byte
 * and two random tail bytes in hex, six characters such as A30F7C; at 40 the tail after the first
 * two characters is decoded, the secret recomputed, and a match stores the client certificate's
 * Base64 as paired and ends pairing, otherwise status 400 goes back. Remote sessions from unpaired
 * clients close at once; others record every field received, answer 1 and 2, and ping each second.
 */
class Tv(private val show: (String) -> Unit = {}) : Closeable {
  /** A message the TV got on the remote session: its field number and its parsed body. */
  class Received(val field: Int, val body: Map<Int, List<Any>>) {
    private fun long(m: Map<Int, List<Any>>, f: Int) = m[f]?.firstOrNull() as? Long
    private fun sub(m: Map<Int, List<Any>>, f: Int) = pbParse(m[f]?.firstOrNull() as? ByteArray ?: ByteArray(0))

    override fun toString() = when (field) {
      1 -> "configure answer, features ${long(body, 1)}"
      2 -> "set-active answer, features ${long(body, 1)}"
      9 -> "ping answer ${long(body, 1)}"
      10 -> "key ${long(body, 1)} direction ${long(body, 2)}"
      21 -> "IME batch edit \"${text()}\" counter ${long(body, 1)} field ${long(body, 2)}"
      90 -> "app link ${String(body[1]?.firstOrNull() as ByteArray)}"
      else -> "field $field"
    }

    /** The text of an IME batch edit. */
    fun text() = String(sub(sub(body, 3), 2)[3]?.firstOrNull() as? ByteArray ?: ByteArray(0))
  }

  companion object {
    const val FEATURES = 622L
    const val IME_COUNTER = 7L
    const val IME_FIELD = 3L
  }

  private val identity = selfSigned(X500Principal("CN=Stand-in TV"), BigInteger.ONE, Date(0), Date(4102444800000), 2048)
  private val paired = ConcurrentHashMap.newKeySet<String>()
  private val sessions = CopyOnWriteArrayList<SSLSocket>()
  private val servers = listOf(server(6467, ::pairing), server(6466, ::remote))
  val received = LinkedBlockingQueue<Received>()
  private val announcement = LanMdns.announce("Stand-in TV", "_androidtvremote2._tcp", "127.0.0.1", 6466, mapOf("model" to "Stand-in TV"))
  @Volatile var code: String? = null
    private set

  /** The next message with that field that the remote session got, waiting up to 10 s. */
  fun next(field: Int): Received? {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      val r = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return null
      if (r.field == field) return r
    }
  }

  /** Drops every remote session from the TV's side. */
  fun dropSessions() = sessions.forEach { it.close() }

  override fun close() {
    LanMdns.withdraw(announcement)
    servers.forEach { it.close() }
    dropSessions()
  }

  private fun server(port: Int, serve: (SSLSocket) -> Unit): ServerSocket {
    val keys = KeyStore.getInstance("PKCS12").apply { load(null) }
    keys.setKeyEntry("tv", identity.first.private, CharArray(0), arrayOf(identity.second))
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }
    val anyClient = object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
      override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
      override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, arrayOf(anyClient), SecureRandom()) }
    val server = ctx.serverSocketFactory.createServerSocket() as SSLServerSocket
    server.reuseAddress = true
    server.bind(java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
    server.needClientAuth = true
    thread(isDaemon = true) {
      while (!server.isClosed) {
        val s = try { server.accept() as SSLSocket } catch (_: Exception) { break }
        thread(isDaemon = true) { try { s.use(serve) } catch (_: Exception) {} }
      }
    }
    return server
  }

  private fun clientKey(s: SSLSocket) = s.session.peerCertificates[0] as X509Certificate

  private fun pairing(s: SSLSocket) {
    val out = s.outputStream
    while (true) {
      val msg = pbParse(readFrame(s.inputStream))
      when {
        10 in msg -> send(out, outer(200).msg(11, Proto().str(1, "Stand-in TV")))
        20 in msg -> send(out, outer(200).msg(20, Proto().msg(1, Proto().int(1, 3).int(2, 6)).int(3, 1)))
        30 in msg -> {
          val tail = ByteArray(2).also { SecureRandom().nextBytes(it) }
          val shown = "%02X".format(secret(clientKey(s), tail)[0]) + tail.joinToString("") { "%02X".format(it) }
          code = shown
          send(out, outer(200).msg(31, Proto()))
          show(shown)
        }
        40 in msg -> {
          val given = pbParse(msg[40]!![0] as ByteArray)[1]?.firstOrNull() as? ByteArray
          val shown = code
          val expected = shown?.let { secret(clientKey(s), hex(it.substring(2))) }
          if (given != null && expected != null && given.contentEquals(expected)) {
            paired += fingerprint(clientKey(s))
            send(out, outer(200).msg(41, Proto().bytes(1, expected)))
            return
          }
          send(out, outer(400))
        }
      }
    }
  }

  private fun remote(s: SSLSocket) {
    if (fingerprint(clientKey(s)) !in paired) return
    sessions += s
    val out = s.outputStream
    val device = Proto().int(3, 1).str(4, "1").str(5, "Stand-in TV").str(6, "1.0")
    send(out, Proto().msg(1, Proto().int(1, FEATURES).msg(2, device)))
    var ping = 0L
    val pinger = thread(isDaemon = true) {
      try {
        while (true) {
          Thread.sleep(1000)
          send(out, Proto().msg(8, Proto().int(1, ++ping)))
        }
      } catch (_: Exception) {}
    }
    try {
      while (true) {
        val msg = pbParse(readFrame(s.inputStream))
        for ((field, values) in msg) received += Received(field, pbParse(values[0] as? ByteArray ?: ByteArray(0)))
        if (1 in msg) send(out, Proto().msg(2, Proto().int(1, FEATURES)))
        if (2 in msg) {
          send(out, Proto().msg(20, Proto().msg(1, Proto().int(1, IME_COUNTER)).msg(2, Proto().int(1, IME_FIELD))))
        }
      }
    } finally {
      pinger.interrupt()
      sessions -= s
    }
  }

  // SHA-256 over client modulus, client exponent, server modulus, server exponent and the code's tail.
  private fun secret(client: X509Certificate, tail: ByteArray): ByteArray {
    val c = client.publicKey as RSAPublicKey
    val t = identity.second.publicKey as RSAPublicKey
    val md = MessageDigest.getInstance("SHA-256")
    listOf(c.modulus, c.publicExponent, t.modulus, t.publicExponent).forEach { md.update(it.toByteArray().dropWhile { b -> b == 0.toByte() }.toByteArray()) }
    md.update(tail)
    return md.digest()
  }

  private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

  private fun fingerprint(cert: X509Certificate) = Base64.getEncoder().encodeToString(cert.encoded)

  private fun outer(status: Int) = Proto().int(1, 2).int(2, status.toLong())

  private fun send(out: OutputStream, p: Proto) = synchronized(out) {
    val body = p.build()
    out.write(Proto().varint(body.size.toLong()).build() + body)
    out.flush()
  }

  // The protobuf fields the TV writes: varints and length-delimited bytes.
  private class Proto {
    private val out = ByteArrayOutputStream()
    fun varint(v: Long) = apply {
      var x = v
      while (x >= 0x80) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
      out.write(x.toInt())
    }
    fun int(field: Int, v: Long) = varint((field shl 3).toLong()).varint(v)
    fun int(field: Int, v: Int) = int(field, v.toLong())
    fun bytes(field: Int, b: ByteArray) = varint(((field shl 3) or 2).toLong()).varint(b.size.toLong()).also { out.write(b) }
    fun str(field: Int, s: String) = bytes(field, s.toByteArray())
    fun msg(field: Int, p: Proto) = bytes(field, p.build())
    fun build(): ByteArray = out.toByteArray()
  }
}
