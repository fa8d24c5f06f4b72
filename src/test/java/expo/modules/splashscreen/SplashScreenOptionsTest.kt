/*
 * Checks fillRecord on SplashScreenOptions: numbers given as Double or Int are stored as Long, and
 * properties left out keep their defaults, duration 250 and fade true. It also checks that the
 * descriptor's accessor throws IndexOutOfBoundsException for an index past its two properties or
 * below zero.
 */
package expo.modules.splashscreen

import app.pingflow.example.fillRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SplashScreenOptionsTest {
  @Test
  fun hostFillsThePropertiesTheObjectGivesAndKeepsTheDefaults() {
    assertEquals(mapOf("duration" to 800L, "fade" to false), fillRecord(SplashScreenOptions(), mapOf("duration" to 800.0, "fade" to false)))
    assertEquals(mapOf("duration" to 250L, "fade" to true), fillRecord(SplashScreenOptions(), mapOf("duration" to 250)))
  }

  @Test
  fun anIndexTheDescriptorDoesNotGiveThrows() {
    val accessor = SplashScreenOptions.SplashScreenPropertyAccessor
    val record = SplashScreenOptions()
    assertThrows(IndexOutOfBoundsException::class.java) { accessor.`__pika$PropertyGet`(record, 2) }
    assertThrows(IndexOutOfBoundsException::class.java) { accessor.`__pika$PropertySet`(record, -1, 1L) }
  }
}
