// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package ya

/** Reads and writes a property of a target by the index its descriptor gives. */
@Suppress("FunctionName")
interface l_2 {
  fun `__pika$PropertyGet`(target: Any?, index: Int): Any?
  fun `__pika$PropertySet`(target: Any?, index: Int, value: Any?)
}
