package command

import java.io.DataInputStream
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MjpegServerTest {
    private val server = MjpegServer()

    @After
    fun stopServer() = server.stop()

    private fun head(input: DataInputStream): String {
        val text = StringBuilder()
        // Reads one byte at a time up to the blank line that ends a header block, so none of the
        // following body is consumed.
        while (!text.endsWith("\r\n\r\n")) text.append(input.readUnsignedByte().toChar())
        return text.toString()
    }

    private fun connect(): DataInputStream {
        val socket = Socket("127.0.0.1", 8085).apply { soTimeout = 5000 }
        socket.getOutputStream().write("GET /stream HTTP/1.1\r\n\r\n".toByteArray())
        val input = DataInputStream(socket.getInputStream())
        val response = head(input)
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK") && response.contains("multipart/x-mixed-replace; boundary="))
        return input
    }

    private fun part(input: DataInputStream): ByteArray {
        val headers = head(input)
        assertTrue(headers, headers.contains("Content-Type: image/jpeg"))
        // Exactly Content-Length bytes are read as the image, then the CRLF that must follow each
        // part.
        val jpeg = ByteArray(Regex("Content-Length: (\\d+)").find(headers)!!.groupValues[1].toInt())
        input.readFully(jpeg)
        assertEquals("\r\n", String(byteArrayOf(input.readByte(), input.readByte())))
        return jpeg
    }

    @Test
    fun everyClientGetsThePushedFramesAndOneLeavingDoesNotStopTheOther() {
        server.start()
        val first = connect()
        val second = connect()
        val frame = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
        server.pushFrame(frame)
        assertArrayEquals(frame, part(first))
        assertArrayEquals(frame, part(second))

        // The remaining client keeps getting frames 4 to 6 after the other disconnects.
        first.close()
        for (n in 4..6) {
            val next = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), n.toByte())
            server.pushFrame(next)
            assertArrayEquals(next, part(second))
        }
    }

    @Test
    fun aStartAfterStopServesAgain() {
        server.start()
        // A second start while running must not keep the server from accepting.
        server.start()
        val before = connect()
        server.stop()
        // Stopping closes open client connections, so the next read hits end of stream.
        assertEquals(-1, before.read())

        server.start()
        val after = connect()
        server.pushFrame(byteArrayOf(7))
        assertArrayEquals(byteArrayOf(7), part(after))
    }
}
