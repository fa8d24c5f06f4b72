// Stand-in for Android's keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
// with a key store of generated entries and an RSA key-pair generator that reads the
// KeyGenParameterSpec (alias, subject, serial, validity, key size) and self-signs the certificate
// with BouncyCastle. The host installs it, as Android does.
package app.pingflow.lan

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.security.auth.x500.X500Principal

/** A fresh RSA key pair with a certificate for it that it signs itself. */
fun selfSigned(subject: X500Principal, serial: BigInteger, notBefore: Date, notAfter: Date, keySize: Int): Pair<KeyPair, X509Certificate> {
  // The private key is an ordinary software RSA key whose encoded bytes can be read, unlike a key
  // in Android's keystore, whose getEncoded gives null.
  val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(keySize) }.generateKeyPair()
  val signer = JcaContentSignerBuilder("SHA256withRSA").build(pair.private)
  val holder = JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, pair.public).build(signer)
  return pair to JcaX509CertificateConverter().getCertificate(holder)
}

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for Android's keystore") {
  private class Entry(val key: PrivateKey, val certificate: X509Certificate, val created: Date)

  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
      override fun newInstance(parameter: Any?) = Store()
    })
    putService(object : Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
      override fun newInstance(parameter: Any?) = Generator()
    })
  }

  private class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.certificate) }
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    /**
     * Importing a key or a certificate throws in this stub, while Android's keystore accepts both
     * setKeyEntry and setCertificateEntry.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases() = Collections.enumeration(entries.keys)
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    /**
     * No entry here is ever a certificate entry, since certificates cannot be stored on their own
     * in this stub.
     */
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    private fun unsupported(): Nothing = throw UnsupportedOperationException("Keys are made by the AndroidKeyStore generator")
  }

  private class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }

    override fun generateKeyPair(): KeyPair {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      val (pair, certificate) = selfSigned(
        spec.certificateSubject, spec.certificateSerialNumber, spec.certificateNotBefore, spec.certificateNotAfter,
        if (spec.keySize > 0) spec.keySize else 2048,
      )
      entries[spec.keystoreAlias] = Entry(pair.private, certificate, Date())
      return pair
    }
  }

  companion object {
    private val entries = ConcurrentHashMap<String, Entry>()

    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStore())
    }
  }
}
