/*
 * Asks the user through a non-cancelable dialog to grant device-admin rights for
 * DeviceAdminReceiverImpl. Construction fetches the DevicePolicyManager and builds the admin
 * ComponentName. When an activity is given, it also registers a result launcher with
 * PermissionResultCallback and AdminResultHandler. The dialog's button listeners receive this
 * helper, so they can reach its launcher and manager.
 */
package app.ui

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import contract.PermissionResultCallback
import admin.AdminResultHandler
import me.meldanex.fallasleep.DeviceAdminReceiverImpl
import me.meldanex.fallasleep.MainActivity
import me.meldanex.fallasleep.R

class DeviceAdminHelper(
    val context: Context, val activity: MainActivity?
) {

    val policyManager: DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    val adminComponent: ComponentName =
        ComponentName(context, DeviceAdminReceiverImpl::class.java)

    val dialogBuilder: AlertDialog.Builder =
        AlertDialog.Builder(context)

    /**
     * registerForActivityResult must be called before the activity is started, so this helper has
     * to be built early; with a null activity the launcher stays null and no dialog appears.
     */
    val permissionLauncher: ActivityResultLauncher<ComponentName>? =
        activity?.registerForActivityResult(PermissionResultCallback(), AdminResultHandler(this))

    fun showAdminDialog() {
        // no dialog if activity is not set, or when admin permission is already granted
        if (activity != null
            && permissionLauncher != null
            && !policyManager.isAdminActive(adminComponent)
        ) {

            dialogBuilder
                .setTitle(R.string.permission_dialog_title)
                .setMessage(R.string.permission_dialog_text)
                .setCancelable(false)
                .setPositiveButton(
                    R.string.permission_dialog_continue, PermissionContinueListener(this)
                )
                .setNegativeButton(R.string.permission_dialog_exit, PermissionExitListener(this))

            dialogBuilder.create().show()
        }
    }
}
