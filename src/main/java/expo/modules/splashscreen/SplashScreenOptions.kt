/*
 * Holds two splash screen settings, duration (default 400) and fade (default true), both marked
 * with a_2. introspectionData returns a descriptor built in the nested accessor object. The
 * descriptor lists both properties with indexes 0 and 1, and the accessor's get and set methods
 * switch on those same indexes, so the two must stay in step.
 */
package expo.modules.splashscreen

import O9.a_2
import O9.e_2
import U9.x_2
import ya.f_2
import ya.g_2
import ya.i_2
import ya.j_2
import ya.k_2
import ya.l_2
import ya.s_2
import ya.t_2

class SplashScreenOptions : e_2, j_2 {
  @a_2
  var duration: Long = 400

  @a_2
  var fade: Boolean = true

  override val introspectionData: i_2
    get() = SplashScreenPropertyAccessor.descriptor

  // Index-based property access: 0 is duration, 1 is fade.
  object SplashScreenPropertyAccessor: l_2 {
    override fun `__pika$PropertyGet`(target: Any?, index: Int): Any? {
      return when (index) {
        0 -> (target as SplashScreenOptions).duration
        1 -> (target as SplashScreenOptions).fade
        else -> throw IndexOutOfBoundsException(index.toString())
      }
    }
    override fun `__pika$PropertySet`(target: Any?, index: Int, value: Any?) {
      when (index) {
        // The value must be a boxed Long; an Int fails this cast with ClassCastException.
        0 -> (target as SplashScreenOptions).duration = value as Long
        1 -> (target as SplashScreenOptions).fade = value as Boolean
        else -> throw IndexOutOfBoundsException(index.toString())
      }
    }
    /**
     * This is built once, when the accessor object is first initialized, and each property entry
     * passes this accessor and its own index.
     */
    val descriptor: i_2 = run {
      val classAnnotations = arrayOf(f_2(x_2::class.java, emptyMap()))
      val durationProperty = k_2("duration",
                    t_2.PUBLIC,
                    arrayOf(f_2(a_2::class.java, emptyMap())),
                    s_2.d,
                    0,
                    this,
                    false,
                    true,
                    false)
      val fadeProperty = k_2("fade",
                    t_2.PUBLIC,
                    arrayOf(f_2(a_2::class.java, emptyMap())),
                    s_2.n,
                    1,
                    this,
                    true,
                    true,
                    false)
      i_2(SplashScreenOptions::class.java,
                        classAnnotations,
                        arrayOf(durationProperty, fadeProperty),
                        g_2.c,
                        null)
    }
  }
}
