/*
 * Drives a quick settings tile from the process-wide SleepTimer. The label always comes from the
 * minutes saved in shared preferences, never from the remaining time, and the tile state mirrors
 * whether timer is non-null. A tap toggles that same instance, then redraws the tile.
 */
package me.meldanex.fallasleep

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import ui.SleepTimer

/**
 * Quick settings tile: shows the saved minutes and whether a timer runs; a tap starts or stops it.
 */
class SleepTimerTileService : TileService() {

    override fun onStartListening() {
        updateTile()
    }

    override fun onClick() {
        val sleepTimer = SleepTimer.getInstance(this)
        if (sleepTimer.timer != null) {
            sleepTimer.stop()
        } else {
            sleepTimer.start(savedMinutes())
        }
        updateTile()
    }

    /**
     * When nothing has been saved under the key, the default_time_minutes resource is used.
     */
    private fun savedMinutes(): Int =
        getSharedPreferences(getString(R.string.shared_prefs_name), MODE_PRIVATE)
            .getInt(getString(R.string.shared_prefs_default_time_key), resources.getInteger(R.integer.default_time_minutes))

    private fun updateTile() {
        // While the service has no tile, the update is skipped.
        val tile = qsTile ?: return
        tile.label = savedMinutes().toString()
        tile.state = if (SleepTimer.getInstance(this).timer != null) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
