/*
 * Runs one scripted session. A tile tap leads to consent and a first capture, a second tap
 * captures once more through the held projection, and a notification tap stops the service. It
 * prints the link, PNG size and centre pixel after each capture, and the tile state after the
 * first capture and at the end.
 */
package com.telrovik

import android.app.Activity
import android.hardware.display.VirtualDisplay
import android.os.Looper
import android.service.quicksettings.Tile
import com.telrovik.host.MirroredScreen
import com.telrovik.host.SystemProjection
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start: plays the system's part (tile taps, the consent grant, the mirrored screen's
 * frames, the notification tap) around the app's own classes and prints what the app does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirroredScreen::class])
class StartExample {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val tile = Robolectric.buildService(ScreenshotTileService::class.java).create().get()

    private fun tapTile(): AutoRecordActivity {
        tile.onClick()
        // onClick only records an activity start. Building from that recorded intent runs
        // AutoRecordActivity's onCreate, which chooses between consent and capture.
        return Robolectric.buildActivity(AutoRecordActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun showFrameAndWait(service: CaptureService, color: Int) {
        // The 1 ms idle before the frame and the full second after it cover the delays that
        // CaptureServiceTest traces: 500 ms for the first capture and 800 ms for a one-shot
        // capture.
        looper.idleFor(Duration.ofMillis(1))
        MirroredScreen.show(ReflectionHelpers.getField<VirtualDisplay>(service, "virtualDisplay").surface, color)
        looper.idleFor(Duration.ofSeconds(1))
        // Throws if no activity or no link data was started, so a missing capture stops the
        // example.
        val link = shadowOf(app).nextStartedActivity.data!!
        println("link started: $link")
        val png = File(link.getQueryParameter("img")!!)
        val image = ImageIO.read(png)
        println("PNG: ${png.path}, ${image.width}x${image.height}, " +
            "centre pixel #%08X".format(image.getRGB(image.width / 2, image.height / 2)))
    }

    private fun tileState() = if (tile.qsTile.state == Tile.STATE_ACTIVE) "ACTIVE" else "INACTIVE"

    @Test
    fun captureTwiceThenStop() {
        tile.onStartListening()
        val activity = tapTile()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The grant reaches onActivityResult, which records a foreground service start; the next
        // line builds the service from that recorded intent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, SystemProjection.grant())
        val controller = Robolectric.buildService(CaptureService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        showFrameAndWait(controller.get(), 0xFF20C020.toInt())
        println("tile: ${tileState()}")

        // With the projection now held, this tap yields ACTION_CAPTURE_ONCE rather than a new
        // consent request.
        tapTile()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        showFrameAndWait(controller.get(), 0xFF804080.toInt())

        val tap = shadowOf(shadowOf(controller.get()).lastForegroundNotification.contentIntent).savedIntent
        Robolectric.buildActivity(AutoRecordActivity::class.java, tap).setup()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        looper.idle()
        println("service stopped: ${shadowOf(controller.get()).isStoppedBySelf}")
        // Destroying the service clears the running flag. The idle then delivers TileState's
        // broadcast to the listening tile before its state prints.
        controller.destroy()
        looper.idle()
        println("tile: ${tileState()}")
    }
}
