package model

import android.util.Size

/** What one USB session streams: the frame size, the frame rate and the transport name. */
data class StreamConfig(val size: Size, val fps: Int, val transport: String)
