/*
 * Turns a device-admin receiver's ComponentName into the system intent that asks the user to
 * activate it, and maps the returned code to a Boolean. Cancelling, or any code other than
 * RESULT_OK, gives false, and the returned intent is never read.
 */
package contract

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

// The add-device-admin screen for the given receiver; true on RESULT_OK
class PermissionResultCallback : ActivityResultContract<ComponentName, Boolean>() {

    override fun createIntent(context: Context, input: ComponentName): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
}
