// Stand-in for the LAN's SSDP devices: a responder on 127.0.0.1:1900 that answers each M-SEARCH
// whose search target one of its devices has (ssdp:all gets every type) with LOCATION, ST,
// SERVER and USN headers.
package app.pingflow.lan

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * A daemon thread reads datagrams until the socket closes; each M-SEARCH gets one reply per
 * matching type, sent to the asker's address, and messages without an ST header are skipped.
 */
class Ssdp(private val devices: List<Device> = LAN) : Closeable {
  class Device(val uuid: String, val server: String, val location: String, val types: List<String>)

  companion object {
    val LAN = listOf(
      Device("uuid:0a1b-tv", "Linux/5.4 UPnP/1.0 Stand-in TV/1.0", "http://127.0.0.1:8008/ssdp/device-desc.xml",
        listOf("urn:dial-multiscreen-org:service:dial:1")),
      Device("uuid:2c3d-player", "Roku/12.0 UPnP/1.0 Stand-in player", "http://127.0.0.1:8060/", listOf("roku:ecp")),
    )
  }

  private val socket = DatagramSocket(null).apply {
    reuseAddress = true
    bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1900))
  }

  init {
    thread(isDaemon = true) {
      val buf = ByteArray(2048)
      while (!socket.isClosed) {
        val query = DatagramPacket(buf, buf.size)
        try { socket.receive(query) } catch (_: Exception) { break }
        val text = String(query.data, 0, query.length)
        if (!text.startsWith("M-SEARCH")) continue
        val st = text.lines().firstOrNull { it.startsWith("ST:", true) }?.substring(3)?.trim() ?: continue
        for (device in devices) for (type in device.types) {
          if (st != "ssdp:all" && st != type) continue
          val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: ${device.location}\r\n" +
            "SERVER: ${device.server}\r\nST: $type\r\nUSN: ${device.uuid}::$type\r\n\r\n").toByteArray()
          socket.send(DatagramPacket(answer, answer.size, query.socketAddress))
        }
      }
    }
  }

  override fun close() = socket.close()
}
