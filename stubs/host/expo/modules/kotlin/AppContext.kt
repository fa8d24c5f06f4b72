// Stand-in for the Expo modules runtime's app context (expo-modules-core is a host program that
// can't be had here), with the host's side: it registers modules, calls their functions by name
// with JavaScript values, delivers activity results, destroys them and hands events on.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload

class AppContext(val reactContext: Context?, private val activity: Activity?) {
  val throwingActivity: Activity
    get() = activity ?: throw IllegalStateException("The current activity is no longer available")

  /** Receives each event a module sends: module name, event name, body. */
  var onEvent: (String, String, Bundle?) -> Unit = { _, _, _ -> }

  private val modules = LinkedHashMap<String, ModuleDefinitionData>()

  fun register(module: Module): String {
    module.appContext = this
    val definition = module.definition()
    module.moduleName = definition.name
    modules[definition.name] = definition
    return definition.name
  }

  /**
   * Calls [function] of [module] as JavaScript would: numbers arrive as Double and become the
   * declared Int, Long or Double; a trailing Promise parameter gets the returned promise, otherwise
   * the function's return value (or its exception) settles it.
   */
  fun call(module: String, function: String, args: List<Any?>): Promise {
    val promise = Promise()
    val fn = modules[module]?.functions?.get(function)
    if (fn == null) {
      promise.reject("ERR_UNKNOWN_FUNCTION", "$module.$function does not exist", null)
      return promise
    }
    try {
      val takesPromise = fn.types.lastOrNull()?.classifier == Promise::class
      val count = fn.types.size - if (takesPromise) 1 else 0
      if (args.size != count) throw IllegalArgumentException("$function takes $count arguments, got ${args.size}")
      val values = fn.types.take(count).mapIndexed { i, type -> convert(args[i], type.classifier) }
      if (takesPromise) fn.body(values + promise) else promise.resolve(fn.body(values))
    } catch (e: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", e.message, e)
    }
    return promise
  }

  private fun convert(value: Any?, type: Any?): Any? = when {
    value !is Number -> value
    type == Int::class -> value.toInt()
    type == Long::class -> value.toLong()
    type == Double::class -> value.toDouble()
    else -> value
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { definition -> definition.activityResultHandlers.forEach { it(activity, payload) } }
  }

  fun destroy() = modules.values.forEach { definition -> definition.destroyHandlers.forEach { it() } }
}
