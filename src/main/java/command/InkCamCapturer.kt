/*
 * Feeds Camera2 video into a WebRTC capture pipeline. initialize takes the texture helper's
 * handler, and camera work runs on that handler's thread. The flow is: openCamera, then the device
 * callback, then createCaptureSession on a Surface built from the helper's SurfaceTexture, then
 * the session callback starts a repeating request and texture listening, and finally onFrame
 * transforms each texture frame for the observer. Any failure along that path closes what is open
 * and schedules a delayed reopen. stopCapture, changeCaptureFormat and camera switches close
 * everything on the handler thread and block the caller until that finishes, then reopen when
 * still running.
 */
package command

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.WindowManager

import logging.Log

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class InkCamCapturer(
    context: Context,
    cameraName: String,
) : VideoCapturer {
    companion object {
        private const val TAG = "InkCamCapturer"
        /**
         * After this many scheduled retries, retryOpenCamera gives up until a start, format change
         * or switch resets openAttempts.
         */
        private const val MAX_OPEN_ATTEMPTS = 6
        /**
         * Base delay, multiplied by the attempt number: 700 ms before the first retry, 1400 ms
         * before the second, up to 4200 ms before the sixth.
         */
        private const val RETRY_DELAY_MS = 700L
    }

    private val appContext: Context = context.applicationContext
    private val cameraManager: CameraManager =
        appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * Read by every open attempt and replaced by a switch before the reopen.
     */
    @Volatile
    private var cameraId: String = cameraName
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var capturerObserver: CapturerObserver? = null
    private var cameraHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewSurface: Surface? = null

    /**
     * Written on the caller's thread by startCapture and changeCaptureFormat, then read on the
     * handler thread when the session is built.
     */
    private var requestedWidth = 0
    private var requestedHeight = 0
    private var requestedFps = 0
    private var outputWidth = 0
    private var outputHeight = 0
    /**
     * sensorOrientation and frontFacing are refreshed on each open and drive the per-frame
     * transform and rotation.
     */
    private var sensorOrientation = 0
    private var frontFacing = false
    /**
     * Ensures onCapturerStarted(true) fires once per start and onCapturerStopped fires only after
     * a successful start.
     */
    private var observerStarted = false
    /**
     * Reset for each new session, so the first frame of every session is logged.
     */
    private var firstFrameSeen = false
    private var openAttempts = 0
    /**
     * Written on the caller's thread and read on the handler thread by callbacks and onFrame,
     * hence volatile.
     */
    @Volatile private var running = false

    /**
     * A single sink instance, so startListening and stopListening refer to the same object.
     */
    private val frameListener = VideoSink(::onFrame)
    /**
     * One shared instance, so removeCallbacks can cancel a pending retry; it does nothing once
     * stopped or already open.
     */
    private val retryRunnable = Runnable {
        if (running && cameraDevice == null) openCamera()
    }

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        applicationContext: Context,
        capturerObserver: CapturerObserver,
    ) {
        this.surfaceTextureHelper = surfaceTextureHelper
        this.capturerObserver = capturerObserver
        // Camera callbacks, retries and texture frames all arrive on this handler's thread.
        this.cameraHandler = surfaceTextureHelper.handler
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        // Before initialize there is no handler, so the call is silently ignored.
        val handler = cameraHandler ?: return
        requestedWidth = width
        requestedHeight = height
        requestedFps = framerate
        running = true
        openAttempts = 0
        runOnHandler(handler) { openCamera() }
    }

    override fun stopCapture() {
        val handler = cameraHandler ?: return
        // Cleared before posting, so an open or session that completes in the meantime is closed
        // by its callback instead of kept.
        running = false
        runOnHandler(handler) { closeCamera(fromStopping = true) }
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        val handler = cameraHandler ?: return
        requestedWidth = width
        requestedHeight = height
        requestedFps = framerate
        runOnHandler(handler) {
            // fromStopping is false, so the observer is not told the capturer stopped between
            // formats.
            closeCamera(fromStopping = false)
            openAttempts = 0
            if (running) openCamera()
        }
    }

    /**
     * Only stops capture; the helper and observer references stay set.
     */
    override fun dispose() = stopCapture()

    override fun isScreencast(): Boolean = false

    fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        switchCameraInternal(nextCameraId = null, handler = handler)
    }

    fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?, nextCameraId: String?) {
        switchCameraInternal(nextCameraId, handler)
    }

    private fun switchCameraInternal(
        nextCameraId: String?,
        handler: CameraVideoCapturer.CameraSwitchHandler?,
    ) {
        val cameraHandler = this.cameraHandler ?: run {
            handler?.onCameraSwitchError("capturer is not initialized")
            return
        }
        runOnHandler(cameraHandler) {
            // Without an explicit id, the first camera facing the opposite way is chosen; if none
            // is found, the current camera keeps running.
            val selected = nextCameraId ?: findCameraIdByFacing() ?: run {
                handler?.onCameraSwitchError("no other camera")
                return@runOnHandler
            }
            cameraId = selected
            closeCamera(fromStopping = false)
            openAttempts = 0
            if (running) openCamera()
            // Reported once the open is requested, not once it completes; the device opens
            // asynchronously, and later failures go through the retry path.
            handler?.onCameraSwitchDone(isFrontFacing(selected))
            Log.log(TAG, "INFO", "Camera switched", mapOf(
                "camera" to selected,
                "front" to isFrontFacing(selected)
            ))
        }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // Makes repeated calls from retries and switches harmless while a device is open or after
        // a stop.
        if (!running || cameraDevice != null) return
        val selected = cameraId
        try {
            val chars = cameraManager.getCameraCharacteristics(selected)
            sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            frontFacing = chars.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
            // The outcome arrives in cameraStateCallback on cameraHandler.
            cameraManager.openCamera(selected, cameraStateCallback, cameraHandler)
        } catch (e: Exception) {
            Log.log(TAG, "ERROR", "Camera open failed", mapOf(
                "camera" to selected,
                "error" to e.message
            ))
            // Any exception, from reading characteristics or from openCamera itself, leads to a
            // delayed retry.
            retryOpenCamera()
        }
    }

    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // A stop, a switch or a second open can land while an open is in flight; the device
            // is closed right away once capture has stopped, when it is no longer the selected
            // camera, or when another device is already tracked.
            if (!running || camera.id != cameraId || cameraDevice != null) {
                camera.close()
                return
            }
            cameraDevice = camera
            createCaptureSession(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            Log.log(TAG, "WARN", "Camera disconnected, it will be opened again", mapOf(
                "camera" to camera.id
            ))
            releaseSession()
            runCatching { camera.close() }
            // Cleared only when it is the current device, so a late callback for an older device
            // does not drop the active one.
            if (cameraDevice == camera) cameraDevice = null
            retryOpenCamera()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.log(TAG, "ERROR", "Camera error, it will be opened again", mapOf(
                "camera" to camera.id,
                "code" to error
            ))
            releaseSession()
            runCatching { camera.close() }
            if (cameraDevice == camera) cameraDevice = null
            retryOpenCamera()
        }
    }

    private fun createCaptureSession(camera: CameraDevice) {
        val helper = surfaceTextureHelper ?: return
        try {
            val chars = cameraManager.getCameraCharacteristics(camera.id)
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: error("stream configuration is missing")
            // Picks the SurfaceTexture output size closest to the request; an empty list throws
            // and is handled by the catch below.
            val size = chooseOutputSize(
                map.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray(),
                requestedWidth,
                requestedHeight
            ) ?: error("no output size")
            outputWidth = size.width
            outputHeight = size.height
            // The texture is sized to the stream so the buffers match the camera output.
            helper.setTextureSize(size.width, size.height)
            // Kept so onConfigured can target it and releaseSession can release it.
            previewSurface = Surface(helper.surfaceTexture)
            @Suppress("DEPRECATION")
            camera.createCaptureSession(listOf(previewSurface), sessionStateCallback, cameraHandler)
        } catch (e: Exception) {
            Log.log(TAG, "ERROR", "Camera session was not created", mapOf(
                "error" to e.message
            ))
            // Clears cameraDevice so the retry's guard allows a fresh open.
            closeCamera(fromStopping = false)
            retryOpenCamera()
        }
    }

    private val sessionStateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            val camera = cameraDevice
            val surface = previewSurface
            // The session can be configured after a stop or after the device was closed; it is
            // then discarded.
            if (camera == null || surface == null || !running) {
                runCatching { session.close() }
                return
            }
            captureSession = session
            try {
                val chars = cameraManager.getCameraCharacteristics(camera.id)
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                request.addTarget(surface)
                // Null leaves the template's frame-rate behaviour unchanged.
                val fpsRange = chooseFpsRange(chars, requestedFps)
                if (fpsRange != null) {
                    request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
                }
                request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                request.set(CaptureRequest.CONTROL_AE_LOCK, false)
                val antibanding = getAntibandingMode(chars)
                request.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antibanding)
                applyAutoFocus(chars, request)
                applyStabilization(chars, request)
                session.setRepeatingRequest(request.build(), null, cameraHandler)
                // Reset before listening starts, so no frame of this session can slip past the
                // first-frame log.
                firstFrameSeen = false
                surfaceTextureHelper?.startListening(frameListener)
                // A working session resets the count, so later failures get the full set of
                // retries.
                openAttempts = 0
                // Reopens after errors, format changes or switches do not repeat the start
                // notification.
                if (!observerStarted) {
                    observerStarted = true
                    capturerObserver?.onCapturerStarted(true)
                }
                Log.log(TAG, "SUCCESS", "Wi-Fi camera runs with own settings", mapOf(
                    "camera" to camera.id,
                    "size" to "${outputWidth}x$outputHeight",
                    "fps_range" to (fpsRange?.toString() ?: "auto"),
                    "flicker" to if (antibanding == CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ) "50Hz" else "auto"
                ))
            } catch (e: Exception) {
                Log.log(TAG, "ERROR", "Camera capture request failed", mapOf(
                    "error" to e.message
                ))
                // Treated like an open failure: close everything and retry with backoff.
                closeCamera(fromStopping = false)
                retryOpenCamera()
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.log(TAG, "ERROR", "Camera session configuration failed")
            runCatching { session.close() }
            // Closes the device as well, so the retry performs a full reopen.
            closeCamera(fromStopping = false)
            retryOpenCamera()
        }
    }

    private fun onFrame(frame: VideoFrame) {
        val observer = capturerObserver ?: return
        // Frames still queued after a stop are dropped.
        if (!running) return
        if (!firstFrameSeen) {
            firstFrameSeen = true
            Log.log(TAG, "INFO", "First frame from Wi-Fi camera", mapOf(
                "size" to "${outputWidth}x$outputHeight"
            ))
        }

        val buffer = frame.buffer
        // Non-texture buffers are forwarded unchanged with their own rotation.
        if (buffer !is TextureBufferImpl) {
            observer.onFrameCaptured(frame)
            return
        }

        // Built about the texture centre; with pre-concatenation the last call applies first, so
        // coordinates shift by -0.5, rotate by minus the sensor angle, mirror horizontally for
        // front cameras, then shift back.
        val matrix = Matrix()
        matrix.preTranslate(0.5f, 0.5f)
        if (frontFacing) matrix.preScale(-1f, 1f)
        matrix.preRotate(-sensorOrientation.toFloat())
        matrix.preTranslate(-0.5f, -0.5f)
        // The transformed buffer keeps the source width and height.
        val adaptedBuffer = buffer.applyTransformMatrix(matrix, buffer.width, buffer.height)
        val adaptedFrame = VideoFrame(adaptedBuffer, getFrameRotation(), frame.timestampNs)
        observer.onFrameCaptured(adaptedFrame)
        // Drops this method's reference to the transformed frame once the observer has returned.
        adaptedFrame.release()
    }

    private fun getFrameRotation(): Int {
        val displayRotation = getDisplayRotation()
        // Back camera with sensor 90 on display 90: 360-90=270, and (90+270)%360=0. Front camera
        // with sensor 270 on display 90: (270+90)%360=0. Back camera with sensor 90 on display 0:
        // (90+360)%360=90.
        val deviceRotation = if (frontFacing) displayRotation else 360 - displayRotation
        return (sensorOrientation + deviceRotation) % 360
    }

    private fun getDisplayRotation(): Int {
        // Without a window manager, the display is treated as unrotated.
        val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            ?: return 0
        @Suppress("DEPRECATION")
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    private fun applyAutoFocus(chars: CameraCharacteristics, request: CaptureRequest.Builder) {
        // Continuous video autofocus is set only when listed; otherwise the template's focus mode
        // stays.
        val modes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: return
        if (modes.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            request.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            )
        }
    }

    // Prefers optical stabilization; falls back to video stabilization, never both at once.
    private fun applyStabilization(chars: CameraCharacteristics, request: CaptureRequest.Builder) {
        val opticalModes =
            chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
        if (opticalModes?.contains(
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            ) == true
        ) {
            request.set(
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            )
            request.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
            )
            return
        }
        // Reached only without optical stabilization; when video stabilization is also missing,
        // both keys keep template values.
        val videoModes =
            chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
        if (videoModes?.contains(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
            ) == true
        ) {
            request.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
            )
            request.set(
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
            )
        }
    }

    private fun getAntibandingMode(chars: CameraCharacteristics): Int {
        val modes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)
        // 50 Hz antibanding whenever the camera lists it, otherwise auto; the chosen value also
        // sets the log's flicker field.
        return if (modes?.contains(CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ) == true) {
            CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ
        } else {
            CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO
        }
    }

    private fun closeCamera(fromStopping: Boolean) {
        // A pending retry is cancelled first so it cannot reopen a camera that is being closed.
        cameraHandler?.removeCallbacks(retryRunnable)
        releaseSession()
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        // Only a stop reports onCapturerStopped; internal closes keep the observer started.
        if (fromStopping && observerStarted) {
            observerStarted = false
            capturerObserver?.onCapturerStopped()
        }
    }

    private fun releaseSession() {
        // Listening stops before the session and surface go away, so no frames arrive from a
        // released surface.
        runCatching { surfaceTextureHelper?.stopListening() }
        runCatching { captureSession?.stopRepeating() }
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { previewSurface?.release() }
        previewSurface = null
    }

    private fun retryOpenCamera() {
        val handler = cameraHandler ?: return
        if (!running) return
        if (openAttempts >= MAX_OPEN_ATTEMPTS) {
            Log.log(TAG, "ERROR", "Wi-Fi camera could not be opened", mapOf(
                "camera" to cameraId,
                "attempts" to openAttempts
            ))
            // Failure is reported only when this start never succeeded; a capturer that ran
            // earlier just stays closed.
            if (!observerStarted) capturerObserver?.onCapturerStarted(false)
            return
        }
        openAttempts += 1
        // Removing first means overlapping failures, such as a device error plus a session
        // failure, leave a single scheduled retry.
        handler.removeCallbacks(retryRunnable)
        handler.postDelayed(retryRunnable, RETRY_DELAY_MS * openAttempts)
    }

    // Runs the block on the handler's thread and waits up to 5 seconds for it to finish.
    private fun runOnHandler(handler: Handler, block: () -> Unit) {
        // On the handler thread the block runs inline, since posting and then waiting on the latch
        // would deadlock.
        if (Thread.currentThread() == handler.looper.thread) {
            block()
            return
        }
        val done = CountDownLatch(1)
        handler.post {
            try {
                block()
            } finally {
                done.countDown()
            }
        }
        try {
            // After 5 seconds, or on interrupt, the caller returns while the block may still run
            // later.
            done.await(5, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
        }
    }

    private fun findCameraIdByFacing(): String? = try {
        // If the current camera's facing cannot be read, it counts as not front, so a front camera
        // is sought.
        val wantsFront = !isFrontFacing(cameraId)
        // Only front or back lenses match, and the first in cameraIdList wins; any exception
        // yields null and the "no other camera" error.
        cameraManager.cameraIdList.firstOrNull { id ->
            val facing = cameraManager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING)
            if (wantsFront) {
                facing == CameraCharacteristics.LENS_FACING_FRONT
            } else {
                facing == CameraCharacteristics.LENS_FACING_BACK
            }
        }
    } catch (_: Exception) {
        null
    }

    private fun isFrontFacing(id: String): Boolean = try {
        cameraManager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
    } catch (_: Exception) {
        false
    }

    /**
     * Smallest sum of width and height differences, first size on ties. For a 1280x720 request:
     * 1920x1080 scores 1000, 1024x768 scores 304, and 1280x960 scores 240, so 1280x960 wins. An
     * empty array gives null.
     */
    private fun chooseOutputSize(sizes: Array<Size>, width: Int, height: Int): Size? =
        sizes.minByOrNull { abs(it.width - width) + abs(it.height - height) }

    private fun chooseFpsRange(chars: CameraCharacteristics, fps: Int): Range<Int>? {
        val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        // No ranges or a non-positive fps leaves the range unset.
        if (ranges.isNullOrEmpty() || fps <= 0) return null
        // Ranges above 1000 are reported scaled by 1000.
        val multiplier = if (ranges.any { it.upper > 1000 }) 1000 else 1
        val normalized = ranges.map {
            Range(it.lower / multiplier, it.upper / multiplier)
        }
        fun exact() = normalized.firstOrNull { it.lower == fps && it.upper == fps }
        fun covering() = normalized
            .filter { it.upper >= fps && it.lower <= fps }
            .minByOrNull { abs(it.upper - fps) + abs(it.lower - fps) }
        fun atLeast() = normalized
            .filter { it.upper >= fps }
            .minByOrNull { it.upper - fps }
        fun widest() = normalized.maxByOrNull { it.upper }
        // Tried in order: an exact fixed range, then the tightest covering range, then the nearest
        // upper bound above fps, then the highest upper bound. For fps 24 with [7,30] and [15,30],
        // covering scores 23 and 15, so [15,30] wins. For fps 60 with every upper at 30, widest
        // picks the first range reaching 30.
        val selected = exact() ?: covering() ?: atLeast() ?: widest() ?: return null
        return Range(selected.lower * multiplier, selected.upper * multiplier)
    }
}
