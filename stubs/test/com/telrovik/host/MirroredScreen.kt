/*
 * Stand-in for the device's mirrored screen. show() posts one frame of a solid colour to a surface,
 * as the display mirrored into a VirtualDisplay would. The shadow below hands the reader's image that
 * frame as one RGBA plane, its rows padded past the width as devices pad them; Robolectric's legacy
 * graphics leave ImageReader.SurfaceImage's planes unimplemented.
 */
package com.telrovik.host

import android.media.Image
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import java.nio.ByteBuffer

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class MirroredScreen : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image

    companion object {
        private const val ROW_PADDING = 32
        private var frameColor = 0

        fun show(surface: Surface, color: Int) {
            frameColor = color
            surface.unlockCanvasAndPost(surface.lockCanvas(null).apply { drawColor(color) })
        }
    }

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, readerFormat: Int, readerUsage: Long): Any {
        val rowStride = image.width * 4 + ROW_PADDING
        val buffer = ByteBuffer.allocateDirect(rowStride * image.height)
        val rgba = byteArrayOf(
            (frameColor shr 16).toByte(), (frameColor shr 8).toByte(),
            frameColor.toByte(), (frameColor ushr 24).toByte()
        )
        while (buffer.hasRemaining()) buffer.put(rgba)
        buffer.rewind()
        val planeClass = image.javaClass.declaredClasses.single { it.simpleName == "SurfacePlane" }
        val constructor = planeClass.declaredConstructors.single { it.parameterCount == 4 }
        constructor.isAccessible = true
        val planes = java.lang.reflect.Array.newInstance(planeClass, 1)
        java.lang.reflect.Array.set(planes, 0, constructor.newInstance(image, rowStride, 4, buffer))
        return planes
    }
}
