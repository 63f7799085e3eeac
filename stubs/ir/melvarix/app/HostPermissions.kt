// Stand-in for the Expo runtime's permissions service (the host program, not rebuilt here): it reports
// what Android holds for the app, and when asked, shows no dialog but takes the answer that [answer]
// gives for each permission; [grant] then grants it on the device.
package ir.melvarix.app

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

class HostPermissions(
  private val context: Context,
  private val grant: (String) -> Unit,
  @Volatile var answer: (String) -> Boolean = { false },
) : Permissions {
  /** Permissions the user refused for good. */
  private val refused = HashSet<String>()

  private fun state(permissions: Array<out String>): Map<String, PermissionsResponse> = permissions.associateWith {
    val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    PermissionsResponse(
      if (granted) PermissionsStatus.GRANTED else if (it in refused) PermissionsStatus.DENIED else PermissionsStatus.UNDETERMINED,
      canAskAgain = it !in refused,
    )
  }

  /** The user changed [permissions] in the system settings, after which the app may ask again. */
  fun changedInSettings(permissions: Collection<String>) {
    refused.removeAll(permissions.toSet())
  }

  override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    responseListener.onResult(state(permissions))
  }

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    for (permission in permissions) {
      if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED || permission in refused) continue
      if (answer(permission)) grant(permission) else refused.add(permission)
    }
    responseListener.onResult(state(permissions))
  }
}
