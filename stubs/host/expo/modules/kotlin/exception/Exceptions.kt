// Stand-in for the Expo modules runtime's exceptions (expo-modules-core can't be had here).
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
