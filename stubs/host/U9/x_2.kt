// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package U9

@Retention(AnnotationRetention.RUNTIME)
annotation class x_2
