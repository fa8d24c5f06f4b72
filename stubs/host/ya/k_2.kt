// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package ya

/** A property's descriptor; [index] is what [accessor] takes. The three flags are kept as given. */
class k_2(
  val name: String,
  val visibility: t_2,
  val annotations: Array<f_2>,
  val kind: s_2,
  val index: Int,
  val accessor: l_2,
  val flag1: Boolean,
  val flag2: Boolean,
  val flag3: Boolean,
)
