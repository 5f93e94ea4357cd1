/*
 * Opened by the tile and by a tap on CaptureService's notification; shows nothing. ACTION_STOP_CAST
 * is handed on to CaptureService; while a projection is held a new capture is requested; otherwise
 * the user is asked for screen-capture consent, and a grant starts CaptureService with it.
 */
package com.telrovik

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telrovik.utils.ProjectionHolder

class AutoRecordActivity : AppCompatActivity() {

    companion object {
        private const val REQUEST_CAPTURE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            intent.action == CaptureService.ACTION_STOP_CAST -> {
                startService(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_STOP_CAST))
                finish()
            }
            ProjectionHolder.mediaProjection != null -> {
                startService(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_CAPTURE_ONCE))
                finish()
            }
            else -> {
                val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            ContextCompat.startForegroundService(
                this,
                Intent(this, CaptureService::class.java)
                    .putExtra("resultCode", resultCode)
                    .putExtra("data", data)
            )
        }
        finish()
    }
}
