/*
 * Quick-settings tile that opens AutoRecordActivity on tap and shows TileState.isRunning as an
 * active or inactive state. While the tile is listening, a receiver registered at runtime for
 * jdjz.TILE_STATE_CHANGED refreshes it, and the receiver is removed when listening stops.
 */
package com.telrovik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.telrovik.utils.TileState

class ScreenshotTileService : TileService() {
    private var receiver: BroadcastReceiver? = null
    override fun onClick() {
        val intent  = Intent(this, AutoRecordActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Collapses the notification shade so the activity is visible.
        startActivityAndCollapse(intent)
    }

    override fun onStartListening() {
        super.onStartListening()
        Log.d("ScreenshotTileService", "onStartListening")
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d("ScreenshotTileService", "onReceive")
                if(intent.action == "jdjz.TILE_STATE_CHANGED"){
                    updateTileUi()
                }
            }
        }
        // 监听磁贴状态广播
        registerReceiver(
            receiver,
            IntentFilter("jdjz.TILE_STATE_CHANGED")
        )

        // Refreshes once on start, because broadcasts sent while not listening were never
        // received.
        updateTileUi()
    }

    override fun onStopListening() {
        super.onStopListening()
        Log.d("ScreenshotTileService", "onStopListening")
        receiver?.let { unregisterReceiver(it) }
        receiver = null
    }

    private fun updateTileUi(){
        // qsTile can be null outside the listening window, so the update is skipped then.
        val tile = qsTile ?: return
        tile.state = if (TileState.isRunning(this)) {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }
}
