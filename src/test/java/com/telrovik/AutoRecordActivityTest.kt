/*
 * Drives AutoRecordActivity under Robolectric. Two tests answer its screen-capture consent
 * request, one with a grant and one with a cancel. A third opens it with the stop action. Each
 * test checks which CaptureService start follows and that the activity finishes.
 */
package com.telrovik

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoRecordActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the activity through onCreate and checks that the activity it asked for matches the
     * system's consent intent under filterEquals, which ignores extras. It then delivers the given
     * result to onActivityResult.
     */
    private fun answerConsent(resultCode: Int, data: Intent?): Activity {
        val activity = Robolectric.buildActivity(AutoRecordActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        val consent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        assertTrue(request.intent.filterEquals(consent))
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        return activity
    }

    @Test
    fun grantedConsentStartsCaptureService() {
        val grant = Intent()
        // Any non-null Intent passes onActivityResult's check, and the test then follows that
        // exact object into the service start.
        val activity = answerConsent(Activity.RESULT_OK, grant)
        val started = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, started.component?.className)
        assertEquals(Activity.RESULT_OK, started.getIntExtra("resultCode", 0))
        assertSame(grant, started.getParcelableExtra<Intent>("data"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelledConsentStartsNothing() {
        // Cancelled with null data, onActivityResult's check fails, so no service starts, yet the
        // activity still finishes.
        val activity = answerConsent(Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopCastIsHandedToCaptureService() {
        val intent = Intent(app, AutoRecordActivity::class.java).setAction(CaptureService.ACTION_STOP_CAST)
        val activity = Robolectric.buildActivity(AutoRecordActivity::class.java, intent).setup().get()
        val started = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, started.component?.className)
        assertEquals(CaptureService.ACTION_STOP_CAST, started.action)
        assertTrue(activity.isFinishing)
    }
}
