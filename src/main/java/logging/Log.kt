package logging

import org.json.JSONObject

/**
 * Structured log entries. Each call is one android.util.Log line under the tag: the level word,
 * the message and the data as JSON, so the PC can read reports such as CAPABILITIES_REPORT over
 * ADB one line at a time.
 */
object Log {
    fun log(tag: String, level: String, message: String, data: Map<String, Any?> = emptyMap()) {
        val line = "$level $message ${JSONObject(data)}"
        when (level) {
            "ERROR", "FATAL" -> android.util.Log.e(tag, line)
            "WARN", "WARNING" -> android.util.Log.w(tag, line)
            "DEBUG", "TRACE" -> android.util.Log.d(tag, line)
            else -> android.util.Log.i(tag, line)
        }
    }
}
