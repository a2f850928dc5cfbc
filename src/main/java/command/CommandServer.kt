/*
 * Runs a loopback-only HTTP/1.1 command endpoint on port 8080 and turns each request into an
 * action name plus string parameters, replying with one JSON body per connection. start binds the
 * ServerSocket and loops on accept, handing each client socket to handleSocket, which runs in its
 * own IO coroutine and parses the request line, the Content-Length header and an optional JSON
 * body, then routes on the action parameter. Commands that change state go through
 * dispatchCommand, which prefers the assigned commandHandler and otherwise applies the command to
 * CameraStreamer itself. Query actions build their reply from CameraStreamer. stop clears the
 * running flag before closing the socket, so the accept loop exits instead of rebinding.
 */
package command

import android.os.Build
import android.util.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Локальный HTTP-сервер для приема управляющих команд.
 * Принимает HTTP-запросы на порту 8080, извлекает параметры из URL и JSON-тела
 * и передает команды установленному обработчику или напрямую камере.
 */
@Singleton
class CommandServer @Inject constructor(private val cameraStreamer: CameraStreamer) {

    private val tag = "CommandServer"
    /**
     * The same port is used for the first bind and for every rebind in the accept loop.
     */
    private val port = 8080
    
    // Границы допустимой частоты кадров
    private val minFps = 1
    /**
     * Upper system bound applied before the hardware limit, so a request of 120 becomes 60 even on
     * a camera that reports a higher maximum.
     */
    private val maxFpsLimit = 60
    
    /**
     * Replaced by the accept loop whenever it is found closed while running is still true.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Checked by start to ignore repeated calls, and by the accept loop both as its exit condition
     * and to tell a failure from a stop-induced close.
     */
    private var running = false

    // Внешний обработчик команд: (action, msg)
    var commandHandler: ((action: String, msg: JSONObject) -> Unit)? = null

    /**
     * SupervisorJob keeps one failed connection coroutine from cancelling the accept loop or other
     * connections, and Dispatchers.IO hosts the blocking socket reads, writes and sleeps.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 
     * Собирает полный ответ get_capabilities из статуса камеры и каталога режимов.
     */
    private fun buildCapabilities(): JSONObject {
        // Values from the status map win; a missing or non-Int entry falls back to the streamer's
        // own getters, or to 0 for the current size.
        val status = cameraStreamer.status()
        return JSONObject().apply {
            put("success", true)
            addDeviceInfo(this)
            put("maxFps", (status["maxFps"] as? Int) ?: cameraStreamer.maxFps())
            put("targetFps", (status["targetFps"] as? Int) ?: cameraStreamer.targetFps())
            put("currentWidth", (status["currentWidth"] as? Int) ?: 0)
            put("currentHeight", (status["currentHeight"] as? Int) ?: 0)
            
            // Unlike getResolutions, an empty list is not treated as an error here: the reply
            // still has success true with an empty resolutions array.
            val resList = cameraStreamer.resolutions()
            val arr = JSONArray()
            for (r in resList) {
                arr.put(JSONObject().apply {
                    // The as? Int casts turn a missing key or a value of another numeric type such
                    // as Long into 0, so every element always has all five fields.
                    put("w", r["w"] as? Int ?: 0)
                    put("h", r["h"] as? Int ?: 0)
                    put("label", r["label"] as? String ?: "")
                    put("maxFps", r["maxFps"] as? Int ?: 0)
                    put("current", r["current"] as? Boolean ?: false)
                })
            }
            put("resolutions", arr)

            // The logged max_fps comes from the status map only, so it can read 0 while the reply
            // carries the fallback value from maxFps().
            Log.log(tag, "SUCCESS", "Полное тело возможностей устройства отправлено на ПК", mapOf(
                "device" to cameraStreamer.deviceName(),
                "resolutions_count" to resList.size,
                "max_fps" to (status["maxFps"] ?: 0)
            ))
        }
    }

    /**
     * Строит JSON для смены частоты кадров: значение ограничивается системными границами
     * и аппаратным пределом. Возвращает объект с результатом или ошибкой.
     */
    private fun buildFpsResponse(params: Map<String, String>): JSONObject {
        // val takes precedence over fps when both are present.
        val fpsRaw = params["val"] ?: params["fps"] ?: ""
        val requestedFps = fpsRaw.toIntOrNull() ?: 0
        val maxFps = cameraStreamer.maxFps()
        
        val response = JSONObject()
        // A missing parameter, a non-numeric string such as "abc", zero and negative values all
        // end up here, with the hardware maximum included so the caller can retry.
        if (requestedFps <= 0) {
            response.put("success", false)
            response.put("error", "invalid_fps_value")
            response.put("maxFps", maxFps)
            Log.log(tag, "WARN", "Команда set_fps отклонена: значение отсутствует или некорректно", mapOf("raw" to fpsRaw))
            return response
        }

        // Ограничиваем по системным границам и по аппаратному пределу
        val appliedFps = requestedFps.coerceIn(minFps, maxFpsLimit).coerceAtMost(maxFps)

        // Worked example of the clamp above: request 120 with hardware max 30 gives coerceIn 60,
        // then coerceAtMost 30; request 24 with max 30 stays 24. Only the reply is built here;
        // applying the value is left to the caller.
        response.put("success", true)
        response.put("status", "ok")
        response.put("event", "fps_routed")
        response.put("requestedFps", requestedFps)
        response.put("appliedFps", appliedFps)
        response.put("maxFps", maxFps)

        Log.log(tag, "INFO", "РОУТЕР: Команда смены частоты кадров принята и подтверждена для ПК", mapOf(
            "requested" to requestedFps,
            "applied" to appliedFps,
            "hardware_max" to maxFps
        ))
        return response
    }

    /**
     * Writes into the caller's object instead of returning a new one, so any key set here
     * overwrites an existing key of the same name.
     */
    private fun addDeviceInfo(obj: JSONObject) {
        obj.put("model", cameraStreamer.deviceName())
        obj.put("name", cameraStreamer.deviceName())
        obj.put("model_code", Build.MODEL)
        obj.put("manufacturer", Build.MANUFACTURER)
        obj.put("os_version", Build.VERSION.RELEASE)
        obj.put("lens", cameraStreamer.lensFacing())
    }

    /** Каталог режимов камеры для get_resolutions. */
    private fun getResolutions(): JSONObject {
        val obj = JSONObject()
        val res = cameraStreamer.resolutions()
        // Read before the emptiness check but only used on the success path.
        val currentSize = cameraStreamer.currentSize()
        
        // An empty catalogue still gets device info and an empty array, so the client can identify
        // the device while seeing success false.
        if (res.isEmpty()) {
            obj.put("success", false)
            obj.put("error", "driver_not_ready")
            addDeviceInfo(obj)
            obj.put("resolutions", JSONArray())
            Log.log(tag, "WARN", "Каталог режимов пуст: драйвер ещё не отдал данные. Возвращаю честный отказ вместо выдуманного списка.")
            return obj
        }

        val jsonArray = JSONArray()
        for (item in res) {
            val elem = JSONObject()
            elem.put("w", item["w"] as? Int ?: 0)
            elem.put("h", item["h"] as? Int ?: 0)
            elem.put("label", item["label"] as? String ?: "")
            elem.put("maxFps", item["maxFps"] as? Int ?: 0)
            elem.put("current", item["current"] as? Boolean ?: false)
            jsonArray.put(elem)
        }
        
        obj.put("success", true)
        addDeviceInfo(obj)
        // The FPS and size fields are only present on the success path.
        obj.put("maxFps", cameraStreamer.maxFps())
        obj.put("targetFps", cameraStreamer.targetFps())
        obj.put("currentWidth", currentSize.width)
        obj.put("currentHeight", currentSize.height)
        obj.put("resolutions", jsonArray)
        
        Log.log(tag, "SUCCESS", "Каталог реальных режимов камеры отправлен на ПК", mapOf(
            "count" to res.size,
            "device" to cameraStreamer.deviceName(),
            "max_fps" to cameraStreamer.maxFps(),
            "current" to "${currentSize.width}x${currentSize.height}"
        ))
        return obj
    }

    /** Декодирует URL-параметры. */
    private fun urlDecode(s: String): String {
        // Form decoding turns "+" into a space; a malformed escape such as a lone "%" throws, and
        // the raw text is then kept unchanged.
        return try {
            URLDecoder.decode(s, "UTF-8")
        } catch (e: Exception) {
            s
        }
    }

    /**
     * Передает команду внешнему обработчику; если он не установлен,
     * применяет команду напрямую к камере. Ошибки применения логируются.
     */
    private fun dispatchCommand(action: String, msg: JSONObject, params: Map<String, String>) {
        // Если обработчик подключен извне, вызываем только его.
        val external = commandHandler
        // The handler is read once into a local, so a concurrent reassignment cannot change it
        // between the null check and the call. When it is set, the direct camera path below is
        // skipped entirely, and an exception it throws is not caught here but reaches
        // handleSocket.
        if (external != null) {
            external.invoke(action, msg)
            return
        }

        Log.log(tag, "WARN", "Сервис ещё не подписан на команды. Применяю управляющую команду напрямую к камере.", mapOf("action" to action))

        // Прямое применение команды к камере
        try {
            // Only these actions have a direct effect; start, get_capabilities and any unknown
            // action do nothing when no handler is set.
            when (action) {
                "stop_camera", "stop" -> cameraStreamer.stop()
                "set_rotation" -> cameraStreamer.setRotation(params["val"] == "1")
                "set_resolution" -> {
                    val w = params["w"]?.toIntOrNull() ?: 0
                    val h = params["h"]?.toIntOrNull() ?: 0
                    // Invalid or partial sizes are silently ignored, since handleSocket already
                    // rejects them for the set_resolution route.
                    if (w > 0 && h > 0) cameraStreamer.setResolution(Size(w, h))
                }
                "switch_camera" -> cameraStreamer.switchCamera()
                "set_fps" -> {
                    val raw = params["val"] ?: params["fps"]
                    val fps = raw?.toIntOrNull() ?: 0
                    if (fps > 0) {
                        // Same clamp as buildFpsResponse, repeated because this path can be
                        // reached without the response having been built first.
                        val clampedFps = fps.coerceIn(minFps, maxFpsLimit).coerceAtMost(cameraStreamer.maxFps())
                        cameraStreamer.setFps(clampedFps)
                    }
                }
            }
        } catch (e: Exception) {
            Log.log(tag, "ERROR", "Прямое применение команды к камере не удалось", mapOf("action" to action, "error" to e.message))
        }
    }

    /**
     * Serves exactly one request per connection and always closes the socket in finally, whether a
     * reply was written, the request was dropped or an exception occurred.
     */
    private fun handleSocket(socket: Socket) {
        // Launching returns immediately, so the accept loop can take the next client while this
        // one is still being read.
        scope.launch {
            var reader: BufferedReader? = null
            var out: BufferedOutputStream? = null
            try {
                // Устанавливаем SO_LINGER (Linger=true, Timeout=2 сек)
                socket.setSoLinger(true, 2)
                // A read that blocks for 5 seconds throws, the outer catch logs it and the
                // connection is closed without any reply.
                socket.soTimeout = 5000

                reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                out = BufferedOutputStream(socket.getOutputStream())

                // A client that closes without sending anything ends the coroutine here, with
                // finally still closing the socket.
                val firstLine = reader.readLine() ?: return@launch
                Log.log(tag, "DEBUG", "Raw request received", mapOf("line" to firstLine))

                // CORS Preflight Обработка
                if (firstLine.startsWith("OPTIONS", ignoreCase = true)) {
                    // The preflight is answered before headers are read, because no body or
                    // parameters are needed to allow the follow-up request.
                    val response = "HTTP/1.1 204 No Content\r\n" +
                            "Access-Control-Allow-Origin: *\r\n" +
                            "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                            "Access-Control-Allow-Headers: *\r\n" +
                            "Access-Control-Max-Age: 86400\r\n" +
                            "Connection: close\r\n\r\n"
                    out.write(response.toByteArray(Charsets.US_ASCII))
                    out.flush()
                    Log.log(tag, "SUCCESS", "CORS OPTIONS preflight handled successfully")
                    return@launch
                }

                // Stays 0 when the header is absent or not a number, which skips body reading;
                // every other header is read and discarded.
                var contentLength = 0
                var line = reader.readLine()
                // The empty line ends the header block, leaving the reader positioned at the first
                // byte of the body.
                while (line != null && line.isNotEmpty()) {
                    if (line.startsWith("Content-Length:", ignoreCase = true)) {
                        contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                    }
                    line = reader.readLine()
                }

                // Example: "POST /cmd?action=start HTTP/1.1" splits into three parts, and parts[1]
                // is the path with its query string.
                val parts = firstLine.split(" ")
                if (parts.size < 2) return@launch
                
                val fullPath = parts[1]
                // Made mutable so JSON body keys can be merged over the query parameters below.
                val params = parseQuery(fullPath).toMutableMap()

                if (contentLength > 0) {
                    val body = StringBuilder()
                    val chunk = CharArray(4096)
                    // Content-Length counts UTF-8 bytes, not chars: a Cyrillic letter takes two.
                    var received = 0
                    while (received < contentLength) {
                        // Each read asks for at most the bytes still missing, counted as
                        // characters. Example: Content-Length 4 with two two-byte letters; one
                        // read returns 2 chars, received becomes 4 and the loop stops.
                        val read = reader.read(chunk, 0, minOf(chunk.size, contentLength - received))
                        if (read == -1) break
                        body.append(chunk, 0, read)
                        // Recounting the whole body on every pass keeps the byte total exact when
                        // a multi-byte character is split across reads.
                        received = body.toString().toByteArray(Charsets.UTF_8).size
                    }
                    val bodyStr = body.toString()
                    try {
                        val jsonBody = JSONObject(bodyStr)
                        // Body keys override query parameters of the same name. Each value is
                        // stored as its string form, so 30 becomes "30" and a nested object
                        // becomes its JSON text.
                        jsonBody.keys().forEach { key ->
                            params[key] = jsonBody.opt(key)?.toString() ?: ""
                        }
                        Log.log(tag, "TRACE", "JSON Body parsed successfully", mapOf("body" to bodyStr))
                    } catch (bodyEx: Exception) {
                        // A body that is not a JSON object is ignored, and the request continues
                        // with the query parameters alone.
                        Log.log(tag, "WARN", "Could not parse request body as JSON", mapOf("error" to bodyEx.message))
                    }
                }

                val action = params["action"]
                Log.log(tag, "DEBUG", "Parsed params", mapOf("params" to params.toString()))

                // The action can come from either the query string or the JSON body; without it
                // the reply is 400 and nothing is dispatched.
                if (action == null) {
                    val errorResponse = "{\"error\":\"No action found in URL or Body\"}"
                    val errorBytes = errorResponse.toByteArray(Charsets.UTF_8)
                    val errorHeader = "HTTP/1.1 400 Bad Request\r\n" +
                            "Content-Length: ${errorBytes.size}\r\n" +
                            "\r\n"
                    out.write(errorHeader.toByteArray(Charsets.US_ASCII))
                    out.write(errorBytes)
                    out.flush()
                    Log.log(tag, "WARN", "Sent 400 Bad Request because action was null")
                    
                    try { Thread.sleep(30) } catch (_: InterruptedException) {}
                    return@launch
                }

                Log.log(tag, "INFO", "Command received", mapOf("action" to action))

                // Every parameter, including action itself, is copied as a string into the message
                // passed to the handler.
                val msg = JSONObject().apply {
                    params.forEach { (k, v) -> put(k, v) }
                }

                val responseBody: String
                // Every branch assigns responseBody, and the reply is always 200 OK even when its
                // JSON says success false.
                when (action) {
                    "start" -> {
                        Log.log(tag, "INFO", "РОУТЕР: Идентифицирована команда СТАРТ (start)", mapOf("action" to action))
                        dispatchCommand(action, msg, params)
                        val resp = JSONObject()
                        resp.put("success", true)
                        resp.put("status", "ok")
                        resp.put("event", "stream_start_routed")
                        resp.put("targetFps", cameraStreamer.targetFps())
                        resp.put("maxFps", cameraStreamer.maxFps())
                        responseBody = resp.toString()
                    }
                    "stop", "stop_camera" -> {
                        Log.log(tag, "INFO", "РОУТЕР: Идентифицирована команда СТОП ($action) - инициирована безопасная остановка. Транспортный мост сохранен.", mapOf("action" to action))
                        dispatchCommand(action, msg, params)
                        val resp = JSONObject()
                        resp.put("success", true)
                        resp.put("status", "ok")
                        resp.put("event", "stream_stop_routed")
                        responseBody = resp.toString()
                    }
                    "set_fps" -> {
                        val fpsResponse = buildFpsResponse(params)
                        // A rejected FPS value is never dispatched, so neither the handler nor the
                        // camera sees values of 0 or below.
                        if (fpsResponse.optBoolean("success", false)) {
                            dispatchCommand(action, msg, params)
                        }
                        responseBody = fpsResponse.toString()
                    }
                    "set_resolution" -> {
                        // Validated here before dispatch, so the handler only receives
                        // set_resolution with both sizes positive.
                        val w = params["w"]?.toIntOrNull() ?: 0
                        val h = params["h"]?.toIntOrNull() ?: 0
                        val resp = JSONObject()
                        if (w <= 0 || h <= 0) {
                            resp.put("success", false)
                            resp.put("error", "invalid_resolution_value")
                            Log.log(tag, "WARN", "Команда set_resolution отклонена: некорректные размеры", mapOf("w" to w, "h" to h))
                        } else {
                            dispatchCommand(action, msg, params)
                            resp.put("success", true)
                            resp.put("status", "ok")
                            resp.put("event", "resolution_routed")
                            resp.put("w", w)
                            resp.put("h", h)
                            Log.log(tag, "INFO", "РОУТЕР: Команда смены разрешения принята", mapOf("w" to w, "h" to h))
                        }
                        responseBody = resp.toString()
                    }
                    "get_capabilities" -> {
                        Log.log(tag, "TRACE", "Routing get_capabilities: тело ответа формируется напрямую из аппаратного слоя")
                        // The handler is notified first, then the reply is built from current
                        // streamer state regardless of what the handler does.
                        dispatchCommand(action, msg, params)
                        responseBody = buildCapabilities().toString()
                    }
                    "get_resolutions" -> {
                        Log.log(tag, "TRACE", "Routing get_resolutions to safe hardware cache")
                        // Answered only from CameraStreamer; this action is never passed to the
                        // handler.
                        responseBody = getResolutions().toString()
                    }
                    else -> {
                        Log.log(tag, "DEBUG", "РОУТЕР: Команда передана в стандартный обработчик", mapOf("action" to action))
                        // Unknown actions are forwarded as-is and always get a generic success
                        // reply.
                        dispatchCommand(action, msg, params)
                        responseBody = "{\"success\":true, \"status\":\"ok\"}"
                    }
                }

                // Content-Length must count the encoded UTF-8 bytes, not the characters of
                // responseBody.
                val bodyBytes = responseBody.toByteArray(Charsets.UTF_8)
                val headers = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: application/json; charset=utf-8\r\n" +
                        "Content-Length: ${bodyBytes.size}\r\n" +
                        "Connection: close\r\n" +
                        "Cache-Control: no-store\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                        "Access-Control-Allow-Headers: *\r\n\r\n"

                out.write(headers.toByteArray(Charsets.US_ASCII))
                out.write(bodyBytes)
                out.flush()
                
                // Короткая пауза перед закрытием соединения
                try {
                    // The sleep blocks the IO thread running this coroutine, not the accept loop.
                    Thread.sleep(30)
                } catch (_: InterruptedException) {}
                
                Log.log(tag, "DEBUG", "Response sent completely", mapOf("bytes" to bodyBytes.size))

            } catch (e: Exception) {
                // Also catches exceptions from the external handler; in that case no response is
                // written before the socket is closed.
                Log.log(tag, "WARN", "Handling failed", mapOf("error" to e.message))
            } finally {
                // Each close has its own try so a failure on one stream does not skip closing the
                // others.
                try {
                    out?.close()
                } catch (_: Exception) {}
                try {
                    reader?.close()
                } catch (_: Exception) {}
                try {
                    socket.close()
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Example: "/cmd?action=set_fps&val=30" yields action=set_fps and val=30. A path without "?"
     * yields an empty map.
     */
    private fun parseQuery(fullPath: String): Map<String, String> {
        Log.log(tag, "TRACE", "Parsing URL parameters", mapOf("url" to fullPath))
        val params = mutableMapOf<String, String>()
        if (fullPath.contains("?")) {
            val query = fullPath.substringAfter("?")
            query.split("&").forEach {
                val kv = it.indexOf("=")
                // Pairs without "=", or with an empty key such as "=5", are dropped. A repeated
                // key keeps its last value, and "a=b=c" maps a to "b=c".
                if (kv > 0) {
                    params[urlDecode(it.substring(0, kv))] = urlDecode(it.substring(kv + 1))
                }
            }
        }
        Log.log(tag, "TRACE", "URL parameters parsed successfully", mapOf("count" to params.size))
        return params
    }

    /**
     * Returns at once; binding and accepting happen in a coroutine, so bind errors are only
     * logged, never thrown to the caller.
     */
    fun start() {
        // Guards against a second accept loop for as long as the flag is set.
        if (running) return
        running = true

        scope.launch {
            try {
                serverSocket = ServerSocket()
                serverSocket?.reuseAddress = true
                // Binding to the loopback address means only clients on the same device can
                // connect. reuseAddress lets a restart bind while old connections on the port are
                // still closing.
                serverSocket?.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                Log.log(tag, "INFO", "Command Server listening", mapOf("port" to port))

                while (running) {
                    try {
                        // Если сокет закрыт, пытаемся восстановить его автоматически
                        if (serverSocket == null || serverSocket?.isClosed == true) {
                            // Runs when something other than stop closed the socket while running
                            // was still true. A failed rebind lands in the inner catch and is
                            // retried after the one-second pause.
                            Log.log(tag, "WARN", "ServerSocket is closed. Attempting auto-recovery...")
                            serverSocket = ServerSocket()
                            serverSocket?.reuseAddress = true
                            serverSocket?.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                            Log.log(tag, "SUCCESS", "ServerSocket recovered on port", mapOf("port" to port))
                        }

                        // Blocks until a client connects or the socket is closed; a close from
                        // stop makes accept throw.
                        val client = serverSocket?.accept()
                        if (client != null) {
                            Log.log(tag, "DEBUG", "Connection accepted", mapOf("ip" to client.inetAddress.hostAddress))
                            handleSocket(client)
                        }
                    } catch (e: Exception) {
                        // After stop, running is false, so the exception from the closed socket
                        // exits the loop quietly and without the pause.
                        if (running) {
                            Log.log(tag, "WARN", "Socket accept error", mapOf("error" to e.message))
                            try { Thread.sleep(1000) } catch (_: Exception) {}
                        }
                    }
                }
            } catch (e: Exception) {
                // Cleared so that a later start binds again.
                running = false
                // Only the first bind failure reaches here, since errors inside the loop are
                // caught per iteration.
                Log.log(tag, "ERROR", "Command server start error", mapOf("error" to e.message))
            }
        }
    }

    fun stop() {
        Log.log(tag, "LIFECYCLE", "Initiating CommandServer shutdown sequence")
        // Must be cleared before the close, so the accept loop treats the resulting exception as a
        // shutdown and does not rebind. Connections already being served are not interrupted.
        running = false
        try {
            // serverSocket keeps its closed instance, and a later start replaces it when it binds.
            serverSocket?.close()
            Log.log(tag, "SUCCESS", "CommandServer socket closed successfully")
        } catch (e: Exception) {
            Log.log(tag, "ERROR", "Error while closing CommandServer socket", mapOf("error" to e.message))
        }
    }
}
