// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package ya

/** A class's descriptor: the class, its annotations and its property descriptors. */
class i_2(
  val type: Class<*>,
  val annotations: Array<f_2>,
  val properties: Array<k_2>,
  val kind: g_2,
  val parent: Any?,
)
