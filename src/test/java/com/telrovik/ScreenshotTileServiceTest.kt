/*
 * Checks ScreenshotTileService. A tap starts AutoRecordActivity. While the tile listens, each
 * TileState broadcast moves qsTile between active and inactive; after onStopListening, broadcasts
 * change nothing.
 */
package com.telrovik

import android.os.Looper
import android.service.quicksettings.Tile
import com.telrovik.utils.TileState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenshotTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tile = Robolectric.buildService(ScreenshotTileService::class.java).create().get()

    @Test
    fun tapOpensAutoRecordActivity() {
        tile.onClick()
        assertEquals(AutoRecordActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun tileFollowsTileStateOnlyWhileListening() {
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        TileState.setRunning(app, true)
        // Idling delivers the broadcast on the main looper, so the tile state is read only after
        // that.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        TileState.setRunning(app, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // From here the tile stays inactive although the stored flag is true, so the tile follows
        // broadcasts only while listening.
        tile.onStopListening()
        TileState.setRunning(app, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
