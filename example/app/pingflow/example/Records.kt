package app.pingflow.example

import O9.a_2
import O9.e_2

/**
 * The host's part for records: each property of the descriptor marked with the field annotation
 * that [values] holds is converted to the property's type (numbers to the Long or Double that the
 * accessor reads) and set through the accessor at the property's index; the rest keep their
 * defaults. Returns what the accessor reads back for each property.
 */
fun fillRecord(record: e_2, values: Map<String, Any?>): Map<String, Any?> {
  val properties = record.introspectionData.properties
  for (p in properties) {
    if (p.annotations.none { it.annotationClass == a_2::class.java } || !values.containsKey(p.name)) continue
    val value = values[p.name]
    val converted = when (p.accessor.`__pika$PropertyGet`(record, p.index)) {
      is Long -> (value as Number).toLong()
      is Double -> (value as Number).toDouble()
      else -> value
    }
    p.accessor.`__pika$PropertySet`(record, p.index, converted)
  }
  return properties.associate { it.name to it.accessor.`__pika$PropertyGet`(record, it.index) }
}
