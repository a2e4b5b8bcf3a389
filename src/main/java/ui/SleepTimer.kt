/*
 * Keeps one SleepTimer per process, built lazily from the application context. start builds a
 * CountDownTimer that ticks every second, stores the remaining millis, feeds
 * onRemainingTimeChanged and posts an ongoing notification under one fixed id, so each tick
 * replaces the last one. onFinish goes through stop and then locks the screen, but only while the
 * app's device admin is active. stop cancels the countdown, clears timer, removes the notification
 * and fires onTimerFinished, so a manual stop and a natural finish reach the same callback.
 */
package ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.CountDownTimer
import app.ui.DeviceAdminHelper
import me.meldanex.fallasleep.R
import kotlin.math.ceil

/**
 * The one sleep timer of the process: counts down, shows the remaining minutes in a notification and
 * locks the screen when the time is up.
 */
class SleepTimer private constructor(private val context: Context) {

    // null while no timer runs
    var timer: CountDownTimer? = null
    var onReset: (() -> Unit)? = null
    var onTimerFinished: (() -> Unit)? = null
    var onRemainingTimeChanged: ((Long) -> Unit)? = null

    /**
     * After stop this keeps its last value, because only start and onTick write it.
     */
    private var remainingMillis = 0L
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val NOTIFICATION_ID = 1

        @Volatile
        private var instance: SleepTimer? = null

        /**
         * In this double-checked locking, the volatile read skips the lock once an instance
         * exists, and the second read inside the lock keeps two threads from each building one.
         */
        fun getInstance(context: Context): SleepTimer = instance ?: synchronized(this) {
            instance ?: SleepTimer(context.applicationContext).also { instance = it }
        }
    }

    // The remaining time in whole minutes, rounded up
    fun getRemainingTime(): Int = ceil(remainingMillis / (1000.0 * 60)).toInt()

    fun start(minutes: Int) {
        // The Long literal makes the multiplication Long. For example, 20 minutes gives 1,200,000
        // ms, so getRemainingTime reads 20 before the first tick.
        remainingMillis = minutes * 60_000L
        // CountDownTimer posts its callbacks to the looper of the thread that builds it, so start
        // must run on a looper thread.
        timer = object : CountDownTimer(remainingMillis, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 1,709,250 ms left is 28.4875 minutes, which getRemainingTime rounds
                // up to 29 for the title.
                remainingMillis = millisUntilFinished
                onRemainingTimeChanged?.invoke(millisUntilFinished)
                val notification = Notification.Builder(context, context.getString(R.string.notification_channel_id))
                    .setSmallIcon(R.drawable.ic_sleep_timer)
                    .setContentTitle(getRemainingTime().toString())
                    .setOngoing(true)
                    .build()
                notificationManager.notify(NOTIFICATION_ID, notification)
            }

            override fun onFinish() {
                // stop runs first, so timer is null and the notification is gone before the lock.
                stop()
                val helper = DeviceAdminHelper(context, null)
                // lockNow throws SecurityException unless the caller is an active admin, so
                // without one the timer just ends.
                if (helper.policyManager.isAdminActive(helper.adminComponent)) {
                    helper.policyManager.lockNow()
                }
            }
        }.start()
        // This fires after timer is set, so a listener that reads timer sees it as non-null.
        onReset?.invoke()
    }

    fun stop() {
        timer?.cancel()
        timer = null
        notificationManager.cancel(NOTIFICATION_ID)
        // This fires on a manual stop too, not only when the countdown runs out.
        onTimerFinished?.invoke()
    }
}
