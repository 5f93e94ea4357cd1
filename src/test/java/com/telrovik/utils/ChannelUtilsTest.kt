package com.telrovik.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ChannelUtilsTest {
    @Test
    fun channelFollowsBrandRules() {
        val expected = mapOf(
            "redmi" to "xiaomi",          // exact list entry
            "HONOR" to "honor",           // contains(), any case
            "samsung-galaxy" to "samsung", // longer brand, contains() accepts it
            "oneplus5" to "appstore",     // longer brand, the list refuses it
            "nokia" to "appstore"
        )
        for ((brand, channel) in expected) {
            ShadowBuild.setBrand(brand)
            assertEquals(brand, channel, ChannelUtils.getChannel())
        }
    }
}
