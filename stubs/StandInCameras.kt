/*
 * Stand-in for the phone's cameras (a device, which Robolectric does not have): registers a back
 * camera "0" (sensor 90) and a front camera "1" (sensor 270) with ShadowCameraManager. Used by the
 * tests and by the README's start command; not part of the app.
 */
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInCameras {
    val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))

    fun register(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90))
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270))
    }

    private fun characteristics(facing: Int, sensorOrientation: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in sizes) map.addOutputSize(0x21 /* JPEG blob */, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        return characteristics
    }
}
