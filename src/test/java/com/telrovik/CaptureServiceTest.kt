/*
 * Exercises CaptureService under Robolectric. SystemProjection grants and ends the projection, and
 * the MirroredScreen shadow supplies frames. Each test starts the service through start(),
 * advances the main looper's fake clock to drive the delayed capture, and reads the deep link the
 * service opens. The @After step clears ProjectionHolder and CaptureService.instance because they
 * are statics that the next test would otherwise see. The three stopping paths (notification tap,
 * TileStopActivity, system ending the projection) share assertReleased.
 */
package com.telrovik

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.net.Uri
import android.os.Looper
import com.telrovik.host.MirroredScreen
import com.telrovik.host.SystemProjection
import com.telrovik.utils.ProjectionHolder
import com.telrovik.utils.TileState
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirroredScreen::class])
class CaptureServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun releaseProjection() {
        ProjectionHolder.mediaProjection = null
        CaptureService.instance = null
    }

    /**
     * The default data is a fresh grant. With null, no extras are put and the service gets nothing
     * to project. startCommand(0, 1) delivers the intent as start id 1.
     */
    private fun start(data: Intent? = SystemProjection.grant()): ServiceController<CaptureService> {
        val intent = Intent(app, CaptureService::class.java)
        if (data != null) intent.putExtra("resultCode", Activity.RESULT_OK).putExtra("data", data)
        return Robolectric.buildService(CaptureService::class.java, intent).create().startCommand(0, 1)
    }

    private fun showFrame(service: CaptureService, color: Int) {
        // Reads the private virtualDisplay field by reflection and paints one solid frame onto its
        // surface, then idles so work posted for that frame runs.
        MirroredScreen.show(ReflectionHelpers.getField<VirtualDisplay>(service, "virtualDisplay").surface, color)
        looper.idle()
    }

    /**
     * Pops the next started activity, requires it to be ACTION_VIEW, and returns its data; the
     * result is null when nothing was started.
     */
    private fun startedLink(): Uri? = shadowOf(app).nextStartedActivity?.also {
        assertEquals(Intent.ACTION_VIEW, it.action)
    }?.data

    private fun assertLinkHoldsFrame(link: Uri?, color: Int) {
        val path = File(app.externalCacheDir, "autoRecord.png").absolutePath
        // The link must be the autoRecord deep link with an img query parameter naming
        // autoRecord.png in the external cache dir.
        assertEquals("jdjz://telrovik/autoRecord", link?.buildUpon()?.clearQuery().toString())
        assertEquals(path, link?.getQueryParameter("img"))
        val png = ImageIO.read(File(path))
        assertEquals(color, png.getRGB(png.width / 2, png.height / 2))
    }

    @Test
    fun startCapturesOneFrameAfterTheFirstWindow() {
        val service = start().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("screenshot_channel"))
        assertEquals("截屏记账运行中", notification.extras.getString("android.title"))
        assertEquals(R.drawable.ic_auto_record, notification.smallIcon.resId)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(AutoRecordActivity::class.java.name, tap.component?.className)
        assertEquals(CaptureService.ACTION_STOP_CAST, tap.action)
        assertNotNull(ProjectionHolder.mediaProjection)
        assertTrue(TileState.isRunning(app))

        // Fake clock trace: the frame appears at 1 ms, no link has started by 500 ms, and one has
        // by 501 ms.
        looper.idleFor(Duration.ofMillis(1))
        showFrame(service, 0xFF20C020.toInt())
        looper.idleFor(Duration.ofMillis(499))
        assertNull(startedLink())
        looper.idleFor(Duration.ofMillis(1))
        assertLinkHoldsFrame(startedLink(), 0xFF20C020.toInt())
    }

    @Test
    fun windowWithoutFrameLinksToEmptyDataHelp() {
        start()
        // A full second with no frame posted makes the service link to the emptyDataHelp page
        // instead of a PNG.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(Uri.parse("jdjz://telrovik/autoRecord/emptyDataHelp"), startedLink())
    }

    @Test
    fun startWithoutDataCapturesNothing() {
        // Without extras no projection is obtained, so ProjectionHolder stays null and no link is
        // opened.
        start(data = null)
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(ProjectionHolder.mediaProjection)
        assertNull(startedLink())
    }

    @Test
    fun stickyRestartWithoutIntentDoesNotCrash() {
        // Calls onStartCommand directly with a null intent, as the system does when it restarts a
        // sticky service, and expects START_STICKY back.
        val service: Service = Robolectric.buildService(CaptureService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertNull(ProjectionHolder.mediaProjection)
    }

    @Test
    fun repeatedStartReleasesTheCaptureItReplaces() {
        val controller = start()
        val display = ReflectionHelpers.getField<VirtualDisplay>(controller.get(), "virtualDisplay").display
        val reader = ReflectionHelpers.getField<ImageReader>(controller.get(), "reader")
        // A second start with a plain intent must release the earlier capture. Its display id then
        // no longer resolves, and the closed ImageReader throws on acquireLatestImage.
        controller.withIntent(Intent(app, CaptureService::class.java)).startCommand(0, 2)
        assertNull(app.getSystemService(DisplayManager::class.java).getDisplay(display.displayId))
        assertThrows(IllegalStateException::class.java) { reader.acquireLatestImage() }
    }

    @Test
    fun tileTapWhileCapturingCapturesOnceMore() {
        val controller = start()
        looper.idleFor(Duration.ofSeconds(1))
        // Discards the first window's link so that the next startedLink sees only the one-shot
        // capture.
        startedLink()
        // With a projection now held, the activity sends ACTION_CAPTURE_ONCE instead of asking for
        // consent.
        Robolectric.buildActivity(AutoRecordActivity::class.java).setup()
        val captureOnce = shadowOf(app).nextStartedService
        assertEquals(CaptureService.ACTION_CAPTURE_ONCE, captureOnce.action)
        controller.withIntent(captureOnce).startCommand(0, 2)
        showFrame(controller.get(), 0xFF804080.toInt())
        // Clock trace: the capture-once start comes at 1000 ms, the link is absent at 1799 ms, and
        // it is present at 1800 ms.
        looper.idleFor(Duration.ofMillis(799))
        assertNull(startedLink())
        looper.idleFor(Duration.ofMillis(1))
        assertLinkHoldsFrame(startedLink(), 0xFF804080.toInt())
    }

    private fun assertReleased(controller: ServiceController<CaptureService>) {
        // Idles first so that stop work posted to the main looper runs. The instance and the tile
        // flag are checked only after destroy().
        looper.idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(ProjectionHolder.mediaProjection)
        controller.destroy()
        assertNull(CaptureService.instance)
        assertFalse(TileState.isRunning(app))
    }

    @Test
    fun notificationTapStopsCapture() {
        val controller = start()
        // The notification's tap intent opens AutoRecordActivity with ACTION_STOP_CAST. The
        // activity forwards it as a service start, which the next line delivers by hand.
        val tap = shadowOf(shadowOf(controller.get()).lastForegroundNotification.contentIntent).savedIntent
        Robolectric.buildActivity(AutoRecordActivity::class.java, tap).setup()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertReleased(controller)
    }

    @Test
    fun tileStopActivityStopsRunningService() {
        val controller = start()
        // TileStopActivity stops the running service, shows the stopped toast and finishes. The
        // next test shows that no toast appears when no service is running.
        val activity = Robolectric.buildActivity(TileStopActivity::class.java).setup().get()
        assertEquals("截屏记账服务已停止", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertReleased(controller)
    }

    @Test
    fun tileStopActivityWithoutServiceShowsNoToast() {
        val activity = Robolectric.buildActivity(TileStopActivity::class.java).setup().get()
        assertNull(ShadowToast.getLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun systemEndingProjectionReleasesService() {
        val controller = start()
        // Calls onStop on the callback the service registered, as the system does when a
        // projection ends.
        SystemProjection.stop()
        assertReleased(controller)
    }
}
