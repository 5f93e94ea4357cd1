/*
 * Stand-in for androidx.activity's enableEdgeToEdge: the real AAR runs only with its resources
 * linked, which Debian's aapt cannot do. It lays the window out edge to edge through androidx.core.
 */
package androidx.activity

import android.app.Activity
import androidx.core.view.WindowCompat

fun Activity.enableEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
}
