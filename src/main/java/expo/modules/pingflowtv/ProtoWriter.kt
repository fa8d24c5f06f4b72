/*
 * Encodes protobuf wire format into a buffer: each call appends one tagged field and returns the
 * writer for chaining.
 */
package expo.modules.pingflowtv

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Protobuf writer for the field subset we need.
 */
internal class ProtoWriter {
  private val out = ByteArrayOutputStream()

  @Throws(IOException::class)
  fun bytes(field: Int, b: ByteArray): ProtoWriter {
    // The tag is field shl 3 with wire type 2, meaning length-delimited; field 1 gives 0x0A.
    varint((field shl 3) or 2)
    varint(b.size.toLong())
    out.write(b)
    return this
  }

  @Throws(IOException::class)
  fun str(field: Int, s: String) = bytes(field, s.toByteArray())
  fun int32Field(field: Int, v: Int) = int64Field(field, v.toLong())

  fun int64Field(field: Int, v: Long): ProtoWriter {
    // Wire type 0; negative values become ten-byte varints.
    varint((field shl 3).toLong())
    return varint(v)
  }

  @Throws(IOException::class)
  fun msg(field: Int, m: ProtoWriter) = bytes(field, m.build())

  fun varint(v: Int) = varint(v.toLong())

  fun varint(v: Long): ProtoWriter {
    var x = v
    // Writes seven bits per byte, low bits first, with the high bit set while more bytes follow;
    // 300 gives 0xAC 0x02.
    while (x and 0x7F.inv().toLong() != 0L) {
      out.write((x and 0x7F or 0x80).toInt())
      x = x ushr 7
    }
    out.write(x.toInt())
    return this
  }

  fun build(): ByteArray = out.toByteArray()
}
