/*
 * Reads and writes messages framed by a varint length prefix, and decodes protobuf wire-format
 * fields from a message body. writeFrame writes the size encoded by ProtoWriter before the message
 * and then flushes. readFrame decodes a length of up to five varint bytes, then reads exactly that
 * many bytes through readFully, which throws EOFException if the stream ends early.
 */
package expo.modules.pingflowtv

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val ATV_ALIAS = "pingflow_atv_remote"

// Minimal protobuf wire-format parsing and varint-length-prefixed framing.

// Maps field numbers to their values; an unknown wire type or a truncated
// buffer ends parsing and returns the fields read so far.
fun pbParse(b: ByteArray): Map<Int, List<Any>> {
  val m = HashMap<Int, MutableList<Any>>(); var p = 0
  fun pbParseVarint(): Long { var r = 0L; var s = 0; while (true) { val v = b.getOrElse(p++) { throw EOFException() }.toLong() and 255L; r = r or ((v and 127L) shl s); if (v < 128) return r; s += 7 } }
  try { while (p < b.size) {
    val tag = pbParseVarint(); val fn = (tag ushr 3).toInt(); val wt = (tag and 7L).toInt()
    // Fixed 64-bit and 32-bit fields are skipped and recorded as 0L, while length-delimited fields
    // are kept as byte arrays.
    val v: Any = when (wt) { 0 -> pbParseVarint(); 1 -> { p += 8; 0L }; 2 -> { val n = pbParseVarint().toInt(); val x = b.copyOfRange(p, p + n); p += n; x }; 5 -> { p += 4; 0L }; else -> return m }
    m.getOrPut(fn) { ArrayList() }.add(v)
  } } catch (_: Throwable) {}
  return m
}

fun readFully(inp: InputStream, n: Int): ByteArray {
  if (n < 0) throw IOException("Invalid length: $n")
  // The copy buffer is at most 8192 bytes, so a large declared length is not allocated up front.
  val chunk = minOf(n, 8192); val out = ByteArrayOutputStream(chunk); val buf = ByteArray(chunk); var o = 0
  while (o < n) { val r = inp.read(buf, 0, minOf(buf.size, n - o)); if (r < 0) throw EOFException(); out.write(buf, 0, r); o += r }
  return out.toByteArray()
}
fun writeFrame(out: OutputStream, msg: ByteArray) { out.write(ProtoWriter().varint(msg.size).build()); out.write(msg); out.flush() }
/**
 * For example, the bytes 0x96 0x01 give 22 or (1 shl 7), which is a length of 150.
 */
fun readFrame(inp: InputStream): ByteArray { var s = 0; var r = 0; while (true) { val x = inp.read(); if (x < 0) throw EOFException(); r = r or ((x and 127) shl s); if ((x and 128) == 0) return readFully(inp, r); s += 7; if (s > 28) throw IOException("Frame length varint too long") } }
