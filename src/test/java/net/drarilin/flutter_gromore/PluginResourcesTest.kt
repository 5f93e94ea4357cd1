/*
 * Pins two generated resource ids in this package to fixed integer values.
 */
package net.drarilin.flutter_gromore

import org.junit.Assert.assertEquals
import org.junit.Test

class PluginResourcesTest {
    @Test
    fun idsKeepTheValuesOfRJava() {
        assertEquals(0x7f0c014d, R.layout.splash)
        assertEquals(0x7f0904cb, R.id.splash_ad_container)
    }
}
