package com.selsalor.genesisartmobile

import android.Manifest
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import com.selsalor.genesisartmobile.service.StreamingService
import com.selsalor.genesisartmobile.ui.MainActivity
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StandInCameras

/** Starts the app as Android would, for the tests and for LaunchApp. */
object AppHarness {
    /**
     * The stand-in cameras registered, MainActivity launched, and the service it asked for
     * created and started.
     */
    fun start(cameras: Boolean = true): ServiceController<StreamingService> {
        val app = RuntimeEnvironment.getApplication()
        if (cameras) StandInCameras.register(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(StreamingService::class.java, intent).create().startCommand(0, 1)
    }

    /** CameraX keeps one provider per process; each test starts from a fresh one. */
    fun shutDownCameraX() {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync().get()
    }

    /** A private field of the app's own code, for what no member shows. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /** Runs the main looper until the condition holds, as Android's main thread would. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** One raw HTTP exchange with 127.0.0.1, tried again while the server is not yet listening. */
    fun http(request: String, port: Int = 8080): String {
        var failure: Exception? = null
        repeat(100) {
            try {
                Socket("127.0.0.1", port).use { socket ->
                    socket.soTimeout = 10_000
                    socket.getOutputStream().write(request.toByteArray())
                    return socket.getInputStream().readBytes().toString(Charsets.UTF_8)
                }
            } catch (e: java.net.ConnectException) {
                failure = e
                Thread.sleep(50)
            }
        }
        throw failure!!
    }

    fun get(query: String): String = http("GET /?$query HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
}
