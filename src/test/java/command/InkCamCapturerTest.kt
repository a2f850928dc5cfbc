/*
 * Runs InkCamCapturer against a WebRTC SurfaceTextureHelper and records as strings, in a queue,
 * what its CapturerObserver receives. Frames are produced by making the helper's SurfaceTexture
 * report a frame as available. Each recorded frame holds the buffer size, the rotation and where
 * the buffer's transform sends the point (1,0). The shadow gives the texture an identity
 * transform, so only the capturer's own transform shows. Camera "0" faces back with sensor 90, and
 * "1" faces front with sensor 270.
 */
package command

import android.graphics.SurfaceTexture
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurfaceTexture
import org.robolectric.shadows.ShadowSystemClock
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import stubs.StandInCameras

/** Robolectric's SurfaceTexture reports an all-zero transform; an identity one lets the capturer's show. */
@Implements(SurfaceTexture::class)
class IdentityTransformSurfaceTexture : ShadowSurfaceTexture() {
    @Implementation
    protected fun getTransformMatrix(matrix: FloatArray) = android.opengl.Matrix.setIdentityM(matrix, 0)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [IdentityTransformSurfaceTexture::class])
class InkCamCapturerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper = SurfaceTextureHelper.create("InkCamCapturerTest", null)

    /** What the observer saw: a frame as (width x height, rotation, where the transform maps (1,0)). */
    private val events = LinkedBlockingQueue<String>()
    private val observer = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { events.add("started $success") }
        override fun onCapturerStopped() { events.add("stopped") }
        override fun onFrameCaptured(frame: VideoFrame) {
            val buffer = frame.buffer as TextureBufferImpl
            val point = floatArrayOf(1f, 0f).also { buffer.transformMatrix.mapPoints(it) }
            events.add("${buffer.width}x${buffer.height} rotation ${frame.rotation} maps to ${point.map { Math.round(it) }}")
        }
    }

    @After
    fun disposeHelper() = helper.dispose()

    /**
     * Every capturer shares the helper and observer, so all its events land in events.
     */
    private fun capturer(camera: String) = InkCamCapturer(app, camera).apply { initialize(helper, app, observer) }

    private fun next(): String? = events.poll(5, TimeUnit.SECONDS)

    /** Delivers texture frames until one is seen that the camera in use produced. */
    private fun frame(expected: String): String {
        // SurfaceTexture's hidden postEventFromNative, opened by reflection, delivers the
        // frame-available event the native side would send.
        val post = SurfaceTexture::class.java.getDeclaredMethod("postEventFromNative", WeakReference::class.java)
            .apply { isAccessible = true }
        var seen: String? = null
        repeat(50) {
            post.invoke(null, WeakReference(helper.surfaceTexture))
            seen = events.poll(100, TimeUnit.MILLISECONDS)
            // Frames of the previous format or camera can still arrive, so up to 50 frames are
            // tried, 100 ms apart. If none matches, the last one seen (or "null") is returned so
            // the assertion shows it.
            if (seen == expected) return expected
        }
        return seen.toString()
    }

    @Test
    fun framesFollowTheCameraThroughFormatChangeSwitchAndStop() {
        StandInCameras.register(app)
        val capturer = capturer("0")
        capturer.startCapture(1280, 720, 30)
        assertEquals("started true", next())
        assertEquals("1280x720 rotation 90 maps to [0, 0]", frame("1280x720 rotation 90 maps to [0, 0]"))

        capturer.changeCaptureFormat(640, 480, 15)
        assertEquals("640x480 rotation 90 maps to [0, 0]", frame("640x480 rotation 90 maps to [0, 0]"))

        // After the switch, the rotation becomes 270 and (1,0) maps to (0,1).
        capturer.switchCamera(null)
        assertEquals("640x480 rotation 270 maps to [0, 1]", frame("640x480 rotation 270 maps to [0, 1]"))

        capturer.stopCapture()
        assertEquals("stopped", next())
    }

    @Test
    fun anOpenThatKeepsFailingGivesUpAfterItsRetries() {
        // No cameras are registered here, so every attempt to open "9" fails.
        capturer("9").startCapture(1280, 720, 30)
        val outcome = (1..50).firstNotNullOfOrNull {
            // Advancing the shadow clock 5 s per poll lets retry delays pass without real waiting.
            // The first event must be a failed start, after seven logged open failures.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            events.poll(200, TimeUnit.MILLISECONDS)
        }
        assertEquals("started false", outcome)
        assertEquals(7, ShadowLog.getLogsForTag("InkCamCapturer").count { it.msg.contains("Camera open failed") })
    }
}
