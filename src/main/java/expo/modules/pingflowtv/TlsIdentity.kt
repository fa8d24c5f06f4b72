package expo.modules.pingflowtv

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager

private const val CLIENT_ALIAS = "pingflow_atv_remote"

// TVs present a self-signed certificate that no authority vouches for, so it is accepted as is.
internal object TrustTv : X509TrustManager {
  override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
  override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
  override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

// Presents the Keystore key and its certificate as this client's TLS identity.
internal class ClientKeyManager(
  private val key: PrivateKey,
  private val chain: Array<X509Certificate>,
) : X509KeyManager {
  override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?) = CLIENT_ALIAS
  override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf(CLIENT_ALIAS)
  override fun getCertificateChain(alias: String?) = chain
  override fun getPrivateKey(alias: String?) = key
  override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String? = null
  override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
}
