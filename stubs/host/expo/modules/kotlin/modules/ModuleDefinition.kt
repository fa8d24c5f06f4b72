// Stand-in for the Expo modules runtime's module definition DSL (expo-modules-core can't be had
// here): it records each function with its declared argument types for the host to call.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Each Function overload stores its reified parameter types, which AppContext.call reads to count
 * and convert arguments, and a body that indexes the argument list; a later entry with the same
 * name replaces the earlier one.
 */
class FunctionEntry(val types: List<KType>, val body: (List<Any?>) -> Any?)

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionEntry>,
  val destroyHandlers: List<() -> Unit>,
  val activityResultHandlers: List<(Activity, OnActivityResultPayload) -> Unit>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = ArrayList<String>()
  val functions = LinkedHashMap<String, FunctionEntry>()
  private val destroyHandlers = ArrayList<() -> Unit>()
  private val activityResultHandlers = ArrayList<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnDestroy(body: () -> Unit) { destroyHandlers += body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResultHandlers += body }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionEntry(emptyList()) { body() }
  }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionEntry(listOf(typeOf<P0>())) { a -> body(a[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionEntry(listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  }

  // Here an async function is recorded as a plain one; the modules' bodies start their own threads.
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    Function(name, body)

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) {
    functions[name] = FunctionEntry(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a ->
      body(a[0] as P0, a[1] as P1, a[2] as P2)
    }
  }

  fun build() = ModuleDefinitionData(name, events, functions, destroyHandlers, activityResultHandlers)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
