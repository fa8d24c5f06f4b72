package expo.modules.pingflowtv

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Argument type supplier for an AsyncFunction taking a Promise.
object PromiseTypeArg : () -> KType {
  /**
   * Gives the module definition the runtime type of a Promise argument.
   */
  override fun invoke(): KType = typeOf<Promise>()
}
