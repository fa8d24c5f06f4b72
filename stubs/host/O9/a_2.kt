// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package O9

/** Marks a record property that the host fills. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class a_2
