// Stand-in for the outside introspection library that SplashScreenOptions imports under these
// (obfuscated) names: only the members the record uses, their values kept readable for the host.
package ya

interface j_2
