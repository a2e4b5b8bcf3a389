package app.ui

import android.animation.ValueAnimator
import me.meldanex.fallasleep.MainActivity

class CircleColorListener(val activity: MainActivity
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {

        // Animated values must be Int colors, otherwise this cast throws.
        activity.binding.circularSeekBar.circleColor = animation.animatedValue as Int
    }

}
