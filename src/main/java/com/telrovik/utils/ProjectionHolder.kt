/*
 * Keeps one MediaProjection in a process-wide mutable field, null until assigned.
 */
package com.telrovik.utils

import android.media.projection.MediaProjection

/**
 * 简单的投屏授权持有者，保存当前的 MediaProjection。
 */
object ProjectionHolder {
    var mediaProjection: MediaProjection? = null
}
