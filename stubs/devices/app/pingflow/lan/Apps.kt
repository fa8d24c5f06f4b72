// Stand-in for the phone's installed apps (UIDs, labels, icons) and the usage-access grant, set
// through Robolectric's package manager and app-ops shadows.
package app.pingflow.lan

import android.app.AppOpsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Installing appends to the UID's package list without duplicates and sets a one-colour icon;
 * usageAccess sets this app's usage-stats mode.
 */
object Apps {
  private val app get() = RuntimeEnvironment.getApplication()

  fun install(packageName: String, uid: Int, label: String, colour: Int = 0xFF1E88E5.toInt()) {
    val pm = app.packageManager
    val info = ApplicationInfo().also { it.packageName = packageName; it.uid = uid; it.nonLocalizedLabel = label }
    shadowOf(pm).installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = info })
    shadowOf(pm).setPackagesForUid(uid, *(pm.getPackagesForUid(uid)?.toList().orEmpty() + packageName).distinct().toTypedArray())
    shadowOf(pm).setApplicationIcon(packageName, ColorDrawable(colour))
  }

  fun usageAccess(granted: Boolean) {
    val mode = if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
    shadowOf(app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
  }
}
