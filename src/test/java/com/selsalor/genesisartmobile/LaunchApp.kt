package com.selsalor.genesisartmobile

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric as Android would and keeps it serving for the number of
 * seconds given with -Dseconds: commands on 127.0.0.1:8080, MJPEG on 127.0.0.1:8085. Its log
 * entries go to standard output, as logcat would show them. Surefire's default pattern does not
 * pick it up; the README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun serve() {
        ShadowLog.stream = System.out
        val seconds = System.getProperty("seconds", "60").toLong()
        val controller = AppHarness.start()
        println("Serving for $seconds s: http://127.0.0.1:8080/?action=get_capabilities, MJPEG on 127.0.0.1:8085")
        // The main looper runs in step with real time, as on a device.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        controller.destroy()
    }
}
