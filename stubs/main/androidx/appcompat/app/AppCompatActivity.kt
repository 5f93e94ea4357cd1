/*
 * Stand-in for androidx.appcompat's AppCompatActivity: the real AAR runs only with its resources
 * linked, which Debian's aapt cannot do. The app's activities use no more than a plain Activity.
 */
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
