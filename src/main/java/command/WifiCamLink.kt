/*
 * The Wi-Fi link: streams InkCamCapturer over WebRTC. It starts paused (USB mode is the default)
 * and does all its work on a thread of its own. The first resume builds the pipeline (factory,
 * EglBase, texture helper, video source, capturer, track); pausing only stops capture, so a later
 * resume goes on with the same link. The PC signals through handleCommand, and the answer and each
 * local ICE candidate go back as structured Log entries, the way the service reports
 * CAPABILITIES_REPORT.
 */
package command

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import logging.Log
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

@Singleton
class WifiCamLink @Inject constructor(@ApplicationContext private val context: Context) {
    private val tag = "WifiCamLink"
    private val thread = HandlerThread("WifiCamLink").apply { start() }
    private val handler = Handler(thread.looper)

    @Volatile private var paused = true
    @Volatile private var closed = false

    /**
     * Touched on the link's thread only.
     */
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var helper: SurfaceTextureHelper? = null
    private var source: VideoSource? = null
    private var capturer: InkCamCapturer? = null
    private var track: VideoTrack? = null
    private var peer: PeerConnection? = null

    /**
     * The last format asked for; a resume starts capture with it.
     */
    private var width = 1280
    private var height = 720
    private var fps = 30

    fun setPaused(paused: Boolean) {
        if (closed) return
        this.paused = paused
        runOnLink {
            if (paused) {
                capturer?.stopCapture()
            } else {
                if (factory == null) buildPipeline()
                capturer?.startCapture(width, height, fps)
            }
        }
        Log.log(tag, "STATE_MACHINE", if (paused) "Wi-Fi link paused" else "Wi-Fi link resumed")
    }

    /**
     * False when paused, after shutdown, for text that is not JSON or for an action the link does
     * not take; otherwise the work is queued on the link's thread.
     */
    fun handleCommand(raw: String): Boolean {
        if (paused || closed) return false
        val msg = try { JSONObject(raw) } catch (_: JSONException) { return false }
        val work: () -> Unit = when (msg.optString("action")) {
            "set_resolution" -> { ->
                width = msg.optInt("w", width)
                height = msg.optInt("h", height)
                capturer?.changeCaptureFormat(width, height, fps)
            }
            "set_fps" -> { ->
                fps = msg.optInt("val", msg.optInt("fps", fps))
                capturer?.changeCaptureFormat(width, height, fps)
            }
            "switch_camera" -> { -> capturer?.switchCamera(null) }
            "offer" -> { -> answer(msg.getString("sdp")) }
            "candidate" -> { ->
                peer?.addIceCandidate(IceCandidate(msg.optString("sdpMid"), msg.optInt("sdpMLineIndex"), msg.getString("candidate")))
            }
            else -> return false
        }
        runOnLink(work)
        return true
    }

    fun shutdown(waitForThread: Boolean) {
        if (closed) return
        closed = true
        runOnLink {
            peer?.dispose()
            capturer?.dispose()
            track?.dispose()
            source?.dispose()
            helper?.dispose()
            factory?.dispose()
            eglBase?.release()
            peer = null
            capturer = null
            track = null
            source = null
            helper = null
            factory = null
            eglBase = null
            thread.quitSafely()
        }
        if (waitForThread) thread.join()
        Log.log(tag, "LIFECYCLE", "Wi-Fi link shut down")
    }

    private fun buildPipeline() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        val egl = EglBase.create()
        eglBase = egl
        val newFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = newFactory
        val newHelper = SurfaceTextureHelper.create("WifiCamCapture", egl.eglBaseContext)
        helper = newHelper
        val newSource = newFactory.createVideoSource(false)
        source = newSource
        val newCapturer = InkCamCapturer(context, firstBackCamera())
        newCapturer.initialize(newHelper, context, newSource.capturerObserver)
        capturer = newCapturer
        track = newFactory.createVideoTrack("wifi_cam", newSource)
        Log.log(tag, "SUCCESS", "Wi-Fi pipeline built")
    }

    /**
     * One peer connection carries the track; the PC's offer is set and answered on it.
     */
    private fun answer(sdp: String) {
        val pc = peer ?: factory?.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), peerObserver)
            ?.also { it.addTrack(track, listOf("wifi_cam")); peer = it }
            ?: return
        pc.setRemoteDescription(LoggingSdpObserver("remote"), SessionDescription(SessionDescription.Type.OFFER, sdp))
        pc.createAnswer(object : LoggingSdpObserver("answer") {
            override fun onCreateSuccess(description: SessionDescription) {
                pc.setLocalDescription(LoggingSdpObserver("local"), description)
                Log.log(tag, "WEBRTC_ANSWER", JSONObject(mapOf("type" to "answer", "sdp" to description.description)).toString())
            }
        }, MediaConstraints())
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            Log.log(tag, "WEBRTC_CANDIDATE", JSONObject(mapOf(
                "sdpMid" to candidate.sdpMid,
                "sdpMLineIndex" to candidate.sdpMLineIndex,
                "candidate" to candidate.sdp
            )).toString())
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.log(tag, "INFO", "ICE connection state", mapOf("state" to state.name))
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    private open inner class LoggingSdpObserver(private val step: String) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {
            Log.log(tag, "ERROR", "SDP step failed", mapOf("step" to step, "error" to error))
        }
        override fun onSetFailure(error: String) = onCreateFailure(error)
    }

    /**
     * Work on the link's thread; a failure (WebRTC's native library included) is logged and the
     * thread goes on.
     */
    private fun runOnLink(work: () -> Unit) {
        handler.post {
            try {
                work()
            } catch (e: Throwable) {
                Log.log(tag, "ERROR", "Wi-Fi link step failed", mapOf("error" to e.toString()))
            }
        }
    }

    private fun firstBackCamera(): String {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: "0"
    }
}
