/*
 * Returns the reflected String KType whenever this function object is invoked.
 */
package expo.modules.pingflowtv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeArg16 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
