package app.ui

import android.content.ComponentName
import android.content.DialogInterface
import androidx.activity.result.ActivityResultLauncher

class PermissionContinueListener(val helper: DeviceAdminHelper) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The launcher was registered with PermissionResultCallback, whose input is the component.
        @Suppress("UNCHECKED_CAST")
        (helper.permissionLauncher as ActivityResultLauncher<ComponentName>?)?.launch(helper.adminComponent)
    }
}
