package me.meldanex.fallasleep

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.service.quicksettings.TileService
import android.view.View
import androidx.activity.ComponentActivity
import databinding.ActivityMainBinding
import me.tankery.lib.circularseekbar.CircularSeekBar
import app.ui.CircleColorListener
import app.ui.DeviceAdminHelper
import app.ui.OnStartClickListener
import app.ui.ProgressColorListener
import ui.SleepTimer
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {

    lateinit var binding: ActivityMainBinding
    private lateinit var sharedPrefsEditor: SharedPreferences.Editor
    private lateinit var animations: AnimatorSet

    // The default time in minutes of the circular seek bar
    var minutes = 0

    // A savedMinutes variable that will persist after the timer finished
    var savedMinutes = INITIAL_STATE

    companion object {
        private const val INITIAL_STATE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the view
        // Inflated without a parent so the same view can be bound and then set as the content.
        val layoutView = layoutInflater.inflate(R.layout.activity_main, null, false)

        // Setup binding
        binding = ActivityMainBinding.bind(layoutView)

        // Set the content view
        setContentView(layoutView)

        // Define the notification channel
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW posts without sound; creating an already existing channel again on every
        // launch leaves it unchanged.
        val notificationChannel = NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(notificationChannel)

        // Setup the animations
        animations = AnimatorSet()

        // Fade the overlay and make it pulsate
        val alphaAnimation = ObjectAnimator.ofFloat(binding.viewWrapper, View.ALPHA, 1.0f, 0.4f)
        // REVERSE with INFINITE swings between full and 40 percent opacity until the set is
        // cancelled.
        alphaAnimation.repeatMode = ObjectAnimator.REVERSE
        alphaAnimation.repeatCount = ObjectAnimator.INFINITE
        alphaAnimation.duration = 1500L

        // Pulsate the progress color between salmon and its complementary color
        val progressColorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), getColor(R.color.salmon), getColor(R.color.salmon_complimentary))
        progressColorAnimation.repeatMode = ValueAnimator.REVERSE
        progressColorAnimation.repeatCount = ValueAnimator.INFINITE
        progressColorAnimation.duration = 1500L
        progressColorAnimation.addUpdateListener(ProgressColorListener(this))

        // Fade the circle color from light gray to the darkest color
        val circleColorFadeAnimation = ValueAnimator.ofObject(ArgbEvaluator(), getColor(R.color.light_gray), getColor(R.color.darkest))
        // With no repeat count this fade plays once and holds the darkest color while the other
        // two keep pulsing.
        circleColorFadeAnimation.duration = 1500L
        circleColorFadeAnimation.addUpdateListener(CircleColorListener(this))

        // Add all the individual animations to one AnimationSet which can be used later to start or stop them
        animations.playTogether(alphaAnimation, progressColorAnimation, circleColorFadeAnimation)

        // Add a listener to the sleepTimer that puts the view into its running state
        val sleepTimer = SleepTimer.getInstance(applicationContext)
        // Assigning replaces any handler set earlier on this timer object, so only this activity's
        // views get updated.
        sleepTimer.onReset = {
            // Disable the seekBar
            binding.seekBar.isEnabled = false

            // Make the pointer invisible while the timer runs
            binding.seekBar.pointerColor = getColor(R.color.invisible)

            // Start the animations
            animations.start()
        }
        // A timer is already running, so show the running state right away
        if (sleepTimer.timer != null){
            // onReset is also called here, so a recreated activity shows the running state of a
            // timer that kept going without it.
            sleepTimer.onReset!!()
        }

        // Define a sleepTimer that resets the UI after it is done
        sleepTimer.onTimerFinished = {
            // Enable the seekBar again
            binding.seekBar.isEnabled = true

            // Animate the reverting of the UI
            binding.seekBar.progress = savedMinutes.toFloat()
            binding.timeTextView.text = savedMinutes.toString()
            animations.cancel()
            binding.viewWrapper.alpha = 1f

            // Revert the color to the beginning salmon color and the pointer to brick red
            binding.seekBar.setCircleProgressColor(getColor(R.color.salmon))
            binding.seekBar.setCircleColor(getColor(R.color.light_gray))
            binding.seekBar.pointerColor = getColor(R.color.brickred)
        }

        // Update the seek bar in the UI
        sleepTimer.onRemainingTimeChanged = { millis ->
            binding.seekBar.progress = ceil(millis / (1000.0 * 60)).toFloat()
            binding.timeTextView.text = SleepTimer.getInstance(applicationContext).getRemainingTime().toString()
        }

        // Prompt for the device admin permission
        DeviceAdminHelper(this, this).showAdminDialog()

        // Import the sharedPreferences of the app
        val sharedPrefs = getSharedPreferences(getString(R.string.shared_prefs_name), MODE_PRIVATE)
        // One editor is kept and reused for every later save.
        sharedPrefsEditor = sharedPrefs.edit()

        // set the default time from the shared prefs.
        val defaultTime = sharedPrefs.getInt(getString(R.string.shared_prefs_default_time_key), resources.getInteger(R.integer.default_time_minutes))
        // minutes is the value the seek bar handler persists; it starts as the stored time, or the
        // resource default when nothing is stored.
        minutes = defaultTime
        // savedMinutes is what onTimerFinished writes back to the seek bar and text once the timer
        // ends.
        savedMinutes = defaultTime
        binding.seekBar.progress = defaultTime.toFloat()
        binding.timeTextView.text = minutes.toString()

        // Save the configured time and update the text field when the user changes it
        binding.seekBar.setOnSeekBarChangeListener(object : CircularSeekBar.OnCircularSeekBarChangeListener {
            override fun onStopTrackingTouch() {
                // Persist the currently configured time after the user is done with it
                sharedPrefsEditor.putInt(getString(R.string.shared_prefs_default_time_key), minutes).apply()

                // Let the quick action tile update itself
                val componentName =
                    ComponentName(applicationContext, SleepTimerTileService::class.java)
                TileService.requestListeningState(applicationContext, componentName)
            }

            override fun onStartTrackingTouch() {}

            override fun onProgressChanged(circularSeekBar: CircularSeekBar?, progress: Float) {
                // Update the time textview to the current setting
                minutes = floor(progress).roundToInt()
                // Writing the whole value back snaps the pointer onto that minute instead of
                // leaving it between marks.
                circularSeekBar?.progress = minutes.toFloat()
                binding.timeTextView.text = minutes.toString()
            }
        })

        // Let the sleepTimer react to clicks on the overlay
        binding.viewWrapper.setOnClickListener(OnStartClickListener(sleepTimer, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The app-wide timer lets go of this activity's views; the next activity sets its own handlers
        SleepTimer.getInstance(applicationContext).apply { onReset = null; onTimerFinished = null; onRemainingTimeChanged = null }
    }

}
