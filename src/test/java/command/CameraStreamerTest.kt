/*
 * Exercises CameraStreamer directly with CameraX under Robolectric. A streamer is built on the
 * application context, given a session and changes, and then inspected through its "analysis"
 * field and its query methods. Each change is expected to rebind, so boundAfter waits for an
 * ImageAnalysis different from the one before the change and returns the camera id and size it is
 * bound at. The CameraX provider is shut down after each test. Without StandInCameras.register the
 * streamer sees no cameras.
 */
package command

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.selsalor.genesisartmobile.AppHarness.field
import com.selsalor.genesisartmobile.AppHarness.waitUntil
import java.nio.ByteBuffer
import model.StreamConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInCameras

@RunWith(RobolectricTestRunner::class)
class CameraStreamerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The owner is already RESUMED, so bound use cases become active without driving the
     * lifecycle.
     */
    private class Owner : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    private fun analysis(streamer: CameraStreamer) = field<ImageAnalysis?>(streamer, "analysis")

    /** Runs the change, then waits for a new ImageAnalysis bound to a camera: its camera id and size. */
    private fun boundAfter(streamer: CameraStreamer, change: () -> Unit): Pair<String, Size?> {
        val previous = analysis(streamer)
        change()
        assertTrue(waitUntil {
            val now = analysis(streamer)
            // Both conditions are needed: the old analysis may still be set, and a new one may not
            // yet be attached to a camera.
            now != null && now !== previous && now.camera != null
        })
        val now = analysis(streamer)!!
        return Camera2CameraInfo.from(now.camera!!.cameraInfo).cameraId to now.resolutionInfo?.resolution
    }

    @After
    fun shutDownCameraX() {
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    @Test
    fun sessionBindsTheBackCameraAndBindsAgainOnEachChange() {
        StandInCameras.register(app)
        val streamer = CameraStreamer(app)
        assertEquals("0" to Size(1280, 720), boundAfter(streamer) {
            streamer.startSession(Owner(), StreamConfig(Size(1280, 720), 30, "USB"), null) {}
        })
        // The binding must also reach an OPEN camera state.
        assertTrue(waitUntil { analysis(streamer)!!.camera!!.cameraInfo.cameraState.value?.type == CameraState.Type.OPEN })
        assertEquals("0" to Size(640, 480), boundAfter(streamer) { streamer.setResolution(Size(640, 480)) })
        assertEquals("0" to Size(640, 480), boundAfter(streamer) { streamer.setTargetFps(15) })
        assertEquals(15, streamer.getCurrentFps())
        // Switching moves to the front camera "1" and keeps 640x480.
        assertEquals("1" to Size(640, 480), boundAfter(streamer) { streamer.switchCamera() })

        val last = analysis(streamer)!!
        streamer.release()
        assertTrue(waitUntil { analysis(streamer) == null })
        assertFalse(ProcessCameraProvider.getInstance(app).get().isBound(last))
    }

    @Test
    fun factsComeFromTheCurrentCamerasCharacteristics() {
        StandInCameras.register(app)
        val streamer = CameraStreamer(app)
        // Facts come from the current camera's characteristics: its three output sizes, and 30 as
        // the highest upper bound of its 15-30 and 30-30 ranges.
        assertEquals(StandInCameras.sizes, streamer.getSupportedSizes())
        assertEquals(30, streamer.getHardwareMaxFps())
        assertEquals("back", streamer.lensFacing())
        val modes = streamer.resolutions()
        assertEquals(listOf("1920x1080", "1280x720", "640x480"), modes.map { it["label"] })
        assertEquals(listOf(false, true, false), modes.map { it["current"] })
        assertEquals(30, modes[0]["maxFps"])
        val caps = streamer.getCapabilities()
        // These are the defaults before any change: 30 fps maximum and target, 1280x720, camera
        // "0".
        assertEquals(listOf(30, 30, 1280, 720, "0"), listOf("maxFps", "targetFps", "currentWidth", "currentHeight", "cameraId").map { caps[it] })

        streamer.switchCamera()
        assertEquals("1" to "front", streamer.getCameraId() to streamer.lensFacing())
    }

    @Test
    fun withoutACameraThereAreNoSizes() {
        val streamer = CameraStreamer(app)
        assertEquals(emptyList<Size>(), streamer.getSupportedSizes())
        assertEquals(emptyList<Map<String, Any?>>(), streamer.resolutions())
        streamer.switchCamera()
        // With no cameras registered, the switch has nowhere to go and the id stays "0".
        assertEquals("0", streamer.getCameraId())
    }

    @Test
    fun aFrameBecomesAJpegThatTurnsUprightWhenVertical() {
        val streamer = CameraStreamer(app)
        val frame = yuvFrame(64, 48)
        val landscape = streamer.encodeFrame(frame)
        // The output starts with the JPEG start-of-image bytes FF D8 and decodes at the frame's
        // own 64x48.
        assertEquals(listOf(0xFF, 0xD8), landscape.take(2).map { it.toInt() and 0xFF })
        assertEquals(64 to 48, BitmapFactory.decodeByteArray(landscape, 0, landscape.size).let { it.width to it.height })

        streamer.setVertical(true)
        val portrait = streamer.encodeFrame(frame)
        // With vertical set, the same frame decodes with width and height swapped.
        assertEquals(48 to 64, BitmapFactory.decodeByteArray(portrait, 0, portrait.size).let { it.width to it.height })
    }

    private fun yuvFrame(width: Int, height: Int): ImageProxy {
        fun plane(stride: Int, size: Int, value: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(ByteArray(size) { value.toByte() })
        }
        // The Y plane is full size with a row stride equal to the width; the two chroma planes are
        // quarter size with half the stride. Every byte within a plane is the same value.
        val planes = arrayOf(plane(width, width * height, 120), plane(width / 2, width * height / 4, 90), plane(width / 2, width * height / 4, 200))
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, width, height)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getHeight() = height
            override fun getWidth() = width
            override fun getPlanes() = planes
            // This throws, so the test fails if encodeFrame asks for image info.
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage() = null
        }
    }
}
