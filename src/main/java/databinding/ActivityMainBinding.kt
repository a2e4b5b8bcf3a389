/*
 * Looks up the three views of an inflated layout by id, so callers reach them as typed properties.
 * The private constructor leaves bind as the only way to build one.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import me.meldanex.fallasleep.R
import me.tankery.lib.circularseekbar.CircularSeekBar

/**
 * The views of layout activity_main.
 */
class ActivityMainBinding private constructor(
    val seekBar: CircularSeekBar,
    val timeTextView: TextView,
    val viewWrapper: FrameLayout
) {
    companion object {
        @JvmStatic
        fun bind(view: View) = ActivityMainBinding(
            view.findViewById(R.id.seekBar),
            view.findViewById(R.id.timeTextView),
            view.findViewById(R.id.viewWrapper)
        )
    }
}
