/*
 * Copies each Int frame of a ValueAnimator into the seek bar's circleColor on MainActivity's
 * binding.
 */
package app.ui

import android.animation.ValueAnimator
import me.meldanex.fallasleep.MainActivity

class CircleColorListener(val activity: MainActivity
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {

        activity.binding.seekBar.circleColor = animation.animatedValue as Int
    }

}
