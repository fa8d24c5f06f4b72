package expo.modules.pingflowtv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider used by an AsyncFunctionWithPromise definition. */
internal object PingflowTvModuleAsyncFunctionArg4 : () -> KType {
  /**
   * Supplies the Int type lazily, only when the definition invokes it.
   */
  override fun invoke(): KType = typeOf<Int>()
}
