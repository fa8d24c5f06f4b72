// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package ya

/** An annotation as the descriptor records it: its class and its values. */
class f_2(val annotationClass: Class<*>, val values: Map<String, Any?>)
