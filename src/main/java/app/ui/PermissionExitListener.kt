/*
 * A dialog click finishes the helper's activity, or does nothing while that activity is null.
 */
package app.ui

import android.content.DialogInterface

class PermissionExitListener(val helper: DeviceAdminHelper) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        helper.activity?.finish()
    }
}
