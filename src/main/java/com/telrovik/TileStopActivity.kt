/*
 * Stops the running capture service through its static instance, shows a toast only if an instance
 * existed, and finishes at once without showing any screen.
 */
package com.telrovik

import android.os.Bundle
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class TileStopActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if(CaptureService.instance != null) {
            CaptureService.instance?.stop()
            Toast.makeText(
                this,
                "截屏记账服务已停止",
                Toast.LENGTH_SHORT
            ).show()
        }
        finish()
    }
}
