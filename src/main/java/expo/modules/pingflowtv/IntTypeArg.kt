/*
 * Supplies the reflected KType for Int through a no-argument function object.
 */
package expo.modules.pingflowtv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeArg : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
