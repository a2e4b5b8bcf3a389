/*
 * Routes every result of the admin request back to the helper's showAdminDialog; the Boolean
 * itself is never read.
 */
package admin

import androidx.activity.result.ActivityResultCallback
import app.ui.DeviceAdminHelper

/**
 * Back from the add-device-admin screen: the dialog shows again while the app is still no admin.
 */
class AdminResultHandler(val helper: DeviceAdminHelper) : ActivityResultCallback<Boolean> {

    override fun onActivityResult(result: Boolean) {
        helper.showAdminDialog()
    }
}
