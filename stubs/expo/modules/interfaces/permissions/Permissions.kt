// Stand-in for the Expo runtime's permissions service (the host program, not rebuilt here).
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

data class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean = true)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  /** Reports the current state of [permissions] without asking. */
  fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)

  /** Asks for what is not granted yet, then reports. */
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
