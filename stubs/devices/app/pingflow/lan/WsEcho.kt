// Stand-in for a WebSocket endpoint on the LAN, handed on to Java-WebSocket: it echoes each text
// message, refuses the upgrade on the path /refuse, sends "fragments:<text>" back as <text> in
// fragments and "ping" back after pinging the client; it counts the pongs it gets.
package app.pingflow.lan

import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.enums.Opcode
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class WsEcho(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
  private val started = CountDownLatch(1)
  val pongs = AtomicInteger()

  init {
    isReuseAddr = true
    start()
    started.await(10, TimeUnit.SECONDS)
  }

  override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
    if (request.resourceDescriptor == "/refuse") throw InvalidDataException(1002, "refused")
    return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
  }

  override fun onMessage(conn: WebSocket, message: String) {
    when {
      message.startsWith("fragments:") -> {
        val parts = message.removePrefix("fragments:").chunked(3)
        parts.forEachIndexed { i, part ->
          conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(part.toByteArray()), i == parts.lastIndex)
        }
      }
      message == "ping" -> { conn.sendPing(); conn.send(message) }
      else -> conn.send(message)
    }
  }

  override fun onWebsocketPong(conn: WebSocket, f: Framedata) { pongs.incrementAndGet() }
  override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
  override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
  override fun onError(conn: WebSocket?, ex: Exception) {}
  override fun onStart() = started.countDown()
}
