/*
 * Exposes asynchronous network calls to JavaScript: SSDP and mDNS discovery, raw WebSocket links,
 * and an Android TV remote channel over TLS. Each call is handed, with its promise, to a task
 * object on a new thread. Sockets go through plainSocket, which binds them to a Wi-Fi network when
 * one exists; tlsSocket and Ws build on it. Shared state lives on the module: the conns map of
 * open WebSockets, the pairing and remote SSLSockets, and the IME values that atvReadLoop updates
 * from TV messages. Results reach JavaScript as string-only events, and OnDestroy closes every
 * open link.
 */
package expo.modules.pingflowtv

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.security.auth.x500.X500Principal
import kotlin.concurrent.thread

/**
 * Network transport for TV discovery and remote control: SSDP, mDNS/NSD, WebSockets and the
 * Android TV remote protocol (with an Android Keystore client certificate). Every entry runs
 * off the UI thread.
 */
class PingflowTvModule : Module() {

  /**
   * Throws ReactContextLost once the React context is gone, so every helper that reaches a system
   * service can throw that instead of getting null.
   */
  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  private fun wifiManager(): WifiManager =
    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

  // --- Wi-Fi binding ---------------------------------------------------------------------
  // Find the Android Network whose transports include Wi-Fi and bind sockets to it, so
  // discovery and the TV links stay on Wi-Fi rather than the default network.
  private fun wifiNetwork(): Network? {
    // Networks are checked in the order allNetworks returns them; the first one with a Wi-Fi
    // transport wins, and null leaves callers on the default routing.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    for (n in cm.allNetworks) {
      val caps = cm.getNetworkCapabilities(n) ?: continue
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return n
    }
    return null
  }

  private fun plainSocket(host: String, port: Int, timeoutMs: Int): Socket {
    val sock = Socket()
    // A failed bind is swallowed, so the connect still goes ahead on the default network.
    wifiNetwork()?.let { try { it.bindSocket(sock) } catch (_: Throwable) {} }
    // timeoutMs bounds only the connect; reads block without limit until a caller sets soTimeout.
    sock.connect(InetSocketAddress(host, port), timeoutMs)
    sock.tcpNoDelay = true
    return sock
  }

  /**
   * Open links keyed by the caller's id; Ws.close removes an entry only while it still maps to
   * that same instance, so a newer link under the same id survives.
   */
  internal val conns = ConcurrentHashMap<String, Ws>()

  /**
   * Both sockets are volatile because task threads and the read-loop thread read and replace them.
   */
  @Volatile internal var pairSock: SSLSocket? = null
  @Volatile internal var atvSock: SSLSocket? = null
  /**
   * Written by atvReadLoop; the two has-flags record whether a nonzero value came from field 20 or
   * 22, so field 21 only fills in values not yet set.
   */
  @Volatile internal var imeCounter: Long = 0
  @Volatile internal var imeField: Long = 0
  @Volatile private var hasImeCounter = false
  @Volatile private var hasImeField = false
  /**
   * Starting value, replaced by the negotiated bits when the TV sends its configuration.
   */
  @Volatile private var features: Long = 622

  override fun definition() = ModuleDefinition {
    Name("PingflowTv")

    Events("onWsMessage", "onWsClose", "onAtvEvent")

    // Each call runs on a fresh thread so blocking socket work never holds the caller; the task
    // receives the promise to settle it.
    AsyncFunction("ssdpDiscover") { timeoutMs: Int, promise: Promise ->
      thread(block = SsdpDiscoverTask(promise, this@PingflowTvModule, timeoutMs))
    }

    AsyncFunction("mdnsDiscover") { type: String, timeoutMs: Int, promise: Promise ->
      thread(block = MdnsDiscoverTask(promise, this@PingflowTvModule, type, timeoutMs))
    }

    AsyncFunction("wsOpen") { id: String, url: String, promise: Promise ->
      thread(block = OpenWsTask(this@PingflowTvModule, id, url, promise))
    }
    AsyncFunction("wsSend") { id: String, data: String, promise: Promise ->
      thread(block = SendWsTextTask(this@PingflowTvModule, id, promise, data))
    }
    AsyncFunction("wsClose") { id: String, promise: Promise ->
      thread(block = CloseWsTask(this@PingflowTvModule, id, promise))
    }

    // ---- Android TV remote ---------------------------------------------------------
    AsyncFunction("atvPairStart") { host: String, promise: Promise ->
      thread(block = StartPairingTask(this@PingflowTvModule, host, promise))
    }
    AsyncFunction("atvPairFinish") { pin: String, promise: Promise ->
      thread(block = FinishPairingTask(this@PingflowTvModule, promise, pin))
    }
    AsyncFunction("atvConnect") { host: String, promise: Promise ->
      thread(block = ConnectAtvTask(this@PingflowTvModule, host, promise))
    }
    AsyncFunction("atvKey") { key: Int, direction: Int, promise: Promise ->
      thread(block = SendKeyTask(this@PingflowTvModule, promise, key, direction))
    }
    AsyncFunction("atvText") { text: String, promise: Promise ->
      thread(block = SendImeTextTask(this@PingflowTvModule, text, promise))
    }
    AsyncFunction("atvLaunch") { url: String, promise: Promise ->
      thread(block = SendLinkTask(this@PingflowTvModule, promise, url))
    }
    AsyncFunction("atvDisconnect") { promise: Promise ->
      thread(block = DisconnectAtvTask(this@PingflowTvModule, promise))
    }

    // Ws.close also removes its own entry from conns, and the clear then drops anything left.
    OnDestroy {
      conns.values.forEach { it.close() }
      conns.clear()
      atvSock?.let { try { it.close() } catch (_: Throwable) {} }
      pairSock?.let { try { it.close() } catch (_: Throwable) {} }
    }
  }

  // Reads remote-channel messages until the socket fails, answering configuration and pings
  // and tracking the IME state needed for text input.
  internal fun atvReadLoop(s: SSLSocket) {
    // The loop has no normal exit; it ends only when a read or write throws, and the catch below
    // cleans up.
    try {
      val inp = s.inputStream
      while (true) {
        // One frame may carry several top-level fields, and each one present is handled in turn.
        val msg = pbParse(readFrame(inp))
        // Every write holds the socket's monitor, so replies never interleave with another writer
        // locking the same socket.
        val out = s.outputStream
        (msg[1]?.firstOrNull() as? ByteArray)?.let { cfg ->
          val offered = (pbParse(cfg)[1]?.firstOrNull() as? Long) ?: 622L
          // Offered bits are masked with 0x267, with 622 as the fallback: an offer of 0x10 shares
          // no bit with the mask, so features stays 622.
          val common = offered and 0x267L
          features = if (common != 0L) common else 622L
          // Device description sent back with the chosen features in the configuration reply.
          val device = ProtoWriter().int32Field(3, 1).str(4, "1").str(5, "atvremote").str(6, "1.0.0")
          synchronized(s) {
            writeFrame(out, ProtoWriter().msg(1, ProtoWriter().int64Field(1, features).msg(2, device)).build())
          }
        }
        // Field 2 is answered with the features value, then JavaScript is told the channel is
        // ready.
        if (msg.containsKey(2)) {
          synchronized(s) {
            writeFrame(out, ProtoWriter().msg(2, ProtoWriter().int64Field(1, features)).build())
          }
          event("onAtvEvent", "type" to "ready")
        }
        (msg[8]?.firstOrNull() as? ByteArray)?.let { ping ->
          val value = (pbParse(ping)[1]?.firstOrNull() as? Long) ?: 0L
          synchronized(s) {
            writeFrame(out, ProtoWriter().msg(9, ProtoWriter().int64Field(1, value)).build())
          }
        }
        // Field 3 is only reported as an error event; the channel stays open.
        if (msg.containsKey(3)) {
          event("onAtvEvent", "type" to "error")
        }
        (msg[20]?.firstOrNull() as? ByteArray)?.let { ime ->
          val fields = pbParse(ime)
          // The counter comes from field 1's nested field 1, the field value from field 2's nested
          // field 1, and each defaults to 0 when missing.
          val first = fields[1]?.firstOrNull() as? ByteArray
          val second = fields[2]?.firstOrNull() as? ByteArray
          val counter = if (first != null) (pbParse(first)[1]?.firstOrNull() as? Long) ?: 0L else 0L
          val field = if (second != null) (pbParse(second)[1]?.firstOrNull() as? Long) ?: 0L else 0L
          imeCounter = counter
          imeField = field
          // Zero counts as unset, so a later field 21 message may still supply that value.
          hasImeCounter = counter != 0L
          hasImeField = field != 0L
          event("onAtvEvent", "type" to "ime")
        }
        (msg[22]?.firstOrNull() as? ByteArray)?.let { batch ->
          val inner = pbParse(batch)[2]?.firstOrNull() as? ByteArray
          if (inner != null) {
            // Field 22 updates only imeField, keeping the old value when the nested field is
            // missing, and still marks it as set.
            imeField = (pbParse(inner)[1]?.firstOrNull() as? Long) ?: imeField
            hasImeField = true
          }
          event("onAtvEvent", "type" to "ime")
        }
        (msg[21]?.firstOrNull() as? ByteArray)?.let { show ->
          val fields = pbParse(show)
          // Field 21 fills in only values that fields 20 and 22 have not set.
          if (!hasImeCounter) {
            imeCounter = (fields[1]?.firstOrNull() as? Long) ?: imeCounter
          }
          if (!hasImeField) {
            imeField = (fields[2]?.firstOrNull() as? Long) ?: imeField
          }
        }
      }
    } catch (e: Throwable) {
      // Only the socket still stored in atvSock is cleared and reported as closed, so the loop of
      // a replaced socket ends quietly; a missing exception message becomes an empty string.
      try { s.close() } catch (_: Throwable) {}
      if (atvSock === s) {
        atvSock = null
        event("onAtvEvent", "type" to "closed", "message" to (e.message ?: ""))
      }
    }
  }

  // Throws unless the pairing reply has status 200 (the default) and carries the given field.
  internal fun expect(frame: ByteArray, field: Int) {
    val map = pbParse(frame)
    // A reply without field 2 counts as status 200. A status of 400 throws the refusal; status 200
    // without the expected field throws the unexpected-reply error.
    val status = (map[2]?.firstOrNull() as? Long) ?: 200L
    if (status != 200L) {
      throw Exception("The TV refused (status $status). Try pairing again.")
    }
    if (map[field] == null) {
      throw Exception("Unexpected reply from the TV.")
    }
  }

  /**
   * Reads hex digits in pairs: "0a1f" gives 0x0A, 0x1F, and "ff" becomes the signed byte -1; a
   * non-hex pair throws NumberFormatException.
   */
  internal fun hexBytes(h: String): ByteArray {
    val n = h.length / 2
    val b = ByteArray(n)
    for (i in 0 until n) {
      b[i] = h.substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return b
  }

  // Big-endian bytes without the sign byte BigInteger adds.
  internal fun unsigned(integer: BigInteger): ByteArray {
    // 255 comes back from toByteArray as 0x00 0xFF and is trimmed to 0xFF; zero stays as the
    // single byte 0x00.
    val b = integer.toByteArray()
    if (b.size > 1 && b[0] == 0.toByte()) {
      return b.copyOfRange(1, b.size)
    }
    return b
  }

  // Pairing messages carry protocol version 2 and status 200.
  internal fun outer(): ProtoWriter = ProtoWriter().int32Field(1, 2).int32Field(2, 200)

  /**
   * A WebSocket client written directly on a socket; open must succeed before sendText, since out
   * stays null until then and sendFrame throws "closed".
   */
  internal inner class Ws(val id: String, val url: String) {
    @Volatile private var sock: Socket? = null
    private var out: OutputStream? = null
    @Volatile private var closed = false
    private val rnd = SecureRandom()

    fun open() {
      val u = URI(url)
      val secure = u.scheme.equals("wss", true)
      val h = u.host ?: throw Exception("bad url")
      val p = if (u.port > 0) u.port else (if (secure) 443 else 80)
      // Secure links use TLS without a client certificate; both kinds get a 6-second connect
      // timeout.
      val s = if (secure) tlsSocket(h, p, false, 6000) else plainSocket(h, p, 6000)
      val path = (if (u.rawPath.isNullOrEmpty()) "/" else u.rawPath) + (if (u.rawQuery != null) "?${u.rawQuery}" else "")
      // Fresh random 16-byte key, base64-encoded, as the WebSocket handshake format requires.
      val key = ByteArray(16).also { rnd.nextBytes(it) }
      val b64 = Base64.encodeToString(key, Base64.NO_WRAP)
      val req = "GET $path HTTP/1.1\r\nHost: $h:$p\r\nUpgrade: websocket\r\n" +
        "Connection: Upgrade\r\nSec-WebSocket-Key: $b64\r\nSec-WebSocket-Version: 13\r\n" +
        "Origin: http://$h\r\n\r\n"
      val o = s.getOutputStream()
      val inp = s.getInputStream()
      val head = try {
        o.write(req.toByteArray(Charsets.UTF_8)); o.flush()
        // The 10-second read timeout covers only the handshake; it is cleared below so readLoop
        // can wait indefinitely.
        s.soTimeout = 10000
        readHead(inp)
      } catch (e: Throwable) {
        try { s.close() } catch (_: Throwable) {}
        throw e
      }
      val status = head.lineSequence().firstOrNull() ?: ""
      // Any status line containing " 101" is accepted; "HTTP/1.1 403 Forbidden" closes the socket
      // and throws "TV refused: HTTP/1.1 403 Forbidden".
      if (!status.contains(" 101")) {
        try { s.close() } catch (_: Throwable) {}
        throw Exception("TV refused: $status")
      }
      s.soTimeout = 0
      sock = s
      out = o
      // The reader starts only after sock and out are set, so a ping answered at once finds the
      // output stream.
      Thread { readLoop(inp) }.start()
    }

    private fun readHead(inp: InputStream): String {
      val b = ByteArrayOutputStream()
      var match = 0
      while (true) {
        val c = inp.read()
        if (c < 0) throw EOFException()
        b.write(c)
        // Keeps the last four bytes in a rolling int, which equals 0x0D0A0D0A exactly when a blank
        // line ends the headers; body bytes after it stay in the stream for readLoop.
        match = ((match shl 8) or c)
        if (match == 0x0D0A0D0A) break
        if (b.size() > 16384) throw Exception("bad handshake")
      }
      // ISO-8859-1 maps each byte to one character, so no header byte is lost.
      return String(b.toByteArray(), Charsets.ISO_8859_1)
    }

    private fun readLoop(inp: InputStream) {
      val frag = ByteArrayOutputStream()
      try {
        while (!closed) {
          val b0 = inp.read(); if (b0 < 0) break
          val b1 = inp.read(); if (b1 < 0) break
          val fin = (b0 and 0x80) != 0
          val op = b0 and 0x0F
          var len = (b1 and 0x7f).toLong()
          // Length 126 means a 16-bit length follows and 127 a 64-bit one; bytes 0x01 0x00 after a
          // 126 give 256.
          if (len == 126L) { val e = readFully(inp, 2); len = ((e[0].toLong() and 0xff) shl 8) or (e[1].toLong() and 0xff) }
          else if (len == 127L) { val e = readFully(inp, 8); len = 0; for (i in 0..7) len = (len shl 8) or (e[i].toLong() and 0xff) }
          // Server frames are usually unmasked, but a mask is applied if the bit is set.
          val mask: ByteArray? = if ((b1 and 0x80) != 0) readFully(inp, 4) else null
          val payload = readFully(inp, len.toInt())
          if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
          // Control frames: close ends the loop, ping is answered with a pong carrying the same
          // payload, and pong and unknown opcodes are skipped.
          if (op != 0x0 && op != 0x1 && op != 0x2) {
            if (op == 0x8) break
            if (op == 0x9) sendFrame(0xA, payload)
            continue
          }
          // A text or binary frame starts a new message; continuation frames append to it.
          if (op != 0x0) frag.reset()
          frag.write(payload)
          if (fin) {
            // Binary messages are also delivered as UTF-8 text.
            event("onWsMessage", "id" to id, "data" to String(frag.toByteArray(), Charsets.UTF_8))
            frag.reset()
          }
        }
      } catch (_: Throwable) {}
      // Every ending, whether a close frame, end of stream or error, reaches close().
      close()
    }

    @Synchronized
    private fun sendFrame(op: Int, payload: ByteArray) {
      // Synchronized so a pong from the reader thread and sendText from task threads never
      // interleave on the stream.
      val o = out ?: throw Exception("closed")
      val mask = ByteArray(4).also { rnd.nextBytes(it) }
      val b = ByteArrayOutputStream()
      // FIN is always set, so each send is one complete frame, and the 0x80 bits below mark it as
      // masked, as every client frame must be.
      b.write(0x80 or op)
      val n = payload.size
      when {
        n < 126 -> b.write(0x80 or n)
        n < 0x10000 -> { b.write(0x80 or 126); b.write((n shr 8) and 0xff); b.write(n and 0xff) }
        else -> { b.write(0x80 or 127); for (i in 7 downTo 0) b.write(((n.toLong() shr (8 * i)) and 0xff).toInt()) }
      }
      b.write(mask)
      // A 300-byte payload gets the header 0x80|op, 0xFE, 0x01, 0x2C, then the mask and the masked
      // bytes.
      val pm = ByteArray(n) { i -> (payload[i].toInt() xor mask[i % 4].toInt()).toByte() }
      b.write(pm)
      o.write(b.toByteArray()); o.flush()
    }

    fun sendText(text: String) = sendFrame(0x1, text.toByteArray(Charsets.UTF_8))

    fun close() {
      // A second call returns early, so cleanup runs once per link.
      if (closed) return
      closed = true
      try { sock?.close() } catch (_: Throwable) {}
      // The two-argument remove skips the entry if the id now maps to a newer link.
      conns.remove(id, this)
      event("onWsClose", "id" to id)
    }
  }

  private fun event(name: String, vararg kv: Pair<String, String>) {
    val b = Bundle()
    for ((k, v) in kv) b.putString(k, v)
    // Every value is sent as a string; failures while sending are swallowed so the calling socket
    // thread keeps running.
    try { sendEvent(name, b) } catch (_: Throwable) {}
  }

  // --- Platform TLS + TLS client certificate (Android Keystore) ---------------------------

  internal fun clientKey(): Pair<PrivateKey, Array<X509Certificate>> {
    // An RSA key pair under KEY_ALIAS is created on first use and reused afterwards, so the TV
    // keeps seeing the same client certificate.
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (!ks.containsAlias(KEY_ALIAS)) {
      // Validity starts one day back, so a peer whose clock runs a little behind still accepts it,
      // and lasts 20 years.
      val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
      val end = Calendar.getInstance().apply { add(Calendar.YEAR, 20) }
      val parameters = KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY or
          KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
      )
        .setCertificateSubject(X500Principal("CN=$TV_NAME"))
        .setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
        .setCertificateNotBefore(start.time)
        .setCertificateNotAfter(end.time)
        .setKeySize(2048)
        .setDigests(
          KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256,
          KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512
        )
        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
        .setRandomizedEncryptionRequired(false)
        .build()
      KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        .apply { initialize(parameters) }
        .generateKeyPair()
    }
    // Read with no password; the chain holds only the certificate the Keystore made for the key.
    val key = ks.getKey(KEY_ALIAS, null) as PrivateKey
    val leaf = ks.getCertificate(KEY_ALIAS) as X509Certificate
    return Pair(key, arrayOf(leaf))
  }

  internal fun tlsSocket(host: String, port: Int, withClientCert: Boolean, timeoutMs: Int): SSLSocket {
    // The client certificate is loaded only when asked for; a null key manager array makes the
    // socket offer none.
    val ctx = SSLContext.getInstance("TLS")
    val km = if (withClientCert) {
      val (k, c) = clientKey()
      arrayOf<KeyManager>(ClientKeyManager(k, c))
    } else null
    ctx.init(km, arrayOf<TrustManager>(TrustTv), SecureRandom())
    val s = plainSocket(host, port, timeoutMs)
    // autoClose is true, so closing the TLS socket also closes the Wi-Fi-bound socket under it.
    val ssl = ctx.socketFactory.createSocket(s, host, port, true) as SSLSocket
    ssl.soTimeout = timeoutMs
    // The handshake shares the connect timeout; on failure the socket is closed before the error
    // is rethrown.
    try { ssl.startHandshake() } catch (e: Throwable) { try { ssl.close() } catch (_: Throwable) {}; throw e }
    ssl.soTimeout = 0
    return ssl
  }

  // --- SSDP -------------------------------------------------------------------------------

  internal fun ssdp(timeoutMs: Int): List<Map<String, Any>> {
    // Keyed by ip, type and USN in arrival order, so a device repeating the same answer yields one
    // entry.
    val out = LinkedHashMap<String, Map<String, Any>>()
    // Not reference counted, so the single release in finally frees it however many times it was
    // acquired.
    val lock = wifiManager().createMulticastLock("pingflow-tv")
    try {
      lock.setReferenceCounted(false)
      lock.acquire()
      DatagramSocket().use { sock ->
        // Send from the Wi-Fi network so the query & the TVs' unicast replies ride it.
        wifiNetwork()?.let { try { it.bindSocket(sock) } catch (_: Throwable) {} }
        // The multicast group can be overridden by a system property and defaults to the standard
        // SSDP group.
        val group = InetAddress.getByName(System.getProperty("pingflow.ssdp.address", "239.255.255.250"))
        val sts = listOf(
          "ssdp:all",
          "roku:ecp",
          "urn:dial-multiscreen-org:service:dial:1",
          "urn:samsung.com:device:RemoteControlReceiver:1",
          "urn:lge-com:service:webos-second-screen:1"
        )
        // Five search targets sent twice each makes ten datagrams; a failed send is ignored.
        repeat(2) {
          for (st in sts) {
            val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" +
              "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n").toByteArray(Charsets.UTF_8)
            try { sock.send(DatagramPacket(msg, msg.size, group, 1900)) } catch (_: Throwable) {}
          }
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        val buf = ByteArray(4096)
        while (true) {
          val remaining = deadline - System.currentTimeMillis()
          if (remaining <= 0) break
          // Clamped to at least 1 ms, because a timeout of 0 would make receive wait forever.
          sock.soTimeout = remaining.toInt().coerceAtLeast(1)
          val pkt = DatagramPacket(buf, buf.size)
          try { sock.receive(pkt) } catch (_: SocketTimeoutException) { break }
          val text = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
          val headers = HashMap<String, String>()
          // Header names are trimmed and lowercased; lines without a colon, or starting with one,
          // are skipped.
          for (line in text.split("\r\n")) {
            val i = line.indexOf(':')
            if (i > 0) headers[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
          }
          val ip = pkt.address?.hostAddress ?: continue
          // Search replies carry ST and notifications carry NT, so either fills the type.
          val type = headers["st"] ?: headers["nt"] ?: ""
          val usn = headers["usn"] ?: ""
          val key = "$ip|$type|$usn"
          if (!out.containsKey(key)) {
            out[key] = mapOf(
              "ip" to ip,
              "location" to (headers["location"] ?: ""),
              "st" to type,
              "server" to (headers["server"] ?: ""),
              "usn" to usn
            )
          }
        }
      }
    } finally {
      try { lock.release() } catch (_: Throwable) {}
    }
    return out.values.toList()
  }

  // --- mDNS / NSD ---------------------------------------------------------------------------

  internal fun mdns(type: String, timeoutMs: Int): List<Map<String, Any>> {
    // Services found during the wait are collected by the listener into names, then each unique
    // name is resolved in turn.
    val nm = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    val names = Collections.synchronizedList(ArrayList<NsdServiceInfo>())
    val out = ArrayList<Map<String, Any>>()
    val listener = PingflowTvModuleDiscoveryListener(names)
    var lock: WifiManager.MulticastLock? = null
    try {
      lock = wifiManager().createMulticastLock("pingflow-tv-mdns")
      lock.setReferenceCounted(false)
      lock.acquire()
      nm.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
      // Discovery runs for timeoutMs; errors while starting are swallowed and stopping is
      // attempted anyway.
      Thread.sleep(timeoutMs.toLong())
    } catch (_: Throwable) {
    }
    try { nm.stopServiceDiscovery(listener) } catch (_: Throwable) {}
    val snapshot = synchronized(names) { names.toList() }
    val seen = HashSet<String>()
    // seen.add returns false for a repeated name, so only the first service with each name is
    // kept.
    val unique = snapshot.filter { seen.add(it.serviceName) }
    for (svc in unique) {
      val latch = CountDownLatch(1)
      try {
        nm.resolveService(svc, object : NsdManager.ResolveListener {
          override fun onResolveFailed(info: NsdServiceInfo?, code: Int) { latch.countDown() }
          override fun onServiceResolved(info: NsdServiceInfo?) {
            if (info != null) {
              @Suppress("DEPRECATION")
              val host = info.host
              if (host != null) {
                val attrs = HashMap<String, String>()
                try {
                  for ((k, v) in info.attributes ?: emptyMap()) {
                    // Null or empty attribute values are dropped; values that fail to decode
                    // become "".
                    if (v == null || v.isEmpty()) continue
                    attrs[k] = try { String(v, Charsets.UTF_8) } catch (_: Throwable) { "" }
                  }
                } catch (_: Throwable) {}
                // Resolve callbacks run on another thread, so the shared list is locked for each
                // add and the final copy.
                synchronized(out) { out.add(mapOf("name" to info.serviceName, "host" to host.hostAddress, "port" to info.port, "attrs" to attrs)) }
              }
            }
            latch.countDown()
          }
        })
        // Waits up to 4 seconds per service, so a call can take timeoutMs plus 4 seconds per
        // unique name; a service that times out or fails is left out.
        latch.await(4, TimeUnit.SECONDS)
      } catch (_: Throwable) {}
    }
    lock?.let { try { it.release() } catch (_: Throwable) {} }
    return synchronized(out) { out.toList() }
  }

  private companion object {
    /**
     * Keystore alias for the remote's client key, and the common name used in its certificate.
     */
    private const val KEY_ALIAS = "pingflow_atv_remote"
    private const val TV_NAME = "atvremote"
    private const val ERROR_CODE = "ERR_PINGFLOW_TV"
  }
}
