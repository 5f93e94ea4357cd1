/*
 * Keeps whether the capture service is running as one private preference flag, and announces every
 * write with a broadcast.
 */
package com.telrovik.utils

import android.content.Context
import android.content.Intent

/**
 * 截屏服务是否运行，磁贴据此显示状态。
 * The flag lives in SharedPreferences; each change is broadcast as jdjz.TILE_STATE_CHANGED.
 */
object TileState {
    private const val PREFS = "tile_state"
    private const val KEY_RUNNING = "running"

    fun setRunning(context: Context, running: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_RUNNING, running)
            .apply()
        // Sent after apply(), which updates the in-memory value at once, so a receiver that calls
        // isRunning already sees the new flag.
        context.sendBroadcast(Intent("jdjz.TILE_STATE_CHANGED"))
    }

    fun isRunning(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_RUNNING, false)
}
