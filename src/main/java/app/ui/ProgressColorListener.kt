/*
 * Copies each Int frame of a ValueAnimator into the seek bar's circleProgressColor; non-Int values
 * make the cast throw.
 */
package app.ui

import android.animation.ValueAnimator
import me.meldanex.fallasleep.MainActivity

class ProgressColorListener(val activity:MainActivity): ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        activity.binding.seekBar.circleProgressColor = animation.animatedValue as Int
    }

}
