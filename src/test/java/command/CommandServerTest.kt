/*
 * Runs a CommandServer on a CameraStreamer with registered cameras and no handler, so each command
 * goes straight to the streamer. A new server is started before each test and stopped after it.
 * Requests are raw HTTP sent through AppHarness, and body parses the JSON after the blank line
 * that ends the headers.
 */
package command

import android.util.Size
import com.selsalor.genesisartmobile.AppHarness.field
import com.selsalor.genesisartmobile.AppHarness.get
import com.selsalor.genesisartmobile.AppHarness.http
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInCameras

/** The command server alone, with no handler set: its own rules and the direct path to the camera. */
@RunWith(RobolectricTestRunner::class)
class CommandServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var streamer: CameraStreamer
    private lateinit var server: CommandServer

    @Before
    fun startServer() {
        StandInCameras.register(app)
        streamer = CameraStreamer(app)
        server = CommandServer(streamer).apply { start() }
    }

    @After
    fun stopServer() = server.stop()

    private fun body(answer: String) = JSONObject(answer.substringAfter("\r\n\r\n"))

    @Test
    fun aRequestWithoutAnActionIsBadAndAPreflightHasNoContent() {
        // Only val is given, so the request has no action.
        assertTrue(get("val=1").startsWith("HTTP/1.1 400 Bad Request"))
        assertTrue(http("OPTIONS /?action=start HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 204 No Content"))
    }

    @Test
    fun badRatesAndSizesAreRejectedAndARateIsCappedAtTheHardwareMaximum() {
        assertEquals("invalid_fps_value", body(get("action=set_fps")).getString("error"))
        assertEquals("invalid_fps_value", body(get("action=set_fps&val=0")).getString("error"))
        assertEquals("invalid_resolution_value", body(get("action=set_resolution&w=0&h=480")).getString("error"))
        // Rejected values leave the defaults of 30 fps and 1280x720 in place.
        assertEquals(30 to Size(1280, 720), streamer.getCurrentFps() to streamer.getResolution())

        // 90 is accepted but capped at 30, the hardware maximum.
        assertEquals(30, body(get("action=set_fps&val=90")).getInt("appliedFps"))
    }

    @Test
    fun withoutAHandlerCommandsReachTheCameraWithParametersFromTheQueryOrAJsonBody() {
        val json = """{"action":"set_resolution","w":640,"h":480,"note":"камера"}"""
        // Content-Length counts bytes, and each Cyrillic letter of the note takes two bytes in
        // UTF-8. A character count would therefore cut the body short.
        val answer = body(http("POST / HTTP/1.1\r\nContent-Length: ${json.toByteArray().size}\r\n\r\n$json"))
        assertEquals("resolution_routed", answer.getString("event"))
        assertEquals(Size(640, 480), streamer.getResolution())

        get("action=set_fps&fps=15")
        get("action=set_rotation&val=1")
        get("action=switch_camera")
        assertEquals(listOf(15, true, "1"), listOf(streamer.getCurrentFps(), field<Boolean>(streamer, "vertical"), streamer.getCameraId()))
    }
}
