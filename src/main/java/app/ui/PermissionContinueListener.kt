/*
 * A dialog click launches permissionLauncher with adminComponent; nothing happens while the
 * launcher is null.
 */
package app.ui

import android.content.DialogInterface

class PermissionContinueListener(val helper: DeviceAdminHelper) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        helper.permissionLauncher?.launch(helper.adminComponent)
    }
}
