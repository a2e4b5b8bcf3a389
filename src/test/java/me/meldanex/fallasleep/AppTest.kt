/*
 * These Robolectric tests drive MainActivity, the tile service and the shared SleepTimer through
 * real view events and the paused main looper, so countdowns advance only as far as idleFor moves
 * the clock. The properties below read notifications, keyguard state and the timer afresh on every
 * access. Admin rights come from the DevicePolicyManager shadow, saved minutes go straight into
 * shared preferences, and the @Before hook clears the SleepTimer singleton by reflection, so a
 * timer from one test cannot reach the next.
 */
package me.meldanex.fallasleep

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Message
import app.threading.MainThreadHandler
import android.service.quicksettings.Tile
import android.view.MotionEvent
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import ui.SleepTimer
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * This is read on every access, because each test gets a new application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The lock from lockNow is observed through this keyguard state.
     */
    private val locked get() = app.getSystemService(KeyguardManager::class.java).isKeyguardLocked
    /**
     * This is null whenever no countdown runs.
     */
    private val timer get() = SleepTimer.getInstance(app).timer

    // SleepTimer is one per process; each test's application gets a new one
    @Before
    fun resetSleepTimer() =
        SleepTimer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Marks DeviceAdminReceiverImpl active, so isAdminActive is true and launch shows no admin
     * dialog.
     */
    private fun makeAdmin() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setActiveAdmin(ComponentName(app, DeviceAdminReceiverImpl::class.java))

    /**
     * Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the next launch or tile read
     * sees the value.
     */
    private fun saveMinutes(minutes: Int) = app.getSharedPreferences(app.getString(R.string.shared_prefs_name), 0)
        .edit().putInt(app.getString(R.string.shared_prefs_default_time_key), minutes).commit()

    /**
     * Advances the main looper's clock and runs whatever falls due, ticks and frames included;
     * with 0.0 it runs only what is already due.
     */
    private fun idleFor(seconds: Double) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /**
     * setup brings a new activity through create, start, resume and visible on every call.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Sends one touch at view-local coordinates straight to the seek bar, with downTime and
     * eventTime both 0.
     */
    private fun MainActivity.touch(action: Int, x: Float, y: Float) =
        binding.seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Checks an enabled bar, progress and label equal to minutes, and the three idle colours.
     */
    private fun MainActivity.assertIdleScreen(minutes: Int) {
        assertTrue(binding.seekBar.isEnabled)
        assertEquals(minutes.toFloat(), binding.seekBar.progress)
        assertEquals(minutes.toString(), binding.timeTextView.text.toString())
        assertEquals(getColor(R.color.salmon), binding.seekBar.circleProgressColor)
        assertEquals(getColor(R.color.light_gray), binding.seekBar.circleColor)
        assertEquals(getColor(R.color.brickred), binding.seekBar.pointerColor)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launchShowsDefaultMinutesAndCreatesChannel() {
        makeAdmin()
        val activity = launch()
        // With nothing saved, 30 is the expected default.
        activity.assertIdleScreen(30)
        // no admin dialog once the app is admin
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The channel must exist before SleepTimer posts notifications that name its id.
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(app.getString(R.string.notification_channel_id)))

        // The NATIVE graphics mode renders real pixels, so this writes the whole window as a PNG;
        // FileOutputStream throws if the target folder is missing.
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity shows ${activity.binding.timeTextView.text} minutes")
    }

    @Test
    fun dragSnapsToWholeMinutesAndSavesThemOnRelease() {
        with(launch()) {
            // Width serves both axes, so this centre holds only for a square seek bar.
            val center = binding.seekBar.width / 2f
            // 95.7 degrees clockwise from the top of a 60 minute circle: 15.95 minutes
            touch(MotionEvent.ACTION_DOWN, center + 100, center + 10)
            // 15.95 minutes shows as 15, so the value is cut down to whole minutes, not rounded to
            // 16.
            assertEquals(15f, binding.seekBar.progress)
            assertEquals("15", binding.timeTextView.text.toString())
            touch(MotionEvent.ACTION_UP, center + 100, center + 10)
            // A fresh activity reads 15, so the release saved it.
            assertEquals(15f, launch().binding.seekBar.progress)
        }
    }

    @Test
    fun tapStartsCountdownAndTapWhileRunningStopsWithoutLock() {
        makeAdmin()
        // frames wait for the clock, so the animations can be seen halfway
        ShadowChoreographer.setPaused(true)
        with(launch()) {
            // A click on viewWrapper is what starts the countdown.
            binding.viewWrapper.performClick()
            // While a countdown runs, the bar takes no touches and its pointer is hidden.
            assertFalse(binding.seekBar.isEnabled)
            assertEquals(getColor(R.color.invisible), binding.seekBar.pointerColor)
            // the first frame starts the animations, a later one is halfway through them
            idleFor(0.1)
            idleFor(0.65)
            // Halfway through, each animated value lies between its start and end.
            assertTrue(binding.viewWrapper.alpha < 1f)
            assertNotEquals(getColor(R.color.salmon), binding.seekBar.circleProgressColor)
            assertNotEquals(getColor(R.color.light_gray), binding.seekBar.circleColor)

            // The total elapsed time is now 0.1 + 0.65 + 90 = 90.75 s of the 1800 s countdown.
            idleFor(90.0)
            // 28 minutes and 29.25 seconds are left
            assertEquals(29f, binding.seekBar.progress)
            assertEquals("29", binding.timeTextView.text.toString())
            // single fails on zero or several notifications, so every tick replaced the one
            // before.
            assertEquals(app.getString(R.string.notification_channel_id), notifications.single().channelId)
            // android.title is the extras key that Notification.Builder fills from
            // setContentTitle.
            assertEquals("29", notifications.single().extras.getCharSequence("android.title"))

            // A second click stops the countdown and restores the idle screen.
            binding.viewWrapper.performClick()
            assertIdleScreen(30)
            assertTrue(notifications.isEmpty())
            // Idling past the full 30 minutes shows that the cancelled timer never reaches
            // onFinish, so nothing locks.
            idleFor(30 * 60.0)
            assertFalse(locked)
        }
    }

    @Test
    fun finishLocksTheScreenAndRestoresTheMinutesThatRan() {
        makeAdmin()
        with(launch()) {
            // the launch shows 30, the user drags to 1
            val center = binding.seekBar.width / 2f
            // Here atan2(-100, 15) is -81.47°, plus 90 gives 8.53°, and 8.53 / 360 × 60 = 1.42,
            // which shows as 1 minute.
            touch(MotionEvent.ACTION_DOWN, center + 15, center - 100)
            touch(MotionEvent.ACTION_UP, center + 15, center - 100)
            binding.viewWrapper.performClick()
            // 61 s passes the 60 s countdown, so onFinish runs.
            idleFor(61.0)
            assertTrue(locked)
            assertNull(timer)
            assertTrue(notifications.isEmpty())
            // The screen shows 1, the minutes that ran, not the default 30.
            assertIdleScreen(1)
        }
    }

    @Test
    fun finishWithoutAdminLocksNothing() {
        // With 1 saved minute and no makeAdmin, finishing must skip lockNow.
        saveMinutes(1)
        launch().binding.viewWrapper.performClick()
        idleFor(61.0)
        assertFalse(locked)
    }

    @Test
    fun reopenedActivityShowsRunningTimer() {
        makeAdmin()
        launch().binding.viewWrapper.performClick()
        // The second activity shares the singleton's running timer, so it opens in the running
        // state.
        val reopened = launch()
        assertFalse(reopened.binding.seekBar.isEnabled)
        assertEquals(reopened.getColor(R.color.invisible), reopened.binding.seekBar.pointerColor)
    }

    @Test
    fun adminDialogReturnsAfterRefusalAndExitCloses() {
        // Without admin rights, launch shows the dialog; it cannot be cancelled, so only its
        // buttons close it.
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(app.getString(R.string.permission_dialog_title), shadowOf(dialog).title)

        // The positive button launches the admin contract, and idleFor(0.0) runs the posted work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0.0)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(ComponentName(app, DeviceAdminReceiverImpl::class.java),
            request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        // RESULT_CANCELED parses to false, and the result callback asks for the dialog again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)

        val again = ShadowAlertDialog.getLatestAlertDialog()
        // A new dialog object is shown, not the old one again.
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)
        // The negative button finishes the activity.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(0.0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tileShowsSavedMinutesAndTapStartsAndStopsTimer() {
        // The tile label shows the saved minutes, not the default.
        saveMinutes(20)
        val service = Robolectric.buildService(SleepTimerTileService::class.java).create().get()
        service.onStartListening()
        assertEquals("20", service.qsTile.label)
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)

        service.onClick()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        // The first tick has not yet run, so 1,200,000 ms gives exactly 20.
        assertEquals(20, SleepTimer.getInstance(app).getRemainingTime())

        service.onClick()
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        assertNull(timer)
    }

    @Test
    fun mainThreadHandlerSendsAsynchronousMessages() {
        // Sending a message through the returned handler must mark the message asynchronous, and
        // the handler must use the looper it was given.
        val handler = MainThreadHandler.createHandler(Looper.getMainLooper())
        assertSame(Looper.getMainLooper(), handler.looper)
        val message = Message.obtain()
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
    }
}
