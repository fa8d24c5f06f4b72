// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package O9

import ya.i_2

/** A record the host fills through its introspection descriptor. */
interface e_2 {
  val introspectionData: i_2
}
