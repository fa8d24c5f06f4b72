// Stand-in for the Settings app's add-network dialog (ACTION_WIFI_ADD_NETWORKS, started for a
// result): it saves the networks it is given and answers RESULT_OK with a result code per network
// (saved, or already there), or RESULT_CANCELED; whether the user approves is input.
package app.pingflow.lan

import android.app.Activity
import android.content.Intent
import android.net.wifi.WifiNetworkSuggestion
import android.provider.Settings
import expo.modules.kotlin.AppContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class AddNetworkDialog(private val host: AppContext, private val activity: Activity) {
  val saved = LinkedHashSet<String>()
  private var open: ShadowActivity.IntentForResult? = null

  /** Picks up a dialog that a module started; true when one has just opened. */
  fun poll(): Boolean {
    val started = shadowOf(activity).nextStartedActivityForResult
    if (started?.intent?.action != Settings.ACTION_WIFI_ADD_NETWORKS) return false
    open = started
    return true
  }

  fun answer(approve: Boolean) {
    val request = open ?: throw IllegalStateException("No add-network dialog is open")
    open = null
    if (!approve) return host.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null)
    val networks = request.intent.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, WifiNetworkSuggestion::class.java)
    val codes = ArrayList(networks.orEmpty().map {
      if (saved.add(it.ssid!!)) Settings.ADD_WIFI_RESULT_SUCCESS else Settings.ADD_WIFI_RESULT_ALREADY_EXISTS
    })
    host.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().putIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, codes))
  }
}
