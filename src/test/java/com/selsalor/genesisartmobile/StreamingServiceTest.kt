/*
 * Drives the streaming service end to end under Robolectric. Each test starts it through
 * AppHarness, sends HTTP commands with get, and then polls with waitUntil until the effect shows
 * in the service state, in the streamer's bound ImageAnalysis, in broadcast intents or in log
 * lines. Commands take effect asynchronously, so checks that follow a command wait rather than
 * assert at once. The camera facts asserted match the cameras StandInCameras registers: back "0",
 * front "1", three sizes and rates up to 30.
 */
package com.selsalor.genesisartmobile

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import com.selsalor.genesisartmobile.AppHarness.field
import com.selsalor.genesisartmobile.AppHarness.get
import com.selsalor.genesisartmobile.AppHarness.waitUntil
import com.selsalor.genesisartmobile.service.StreamingService
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import model.StreamConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class StreamingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<StreamingService>
    /**
     * Set by the destroy test so that tearDown does not destroy the service a second time.
     */
    private var destroyed = false
    private val service get() = controller.get()

    @After
    fun tearDown() {
        if (!destroyed) controller.destroy()
        // Shutting CameraX down keeps one test's bindings from carrying into the next.
        AppHarness.shutDownCameraX()
    }

    /**
     * Null when no stream is bound, as the stop tests rely on.
     */
    private fun analysis() = field<ImageAnalysis?>(service.cameraStreamer, "analysis")

    /** The camera id and size that the stream's ImageAnalysis is bound at, if it is bound. */
    private fun bound() = analysis()?.let { analysis ->
        analysis.camera?.let { Camera2CameraInfo.from(it.cameraInfo).cameraId to analysis.resolutionInfo?.resolution }
    }

    /**
     * Counts remote-command broadcasts sent to this app's own package with the given COMMAND
     * extra. An ignored repeat of start or stop leaves the count unchanged.
     */
    private fun broadcasts(command: String) = shadowOf(app).broadcastIntents.count {
        it.action == "ACTION_GENESIS_REMOTE_COMMAND" && it.`package` == app.packageName && it.getStringExtra("COMMAND") == command
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("StreamingService").any { it.msg.contains(text) }

    /**
     * The HTTP reply only confirms routing; the stream counts as started once the state is ACTIVE
     * and an ImageAnalysis is bound to a camera.
     */
    private fun startStream(query: String = "action=start") {
        assertTrue(get(query).contains("\"event\":\"stream_start_routed\""))
        assertTrue(waitUntil { service.state == "ACTIVE" && bound() != null })
    }

    @Test
    fun remoteStartSnapsToTheClosestModeCapsTheRateAndIgnoresASecondStart() {
        controller = AppHarness.start()
        // 1000x700 is not a registered size, so the binding lands on 1280x720. The asked 90 fps
        // comes down to 30, the top of the registered rate ranges.
        startStream("action=start&w=1000&h=700&fps=90")
        assertEquals("0" to Size(1280, 720), bound())
        assertEquals(30, service.getCurrentFps())
        assertEquals(1, broadcasts("start"))

        get("action=start")
        assertTrue(waitUntil { logged("Игнорирование команды start") })
        assertEquals(1, broadcasts("start"))
    }

    @Test
    fun startTakesAnExactModeAndTheRateInForceWhenNoneIsAsked() {
        controller = AppHarness.start()
        get("action=set_fps&val=20")
        assertTrue(waitUntil { service.getCurrentFps() == 20 })
        startStream("action=start&w=640&h=480")
        assertEquals("0" to Size(640, 480), bound())
        assertEquals(20, service.getCurrentFps())
    }

    @Test
    fun withoutCameraModesTheAskedSizePassesThroughAndResolutionsAreNotReady() {
        // With no cameras there are no modes to snap to. The asked 1000x700 is kept as is, and
        // get_resolutions answers driver_not_ready.
        controller = AppHarness.start(cameras = false)
        get("action=start&w=1000&h=700")
        assertTrue(waitUntil { service.state == "ACTIVE" })
        assertEquals(Size(1000, 700), service.getCameraResolution())
        val answer = JSONObject(get("action=get_resolutions").substringAfter("\r\n\r\n"))
        assertEquals("driver_not_ready", answer.getString("error"))
    }

    @Test
    fun remoteStopReleasesTheCameraOnceUnderEitherName() {
        controller = AppHarness.start()
        // stop and stop_camera each end the stream and each add exactly one stop broadcast, giving
        // one after the first pass and two after the second.
        for ((count, action) in listOf("stop", "stop_camera").withIndex()) {
            startStream()
            assertTrue(get("action=$action").contains("\"event\":\"stream_stop_routed\""))
            assertTrue(waitUntil { service.state == "STOPPED" && analysis() == null })
            assertEquals(count + 1, broadcasts("stop"))
        }
        get("action=stop")
        assertTrue(waitUntil { logged("Игнорирование команды stop") })
        assertEquals(2, broadcasts("stop"))
    }

    @Test
    fun cameraCommandsChangeTheRunningStream() {
        controller = AppHarness.start()
        startStream()
        get("action=set_rotation&val=1")
        // val=1 sets the streamer's vertical flag; the size change and the switch then each show
        // up as a new binding, and the switch moves from camera "0" to "1".
        assertTrue(waitUntil { field<Boolean>(service.cameraStreamer, "vertical") })
        get("action=set_resolution&w=640&h=480")
        assertTrue(waitUntil { bound() == ("0" to Size(640, 480)) })
        get("action=set_fps&val=15")
        assertTrue(waitUntil { service.getCurrentFps() == 15 })
        get("action=switch_camera")
        assertTrue(waitUntil { bound()?.first == "1" })
    }

    @Test
    fun capabilitiesAnswerAndReportCarryTheDeviceAndItsModes() {
        // Set before the service starts so that the capabilities report below carries it as hwid.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6")
        controller = AppHarness.start()
        val answer = JSONObject(get("action=get_capabilities").substringAfter("\r\n\r\n"))
        // Expected values are the back lens, a 30 fps maximum, a default width of 1280, and all
        // three registered sizes, with 1920x1080 listed first.
        assertEquals(listOf("back", 30, 1280, 3), listOf(answer["lens"], answer["maxFps"], answer["currentWidth"], answer.getJSONArray("resolutions").length()))
        assertEquals("1920x1080", answer.getJSONArray("resolutions").getJSONObject(0).getString("label"))

        assertTrue(waitUntil { logged("CAPABILITIES_REPORT") })
        val line = ShadowLog.getLogsForTag("StreamingService").first { it.msg.startsWith("CAPABILITIES_REPORT ") }.msg
        // The logged line is the prefix, the JSON and a trailing " {}"; both ends are cut off
        // before parsing.
        val report = JSONObject(line.removePrefix("CAPABILITIES_REPORT ").removeSuffix(" {}"))
        assertEquals(listOf("a1b2c3d4e5f6", Build.MODEL, 3), listOf(report["hwid"], report["model_id"], report.getJSONArray("resolutions").length()))

        val modes = JSONObject(get("action=get_resolutions").substringAfter("\r\n\r\n")).getJSONArray("resolutions")
        // Modes come largest first, so only the middle entry, 1280x720, is current.
        assertEquals(listOf(false, true, false), (0 until modes.length()).map { modes.getJSONObject(it).getBoolean("current") })
    }

    @Test
    fun boundClientsRunASessionWithPreviews() {
        controller = AppHarness.start()
        // Binds as an in-process client would, getting the service from the LocalBinder.
        val local = (service.onBind(Intent(app, StreamingService::class.java)) as StreamingService.LocalBinder).getService()
        val requests = mutableListOf<String>()
        // Each provider records its name when CameraX asks it for a surface and then declines, so
        // no real surface is needed.
        fun preview(name: String) = Preview.SurfaceProvider { requests += name; it.willNotProvideSurface() }

        // Attached with no session running; the last assert shows this provider is never asked for
        // a surface.
        local.attachPreview(preview("before the session"))
        local.startSession(StreamConfig(Size(1280, 720), 30, "USB"), preview("first"))
        assertTrue(waitUntil { "first" in requests && bound() != null })
        assertEquals("ACTIVE", local.state)
        local.attachPreview(preview("second"))
        assertTrue(waitUntil { "second" in requests })
        local.switchCameraFromUi()
        assertTrue(waitUntil { bound()?.first == "1" })
        // The state changes at once, while the ImageAnalysis is released later, hence the wait.
        local.stopSession()
        assertEquals("STOPPED", local.state)
        assertTrue(waitUntil { analysis() == null })
        assertFalse("before the session" in requests)
    }

    @Test
    fun wifiModeTakesTheCameraFromUsbAndLetsTheLinkDecide() {
        controller = AppHarness.start()
        val raw = """{"action":"set_fps","val":15}"""
        assertFalse(service.forwardRawCommand(raw))
        startStream()

        // Wi-Fi mode stops the running stream. Afterwards neither a remote start nor a local
        // startSession brings it back, while raw JSON commands are forwarded, which they were not
        // before.
        service.enableWifiMode()
        assertTrue(waitUntil { analysis() == null })
        assertEquals("STOPPED", service.state)
        get("action=start")
        assertTrue(waitUntil { logged("Игнорирование команды start") })
        assertEquals("STOPPED" to 1, service.state to broadcasts("start"))
        service.startSession(StreamConfig(Size(1280, 720), 30, "USB"), null)
        assertFalse(service.isStreaming())
        assertTrue(service.forwardRawCommand(raw))

        // Leaving Wi-Fi mode stops forwarding, and the link itself turns the same command down.
        service.disableWifiMode()
        assertFalse(service.forwardRawCommand(raw))
        assertFalse(service.wifiCamLink.handleCommand(raw))
    }

    @Test
    fun destroyClosesBothPortsRemovesTheNotificationAndFreesTheWakeLock() {
        controller = AppHarness.start()
        startStream()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(wakeLock.isHeld)
        // Both servers' sockets must be bound to a loopback address.
        assertTrue(listOf(service.commandServer, service.mjpegServer).all { field<ServerSocket>(it, "serverSocket").inetAddress.isLoopbackAddress })

        controller.destroy()
        destroyed = true
        assertEquals("STOPPED", service.state)
        // A refused connection means the port is closed.
        fun closed(port: Int) = try { Socket("127.0.0.1", port).close(); false } catch (_: ConnectException) { true }
        assertTrue(waitUntil { closed(8080) && closed(8085) })
        assertEquals(0, notifications.allNotifications.size)
        assertFalse(wakeLock.isHeld)
    }
}
