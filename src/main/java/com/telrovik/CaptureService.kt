/*
 * Runs a foreground service that mirrors the screen through a MediaProjection into an ImageReader,
 * then hands one captured frame to the app as a PNG via a jdjz deep link. A plain start intent
 * carrying resultCode and data builds the projection once, keeps it in ProjectionHolder, creates
 * the virtual display and schedules a first capture. An ACTION_CAPTURE_ONCE intent only opens a
 * new capture window, and ACTION_STOP_CAST stops the service. Frames arrive on the main looper and
 * are kept in lastBitmapRef only while startStoreImage or needCaptureImage is set. The delayed
 * launchApp then takes that frame, writes it out and clears it.
 */
package com.telrovik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.telrovik.utils.ProjectionHolder
import com.telrovik.utils.TileState
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class CaptureService: Service() {

    /**
     * Assigned only when a new projection is built, so it must not be read before that branch has
     * run.
     */
    private lateinit var mediaProjectionManager: MediaProjectionManager

    //持有回调引用
    private var callback: MediaProjection.Callback? = null

    companion object{
        /**
         * Set only when a fresh projection is obtained and cleared in onDestroy; TileStopActivity
         * calls stop through it.
         */
        var instance: CaptureService? = null
        const val ACTION_CAPTURE_ONCE = "com.telrovik.action.CAPTURE_ONCE"
        const val ACTION_STOP_CAST   = "com.telrovik.action.STOP_CAST"
    }

    private var virtualDisplay: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Holds a copy of the newest stored frame; launchApp takes it and clears it, so a window that
     * stores no frame leads to the empty-data link.
     */
    private val lastBitmapRef = AtomicReference<Bitmap>()
    /**
     * Cleared whenever a frame is stored, so a request set through it keeps at most one frame.
     */
    private var needCaptureImage = false
    private var captureImagePath: String? = null
    /**
     * True for the length of a window opened by captureScreen; every frame arriving meanwhile
     * overwrites lastBitmapRef.
     */
    private var startStoreImage = false

    override fun onBind(intent: Intent?): IBinder? = null // 不需要绑定

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_CAST) {
            // 记录日志，方便调试
            Log.d("CaptureService", "停止截屏前台服务")
            stop()
            return START_NOT_STICKY
        }

        // Capture-only requests reuse the reader and display already built and do not touch the
        // notification or projection.
        val captureOnly = intent?.action == ACTION_CAPTURE_ONCE
        if (captureOnly) {
            captureScreen()
        } else {
            // resultCode falls back to 0 when absent; a projection is only requested when data is
            // present.
            val resultCode = intent?.getIntExtra("resultCode", 0) ?: 0
            val data = intent?.getParcelableExtra<Intent>("data")
            createNotificationChannel()
            // 构建跳转回 Activity 的 PendingIntent
            val stopCastPendingIntent = Intent(this, AutoRecordActivity::class.java).apply {
                // 设置一个特定的 action，方便我们在 Activity 中识别
                action = ACTION_STOP_CAST
            }.let { intent ->
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }

            val notification = NotificationCompat.Builder(applicationContext, "screenshot_channel")
                .setContentTitle("截屏记账运行中")
                .setContentText("点击即可停止")
                .setSmallIcon(R.drawable.ic_auto_record)
                .setOngoing(true)
                .setContentIntent(stopCastPendingIntent)
                .build()

            // The service becomes foreground with the media-projection type before
            // getMediaProjection runs below; recent Android versions reject a projection obtained
            // before this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    101,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            } else {
                startForeground(101, notification)
            }
            // A projection already held is reused, so repeated start intents never request a
            // second one.
            if(ProjectionHolder.mediaProjection == null && data != null){
                mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

                ProjectionHolder.mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)
                instance = this
                // Mirrors onDestroy's cleanup and nulls the holder, so the next start intent
                // builds a fresh projection.
                callback = object : MediaProjection.Callback() {
                    override fun onStop() { // 系统已经 stop 过了，这里只做清理
                        super.onStop()
                        Log.d("CaptureService", "MediaProjection 被系统终止")
                        virtualDisplay?.release()
                        reader?.close()
                        ProjectionHolder.mediaProjection = null
                        stopForeground(true)
                        stopSelf()
                    }
                }
                // Registered before initCapture creates the virtual display; the callback runs on
                // the main looper, like the frame listener.
                ProjectionHolder.mediaProjection?.registerCallback(callback!!, Handler(Looper.getMainLooper()))
            }

            // Runs on every non-capture start while a projection exists, then opens a 500 ms store
            // window instead of the default 800 ms.
            if(ProjectionHolder.mediaProjection != null) {
                initCapture()
                Handler(Looper.getMainLooper()).postDelayed({
                    captureScreen(500)
                }, 1)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Stopping the projection fires the registered onStop callback; stopSelf then leads to
     * onDestroy, which releases whatever is left.
     */
    fun stop(){
        ProjectionHolder.mediaProjection?.stop()
        stopForeground(true)
        stopSelf()
    }

    private fun initCapture(){
        TileState.setRunning(this@CaptureService, true)
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val density = metrics.densityDpi
        Log.d("CaptureService", "开始截图")
        // A repeated plain start rebuilds the capture, so the display and reader it replaces go first.
        virtualDisplay?.release()
        reader?.close()
        // Two buffered images at full screen size; the listener runs on the main thread, the same
        // thread as the flag changes in captureScreen.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).apply {
            setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
                override fun onImageAvailable(reader: ImageReader?) {
                    // acquireLatestImage drops older queued frames; a null result just returns.
                    val image = this@CaptureService.reader!!.acquireLatestImage() ?: return
                    if(startStoreImage || needCaptureImage) {
                        Log.d("CaptureService", "标志位=1")
                        var bitmap: Bitmap? = null
                        needCaptureImage = false
                        try {
                            val plane = image.planes[0]
                            val buffer = plane.buffer
                            val pixelStride = plane.pixelStride
                            val rowStride = plane.rowStride
                            // Rows may be padded: with width 1080, pixelStride 4 and rowStride
                            // 4352, rowPadding is 32 bytes, so the bitmap is 1088 pixels wide and
                            // copyPixelsFromBuffer reads whole rows before the crop back to 1080.
                            val rowPadding = rowStride - pixelStride * width

                            bitmap = Bitmap.createBitmap(
                                width + rowPadding / pixelStride,
                                height,
                                Bitmap.Config.ARGB_8888
                            )
                            bitmap.copyPixelsFromBuffer(buffer)
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                            // A separate copy is stored, so recycling the local bitmap in finally
                            // leaves the stored frame intact.
                            lastBitmapRef.set(bitmap.copy(bitmap.config!!, false))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            // Always closing the image frees one of the reader's two slots;
                            // otherwise new frames stop arriving.
                            image.close()
                            bitmap?.recycle()
                        }
                    } else {
                        image.close()
                    }
                }

            }, Handler(Looper.getMainLooper()))
        }
        // Mirrors the screen at its own size and density straight into the reader's surface.
        virtualDisplay = ProjectionHolder.mediaProjection!!.createVirtualDisplay(
            "ScreenCapture",
            width,
            height,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader!!.surface,
            null,
            null
        )
        Log.d("CaptureService", "创建virtualDisplay完成")
    }

    private fun launchApp(){
        // getAndSet(null) makes each stored frame usable by only one launch.
        val lastBitmap = lastBitmapRef.getAndSet(null)
        val autoRecordUri = if(lastBitmap == null) {
            //组织数据
            Uri.Builder()
                .scheme("jdjz")
                .authority("telrovik")
                .path("autoRecord/emptyDataHelp")
                .build()
        } else {
            // A fixed file name in the external cache, so each capture overwrites the previous
            // PNG.
            val outFile = File(externalCacheDir, "autoRecord.png")
            outFile.outputStream().use {
                lastBitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            val localPath = outFile.absolutePath
            captureImagePath = localPath
            Log.d("CaptureService", "保存图片成功：$localPath")
            Uri.Builder()
                .scheme("jdjz")
                .authority("telrovik")
                .path("autoRecord")
                .appendQueryParameter("img", captureImagePath)
                .build()
        }


        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP reuses
        // an existing instance instead of stacking a new one.
        val intent = Intent(Intent.ACTION_VIEW, autoRecordUri).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        startActivity(intent)
        captureImagePath = null
    }

    /**
     * 延时捕获截屏，默认延时0.8秒
     */
    fun captureScreen(delay: Int? = null){
        Log.d("CaptureService", "needCaptureImage=1")
        // A null delay means 800 ms; when the delay ends, the window closes and launchApp uses
        // whatever frame was last stored.
        startStoreImage = true
        Handler(Looper.getMainLooper()).postDelayed({
            startStoreImage = false
            launchApp()
        }, if(delay == null) 800L else delay.toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing instance stops TileStopActivity from calling into this destroyed service.
        instance = null
        virtualDisplay?.release()
        reader?.close()
        ProjectionHolder.mediaProjection = null
        // Marks the tile not running on every teardown path that ends here.
        TileState.setRunning(this@CaptureService, false)
    }

    private fun createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the one used by the notification builder; channels are only needed
            // from O onward, and recreating an existing one has no effect.
            val channel = NotificationChannel("screenshot_channel",
                "截屏服务",
                NotificationManager.IMPORTANCE_LOW)
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }
}
