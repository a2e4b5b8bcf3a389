/*
 * A click toggles the shared SleepTimer. A non-null timer means a countdown runs, so it is
 * stopped; otherwise the activity's current minutes are copied to savedMinutes and passed to
 * start.
 */
package app.ui

import android.view.View
import me.meldanex.fallasleep.MainActivity
import ui.SleepTimer

/**
 * Starts the sleep timer for the chosen minutes, or stops the running one.
 */
class OnStartClickListener(val sleepTimer: SleepTimer, val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (sleepTimer.timer != null) {
            sleepTimer.stop()
        } else {
            // The finished screen shows the minutes that ran
            activity.savedMinutes = activity.minutes
            sleepTimer.start(activity.minutes)
        }
    }
}
