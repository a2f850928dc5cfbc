/*
 * Runs a foreground service that drives a USB camera stream: it starts the MJPEG server, the
 * command server and the camera, and it holds a partial wake lock. Commands arrive through
 * CommandServer as an action plus parameters. Each one runs in its own IO coroutine and checks and
 * changes the shared string `state` (STOPPED, INITIALIZING, ACTIVE, TEARDOWN) together with the
 * `streaming` flag. Camera frames go from CameraStreamer into MjpegServer and then to
 * `frameCallback`. Activities in the same process bind through LocalBinder to call startSession,
 * attachPreview and the Wi-Fi switches. While `wifiMode` is set, USB sessions are refused and raw
 * commands go to WifiCamLink.
 */
package com.selsalor.genesisartmobile.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Size
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.selsalor.genesisartmobile.ui.MainActivity
import command.CameraStreamer
import command.CommandServer
import command.MjpegServer
import command.WifiCamLink
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Log
import model.StreamConfig

@AndroidEntryPoint(LifecycleService::class)
class StreamingService : Hilt_StreamingService() {
    private val tag = "StreamingService"

    @Inject lateinit var mjpegServer: MjpegServer
    @Inject lateinit var cameraStreamer: CameraStreamer
    @Inject lateinit var commandServer: CommandServer

    /**
     * The Wi-Fi link lives next to the USB pipeline; it is only paused and resumed here and is
     * shut down in onDestroy.
     */
    @Inject lateinit var wifiCamLink: WifiCamLink

    /**
     * These identity strings are added to the get_capabilities report as "hwid" and "model_id".
     */
    @Inject @Named("deviceId") lateinit var deviceId: String
    @Inject @Named("deviceModel") lateinit var deviceModel: String

    /**
     * Called after every frame has been pushed to the MJPEG server, so UI code can count or react
     * to frames; null means nobody listens.
     */
    var frameCallback: (() -> Unit)? = null

    /**
     * One binder per service instance; every bind returns the same object.
     */
    private val binder = LocalBinder()
    private val notificationId = 1

    /**
     * Used only as a value in the startup log entry.
     */
    private val port = 8085
    /**
     * Any requested or current frame rate is clamped into 1..60 before use.
     */
    private val minFps = 1
    private val maxFps = 60
    private val defaultWidth = 1280
    private val defaultHeight = 720

    /**
     * True between a successful startSession and stopSession; attachPreview and safeStopCamera
     * both branch on it.
     */
    private var streaming = false

    /**
     * Volatile because command coroutines on IO threads read it while UI callers write it.
     */
    @Volatile
    private var wifiMode = false

    /**
     * Holds one of STOPPED, INITIALIZING, ACTIVE or TEARDOWN. It is read and written from IO
     * coroutines and from callers on the main thread, and its setter is private so only this class
     * moves it.
     */
    @Volatile
    var state = "STOPPED"
        private set

    /**
     * Created lazily in onStartCommand and kept across repeated start commands, so it is never
     * created twice.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    fun isWifiMode(): Boolean = wifiMode

    fun isStreaming(): Boolean = streaming

    fun getHardwareMaxFps(): Int = cameraStreamer.getHardwareMaxFps()

    fun getCurrentFps(): Int = cameraStreamer.getCurrentFps()

    fun getCameraResolution(): Size = cameraStreamer.getResolution()

    fun getCameraId(): String = cameraStreamer.getCameraId()

    /**
     * The flag is raised first, so a startSession that races with this call already sees Wi-Fi
     * mode and refuses the USB session.
     */
    fun enableWifiMode() {
        wifiMode = true
        // The camera is stopped when the flags show streaming or any state other than STOPPED,
        // which also covers a run stuck in INITIALIZING or TEARDOWN.
        if (streaming || state != "STOPPED") {
            safeStopCamera()
        }
        wifiCamLink.setPaused(false)
        Log.log(tag, "STATE_MACHINE", "Wi-Fi mode on: USB camera released, Wi-Fi link continues if it is alive")
    }

    /**
     * The link is paused before the flag drops, so forwardRawCommand cannot reach a running link
     * once USB mode is back.
     */
    fun disableWifiMode() {
        wifiCamLink.setPaused(true)
        wifiMode = false
        Log.log(tag, "STATE_MACHINE", "Wi-Fi mode off: USB mode, Wi-Fi link kept on pause")
    }

    /**
     * Picks the start frame rate. A positive request wins; otherwise the camera's current rate is
     * used, and both are clamped to 1..60 and then to the hardware maximum. Example: a request of
     * 90 with hardware max 30 gives coerceIn → 60, then coerceAtMost → 30.
     */
    private fun negotiateFps(reqFps: Int): Int {
        val hwMax = cameraStreamer.getHardwareMaxFps()
        return if (reqFps > 0) {
            val clamped = reqFps.coerceIn(minFps, maxFps).coerceAtMost(hwMax)
            Log.log(tag, "INFO", "Частота кадров старта задана командой с ПК", mapOf("requested" to reqFps, "applied" to clamped, "hardware_max" to hwMax))
            clamped
        } else {
            val currentFps = cameraStreamer.getCurrentFps().coerceIn(minFps, maxFps).coerceAtMost(hwMax)
            Log.log(tag, "INFO", "Частота кадров старта взята из текущей настройки камеры", mapOf("applied" to currentFps, "hardware_max" to hwMax))
            currentFps
        }
    }

    /**
     * A size is taken as requested only when both sides are positive; otherwise 1280x720 is used.
     * In both cases the size is snapped to a supported mode by matchSupportedSize.
     */
    private fun resolveResolution(reqW: Int, reqH: Int): Size {
        return if (reqW > 0 && reqH > 0) {
            Log.log(tag, "INFO", "Разрешение старта задано командой с ПК", mapOf("requested" to "${reqW}x${reqH}"))
            matchSupportedSize(Size(reqW, reqH))
        } else {
            matchSupportedSize(Size(defaultWidth, defaultHeight))
        }
    }

    /**
     * Stops the camera without throwing. Callers rely on it being a no-op in STOPPED, and every
     * exception is logged and swallowed.
     */
    fun safeStopCamera() {
        try {
            if (state == "STOPPED") {
                Log.log(tag, "INFO", "SafeStopCamera вызвана, но стейт-машина уже в состоянии STOPPED. Действие пропущено.")
                return
            }

            Log.log(tag, "ACTION", "Initiating SAFE camera shutdown sequence to prevent battery drain")
            // With an active session the full stopSession runs, and it ends in STOPPED. Without
            // one the hardware is still released, because a failed or half-finished start can
            // leave the camera open while `streaming` is false.
            if (streaming) {
                stopSession()
                Log.log(tag, "SUCCESS", "Active session successfully stopped and hardware released")
            } else {
                Log.log(tag, "WARN", "Session already inactive, but forcing hardware stream release for safety")
                cameraStreamer.release()
                state = "STOPPED"
                Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Принудительное освобождение)")
            }
            Log.log(tag, "LIFECYCLE", "Camera hardware released, but CommandServer (Port 8080) is kept ALIVE (Immortal Daemon Active).")
        } catch (e: Exception) {
            Log.log(tag, "ERROR", "Exception encountered during safe camera stop sequence", mapOf("error" to e.message))
        }
    }

    private fun startCommandServer() {
        // The handler only starts a coroutine and returns, so the command server never waits for
        // camera work. Each command runs alone on Dispatchers.IO and is cancelled with the
        // service's lifecycle scope.
        commandServer.commandHandler = { action, params ->
            lifecycleScope.launch(Dispatchers.IO) {
                Log.log(tag, "ACTION", "Remote command received via ADB", mapOf("action" to action))
                try {
                    when (action) {
                        "get_capabilities" -> {
                            // The capability map is copied into a mutable map so the identity keys
                            // can be added without touching the streamer's own map.
                            val capsMap = cameraStreamer.getCapabilities().toMutableMap()
                            capsMap["hwid"] = deviceId
                            capsMap["model_id"] = deviceModel
                            val finalCapsJson = org.json.JSONObject(capsMap).toString()
                            Log.log(tag, "CAPABILITIES_REPORT", finalCapsJson)
                            Log.log(tag, "SUCCESS", "Hardware identity and capabilities broadcasted", mapOf("model" to cameraStreamer.getCameraId(), "hwid_snip" to deviceId.take(8)))
                        }
                        "stop_camera" -> {
                            Log.log(tag, "INFO", "Executing stop_camera command")
                            // Stop is accepted only from INITIALIZING or ACTIVE. Setting TEARDOWN
                            // first makes a repeated stop be ignored, while safeStopCamera still
                            // runs because its skip check looks only for STOPPED.
                            if (state != "STOPPED" && state != "TEARDOWN") {
                                state = "TEARDOWN"
                                Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Legacy stop command)")
                                safeStopCamera()
                                // The broadcast is limited to this app's package, so only the
                                // app's own receivers see the stop notice.
                                val intent = Intent("ACTION_GENESIS_REMOTE_COMMAND")
                                intent.`package` = packageName
                                intent.putExtra("COMMAND", "stop")
                                sendBroadcast(intent)
                                Log.log(tag, "SUCCESS", "EXPLICIT Broadcast ACTION_GENESIS_REMOTE_COMMAND (stop_camera -> stop) successfully sent to UI with package constraint", mapOf("package" to packageName))
                            } else {
                                Log.log(tag, "WARN", "Игнорирование legacy-команды stop_camera: стейт-машина уже в состоянии $state")
                                return@launch
                            }
                        }
                        "stop" -> {
                            Log.log(tag, "INFO", "Executing explicit STOP command routed from CommandServer")
                            if (state != "STOPPED" && state != "TEARDOWN") {
                                state = "TEARDOWN"
                                Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Принята команда remote stop)")
                                safeStopCamera()
                                val intent = Intent("ACTION_GENESIS_REMOTE_COMMAND")
                                intent.`package` = packageName
                                intent.putExtra("COMMAND", "stop")
                                sendBroadcast(intent)
                                Log.log(tag, "SUCCESS", "EXPLICIT Broadcast ACTION_GENESIS_REMOTE_COMMAND (stop) successfully sent to UI with package constraint", mapOf("package" to packageName))
                            } else {
                                Log.log(tag, "WARN", "Игнорирование команды stop: стейт-машина уже в состоянии $state")
                                return@launch
                            }
                        }
                        "start" -> {
                            Log.log(tag, "INFO", "Executing explicit START command routed from CommandServer")
                            // Start is refused in ACTIVE and INITIALIZING so that two start
                            // commands in a row cannot open the camera twice, and in Wi-Fi mode,
                            // where startSession refuses USB sessions. The check and the move to
                            // INITIALIZING are made under one lock, so two commands on parallel IO
                            // threads cannot both pass.
                            val accepted = synchronized(this@StreamingService) {
                                val free = !wifiMode && state != "ACTIVE" && state != "INITIALIZING"
                                if (free) state = "INITIALIZING"
                                free
                            }
                            if (accepted) {
                                Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Принята команда remote start)")
                                Log.log(tag, "ACTION", "Autonomous hardware initialization started.")
                                
                                // Missing or zero sizes fall back to the default resolution inside
                                // createConfig.
                                val reqW = params.optInt("w", 0)
                                val reqH = params.optInt("h", 0)
                                // "fps" is tried first and "val" second; the order is reversed for
                                // set_fps below.
                                val reqFps = params.optInt("fps", params.optInt("val", 0))
                                
                                // No surface provider is passed, so the stream runs without an
                                // on-screen preview until the UI calls attachPreview.
                                val config = createConfig(reqW, reqH, reqFps)
                                startSession(config, null)
                                Log.log(tag, "LIFECYCLE", "Hardware stream autonomously activated by Daemon.", mapOf("res" to "${config.size.width}x${config.size.height}", "fps" to config.fps))
                                
                                val intent = Intent("ACTION_GENESIS_REMOTE_COMMAND")
                                intent.`package` = packageName
                                intent.putExtra("COMMAND", "start")
                                sendBroadcast(intent)
                                Log.log(tag, "SUCCESS", "EXPLICIT Broadcast ACTION_GENESIS_REMOTE_COMMAND (start) successfully sent to UI purely for visual sync", mapOf("package" to packageName))
                            } else {
                                Log.log(tag, "WARN", "Игнорирование команды start: стейт-машина уже в состоянии $state (защита от гонки состояний)", mapOf("wifi_mode" to wifiMode))
                                return@launch
                            }
                        }
                        "set_rotation" -> {
                            // Only the exact string "1" means vertical; any other value or a
                            // missing value means horizontal.
                            val isVertical = params.optString("val") == "1"
                            Log.log(tag, "INFO", "Executing set_rotation", mapOf("vertical" to isVertical))
                            cameraStreamer.setVertical(isVertical)
                        }
                        "set_resolution" -> {
                            val w = params.optInt("w", 0)
                            val h = params.optInt("h", 0)
                            Log.log(tag, "INFO", "Executing set_resolution", mapOf("w" to w, "h" to h))
                            // A size with a zero or negative side is ignored, so the streamer
                            // never gets an empty size.
                            if (w <= 0 || h <= 0) {
                                Log.log(tag, "WARN", "Команда set_resolution проигнорирована: получены нулевые размеры", mapOf("w" to w, "h" to h))
                            } else {
                                cameraStreamer.setResolution(Size(w, h))
                            }
                        }
                        "set_fps" -> {
                            // A missing value gives 0, which the guard below rejects.
                            val reqFps = params.optInt("val", params.optInt("fps", 0))
                            if (reqFps <= 0) {
                                Log.log(tag, "WARN", "Команда set_fps проигнорирована: значение не передано или равно нулю", mapOf("raw" to reqFps))
                            } else {
                                // Clamped to 1..60 and then to the hardware maximum, as in
                                // negotiateFps and in the rate the command server reports.
                                val hwMax = cameraStreamer.getHardwareMaxFps()
                                val clampedFps = reqFps.coerceIn(minFps, maxFps).coerceAtMost(hwMax)
                                Log.log(tag, "INFO", "Executing dynamic FPS change", mapOf("requested" to reqFps, "clamped" to clampedFps, "hardware_max" to hwMax))
                                cameraStreamer.setTargetFps(clampedFps)
                            }
                        }
                        "switch_camera" -> {
                            Log.log(tag, "INFO", "Executing switch_camera command")
                            cameraStreamer.switchCamera()
                        }
                    }
                } catch (e: Exception) {
                    Log.log(tag, "ERROR", "Command execution failed", mapOf("error" to e.message))
                }
            }
        }
        commandServer.start()
    }

    /**
     * Returns the LocalBinder, so a bound client in the same process can call getService and use
     * the service instance directly.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.log(tag, "LIFECYCLE", "Service onBind")
        super.onBind(intent)
        return binder
    }

    /**
     * Teardown order: the Wi-Fi link first, waiting for its thread, then the camera, then both
     * servers, then the notification and the wake lock. A failure in the link or the wake lock
     * release is swallowed so the later steps still run.
     */
    override fun onDestroy() {
        Log.log(tag, "INFO", "Service destroying. Cleaning up resources.")
        try { wifiCamLink.shutdown(waitForThread = true) } catch (_: Exception) {}
        safeStopCamera()
        mjpegServer.stop()
        commandServer.stop()
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE)
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        wakeLock = null
        super.onDestroy()
    }

    /**
     * This can run many times, on every startService and again after a START_STICKY restart with a
     * null intent. The channel, the foreground notification, the wake lock and both servers are
     * set up on each call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.log(tag, "LIFECYCLE", "Service onStartCommand Industrial Mode", mapOf("mode" to "USB_ONLY", "ver" to "4.6"))

        // On Android O and later the channel must exist before startForeground posts a
        // notification on it.
        createNotificationChannel()
        startForeground(notificationId, buildNotification())

        // Частичный wake lock на 8 часов держит процессор во время трансляции.
        try {
            // The null check keeps a single wake lock object across repeated start commands.
            if (wakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "genesis:stream").apply {
                    // Without reference counting, one release frees the lock no matter how many
                    // times it was acquired.
                    setReferenceCounted(false)
                }
            }
            // The lock is acquired only if it is not held, so a new start command does not renew
            // the timeout. 8 * 60 * 60 * 1000 = 28,800,000 ms, after which the system frees it.
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire(8 * 60 * 60 * 1000L)
                Log.log(tag, "INFO", "Stream wakelock acquired")
            }
        } catch (e: Exception) {
            Log.log(tag, "WARNING", "Stream wakelock acquire failed: ${e.message}")
        }

        startModules()
        startCommandServer()

        Log.log(tag, "LIFECYCLE", "Service configured as START_STICKY (Immortal Daemon pattern applied)")
        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again.
        return START_STICKY
    }

    /**
     * A failure here is logged and not rethrown, so the command server is still started
     * afterwards.
     */
    private fun startModules() {
        try {
            mjpegServer.start()
            Log.log(tag, "SUCCESS", "TCP Server started (Ready for ADB connection)", mapOf("port" to port))
        } catch (e: Exception) {
            Log.log(tag, "FATAL", "Modules start error", mapOf("error" to e.message))
        }
    }

    /**
     * Starts the USB stream with an optional preview surface. It is refused in Wi-Fi mode and when
     * a session is already running, but allowed from INITIALIZING, the state the remote start
     * command sets just before calling it.
     */
    fun startSession(config: StreamConfig, surfaceProvider: androidx.camera.core.Preview.SurfaceProvider?) {
        if (wifiMode) {
            Log.log(tag, "WARN", "USB session refused: Wi-Fi mode is active")
            return
        }
        if (streaming || state == "ACTIVE") {
            Log.log(tag, "ERROR", "Блокировка startSession: сессия уже активна. Текущий стейт: $state")
            return
        }
        state = "INITIALIZING"
        Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Начало инициализации оборудования)")
        Log.log(tag, "ACTION", "Starting Session", mapOf("resolution" to "${config.size.width}x${config.size.height}", "fps" to config.fps, "transport" to config.transport))
        Log.log(tag, "CURRENT_RESOLUTION", "${config.size.width}x${config.size.height}")

        // Every JPEG from the streamer is pushed to the MJPEG server first and then reported
        // through frameCallback.
        cameraStreamer.startSession(this, config, surfaceProvider) { jpegBytes ->
            mjpegServer.pushFrame(jpegBytes)
            frameCallback?.invoke()
        }
        // `streaming` and ACTIVE are set right after cameraStreamer.startSession returns. If it
        // throws, the state stays INITIALIZING and the caller gets the exception.
        streaming = true
        state = "ACTIVE"
        Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Оборудование запущено детерминированно)")
    }



    /**
     * Returns false outside Wi-Fi mode, so the caller knows the command was not taken; otherwise
     * WifiCamLink decides.
     */
    fun forwardRawCommand(raw: String): Boolean {
        if (!wifiMode) return false
        return wifiCamLink.handleCommand(raw)
    }

    /**
     * Always releases the hardware and ends in STOPPED, whatever the current state; it passes
     * through TEARDOWN on the way for observers.
     */
    fun stopSession() {
        state = "TEARDOWN"
        Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Остановка сессии)")
        Log.log(tag, "ACTION", "Stopping Session")
        cameraStreamer.release()
        streaming = false
        Log.log(tag, "CURRENT_RESOLUTION", "0x0")
        state = "STOPPED"
        Log.log(tag, "STATE_MACHINE", "Переход в состояние: $state (Оборудование освобождено)")
    }

    /** Локальная смена камеры из UI. */
    fun switchCameraFromUi() {
        // Exceptions from the streamer are logged here instead of reaching the UI caller.
        try {
            Log.log(tag, "ACTION", "Switch camera requested via UI (local)")
            cameraStreamer.switchCamera()
        } catch (e: Exception) {
            Log.log(tag, "ERROR", "Switch camera (UI) failed", mapOf("error" to e.message))
        }
    }

    /**
     * A preview can only join a running session; before startSession the request is dropped with a
     * warning.
     */
    fun attachPreview(surfaceProvider: androidx.camera.core.Preview.SurfaceProvider) {
        if (!streaming) {
            Log.log(tag, "WARN", "Cannot attach preview: Session is not active")
            return
        }
        cameraStreamer.attachPreview(surfaceProvider)
    }

    /**
     * Every config built here uses the "USB" transport.
     */
    private fun createConfig(reqW: Int, reqH: Int, reqFps: Int): StreamConfig {
        val size = resolveResolution(reqW, reqH)
        val fps = negotiateFps(reqFps)
        return StreamConfig(size, fps, "USB")
    }

    /**
     * Maps a requested size to one the camera reports. If the list is empty the request is passed
     * through unchanged; an exact match wins; otherwise the size with the closest pixel area is
     * used. Example: target 1280x720 (921,600) against 640x480 (307,200) and 1920x1080 (2,073,600)
     * gives 640x480, since 614,400 < 1,152,000. On a tie minByOrNull keeps the first one in the
     * list.
     */
    private fun matchSupportedSize(target: Size): Size {
        val sizes = cameraStreamer.getSupportedSizes()
        if (sizes.isEmpty()) {
            Log.log(tag, "WARN", "Драйвер ещё не отдал список режимов. Передаю стартовую подсказку, CameraX сам выберет ближайший реальный режим.", mapOf("hint" to "${target.width}x${target.height}"))
            return target
        }
        val exact = sizes.firstOrNull { it.width == target.width && it.height == target.height }
        if (exact != null) return exact

        // Areas are computed as Long so that large sizes cannot overflow Int.
        val targetArea = target.width.toLong() * target.height.toLong()
        val closest = sizes.minByOrNull { kotlin.math.abs((it.width.toLong() * it.height.toLong()) - targetArea) } ?: target
        Log.log(tag, "INFO", "Стартовый режим притянут к реально поддерживаемому камерой", mapOf("hint" to "${target.width}x${target.height}", "applied" to "${closest.width}x${closest.height}"))
        return closest
    }

    /**
     * Builds the ongoing low-priority notification that startForeground needs; tapping it opens
     * MainActivity.
     */
    private fun buildNotification(): android.app.Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and the intent
        // never has to be changed afterwards.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("GenesisART Industrial")
            .setContentText("Активен режим USB-трансляции. Управление с ПК.")
            .setSmallIcon(com.selsalor.genesisartmobile.R.drawable.ic_stream)
            .setLargeIcon(BitmapFactory.decodeResource(resources, com.selsalor.genesisartmobile.R.mipmap.ic_launcher))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and creating a channel that already exists
        // with the same ID does not make a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Streaming Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Канал для отображения статуса промышленной трансляции"
            }
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Lets a client bound in the same process get the service instance from the IBinder it
     * receives in onBind.
     */
    inner class LocalBinder : Binder() {
        fun getService(): StreamingService = this@StreamingService
    }

    companion object {
        /**
         * The channel ID must be the same in buildNotification and createNotificationChannel, or
         * the notification would be posted to a channel that does not exist.
         */
        private const val CHANNEL_ID = "streaming_channel"
    }
}
