package command

import java.io.BufferedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.Log

/**
 * MJPEG stream on TCP 8085 of the loopback address, which the PC reaches with `adb forward`.
 * Every client gets one multipart/x-mixed-replace response and, from then on, each pushed JPEG as
 * one part. Each client has a conflated channel, so a slow client gets the newest frame instead of
 * a queue of old ones, and a client that goes away is dropped without disturbing the others.
 */
@Singleton
class MjpegServer @Inject constructor() {

    private val tag = "MjpegServer"
    private val port = 8085
    private val boundary = "genesisframe"

    @Volatile
    private var running = false
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private val clients = CopyOnWriteArrayList<Client>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private class Client(val socket: Socket) {
        val frames = Channel<ByteArray>(Channel.CONFLATED)
    }

    /**
     * Binds at once, so a port that is taken throws to the caller. A start while running does
     * nothing; a start after stop listens again.
     */
    fun start() {
        if (running) return
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        serverSocket = server
        running = true
        Log.log(tag, "INFO", "MJPEG server listening", mapOf("port" to port))

        acceptJob = scope.launch {
            while (running && !server.isClosed) {
                try {
                    val socket = server.accept()
                    Log.log(tag, "DEBUG", "MJPEG client connected", mapOf("ip" to socket.inetAddress.hostAddress))
                    serve(Client(socket))
                } catch (e: Exception) {
                    if (running && !server.isClosed) {
                        Log.log(tag, "WARN", "MJPEG accept error", mapOf("error" to e.message))
                    }
                }
            }
        }
    }

    private fun serve(client: Client) {
        scope.launch {
            try {
                // Any GET path gets the stream; the request headers are read up to the blank line.
                val input = client.socket.getInputStream().bufferedReader(Charsets.US_ASCII)
                var line = input.readLine()
                while (!line.isNullOrEmpty()) line = input.readLine()

                // Registered before the header goes out, so no frame pushed after it is missed.
                clients.add(client)
                val out = BufferedOutputStream(client.socket.getOutputStream())
                out.write(("HTTP/1.1 200 OK\r\n" +
                        "Content-Type: multipart/x-mixed-replace; boundary=$boundary\r\n" +
                        "Cache-Control: no-cache, no-store\r\n" +
                        "Pragma: no-cache\r\n" +
                        "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
                out.flush()

                for (frame in client.frames) {
                    out.write(("--$boundary\r\n" +
                            "Content-Type: image/jpeg\r\n" +
                            "Content-Length: ${frame.size}\r\n\r\n").toByteArray(Charsets.US_ASCII))
                    out.write(frame)
                    out.write("\r\n".toByteArray(Charsets.US_ASCII))
                    out.flush()
                }
            } catch (e: Exception) {
                Log.log(tag, "DEBUG", "MJPEG client dropped", mapOf("error" to e.message))
            } finally {
                drop(client)
            }
        }
    }

    private fun drop(client: Client) {
        clients.remove(client)
        client.frames.close()
        try { client.socket.close() } catch (_: Exception) {}
    }

    /** Hands the frame to every connected client; each keeps only the newest one unsent. */
    fun pushFrame(jpeg: ByteArray) {
        for (client in clients) client.frames.trySend(jpeg)
    }

    fun stop() {
        running = false
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            Log.log(tag, "ERROR", "Error while closing MJPEG server socket", mapOf("error" to e.message))
        }
        serverSocket = null
        // The JVM frees the port only once the blocked accept has returned, so a start right
        // after this call could not bind again without the wait.
        runBlocking { acceptJob?.join() }
        for (client in clients) drop(client)
        Log.log(tag, "LIFECYCLE", "MJPEG server stopped")
    }
}
