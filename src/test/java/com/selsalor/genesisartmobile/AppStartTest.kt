/*
 * Starts the app through AppHarness and checks that the service runs in the foreground with a
 * "streaming_channel" notification and that get_capabilities answers 200 with a non-empty
 * resolutions array.
 */
package com.selsalor.genesisartmobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsTheServiceInTheForegroundWithBothServers() {
        val controller = AppHarness.start()
        val service = shadowOf(controller.get())
        assertFalse(service.isForegroundStopped)
        assertEquals("streaming_channel", service.lastForegroundNotification.channelId)
        val answer = AppHarness.get("action=get_capabilities")
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("\"resolutions\":[{"))
        // The connect succeeding is the whole check that the MJPEG port 8085 listens.
        java.net.Socket("127.0.0.1", 8085).close()
        controller.destroy()
    }
}
