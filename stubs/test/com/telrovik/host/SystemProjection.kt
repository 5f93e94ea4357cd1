/*
 * Stand-in for the system's screen-capture grant, a host part that Robolectric lacks. grant() gives
 * the consent result data that MediaProjectionManager.getMediaProjection unwraps: a Binder carrying
 * an IMediaProjection that keeps the callback it is started with. stop() ends the projection the way
 * the system does, by calling that callback's onStop.
 */
package com.telrovik.host

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import java.lang.reflect.Proxy

object SystemProjection {
    private var callback: IMediaProjectionCallback? = null

    fun grant(): Intent {
        val binder = Binder()
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader,
            arrayOf(IMediaProjection::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "start" -> { callback = args[0] as IMediaProjectionCallback; null }
                "stop" -> { stop(); null }
                "isValid", "canProjectVideo" -> true
                "applyVirtualDisplayFlags" -> args[0]
                "asBinder" -> binder
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
    }

    fun stop() {
        val stopped = callback ?: return
        callback = null
        stopped.onStop()
    }
}
