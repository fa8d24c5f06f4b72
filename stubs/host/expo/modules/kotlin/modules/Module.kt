// Stand-in for the Expo modules runtime's Module base class (expo-modules-core can't be had here).
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal var moduleName = ""

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) = appContext.onEvent(moduleName, name, body)
}
