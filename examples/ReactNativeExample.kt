/*
 * Feeds image files as frames through the React Native preview view manager under Robolectric,
 * then prints what the view draws and what the event emitter sends. A MutableSharedFlow is
 * registered as the manager's image data source, and a preview view is created, laid out and given
 * a surface. The main looper is idled after each step so that posted work runs. Each decoded
 * bitmap is emitted as one ImageData, and the surfaces the host texture view posted are printed.
 * Finally a summary map is sent through the SDK's event emitter to a device event emitter that
 * prints it.
 */
import ai.velteren.react_native_sdk.ImageDataSource
import ai.velteren.react_native_sdk.VelterenEventEmitter
import ai.velteren.react_native_sdk.VelterenPreviewViewManager
import ai.velteren.react_native_sdk.put
import ai.velteren.react_native_sdk.toReadableArray
import ai.velteren.sdk.api.images.ImageData
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ThemedReactContext
import host.HostTextureView
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * The part an app's React Native bridge module plays for the preview helpers, on Robolectric as
 * the host. System properties (mvn -D...): images (image files, comma-separated, shown as frames;
 * without it three coloured PNGs are made), view (the preview's size, default 360x640).
 * Robolectric's legacy graphics record what a canvas draws as text: that is what is printed.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeExample {
    @Test
    fun run() {
        val files = System.getProperty("images")?.split(',')?.map { File(it.trim()) } ?: makeImages()
        // The view size comes from the first two parts of the property, so "360x640" gives width
        // 360 and height 640; fewer than two parts throws.
        val (width, height) = System.getProperty("view", "360x640").split('x').map { it.trim().toInt() }

        // A face session's ImageListener would emit into this flow; here the images are the frames.
        val frames = MutableSharedFlow<ImageData>(extraBufferCapacity = files.size)
        VelterenPreviewViewManager.setDataSource(object : ImageDataSource {
            override val images = frames
        })
        val view = VelterenPreviewViewManager.createView(ThemedReactContext(RuntimeEnvironment.getApplication()))
        // Laid out and given its surface, as a window does with a mounted view.
        view.layout(0, 0, width, height)
        view.setSurfaceTexture(SurfaceTexture(0))
        // Idling here runs the work the view posted while it was created and given its surface,
        // before the first frame is emitted.
        idle()

        for (file in files) {
            // decodeFile returns null for a file it cannot decode, and error then throws
            // IllegalStateException naming that file.
            val bitmap = BitmapFactory.decodeFile(file.path) ?: error("cannot decode $file")
            println("frame ${file.name} ${bitmap.width}x${bitmap.height}")
            // Each frame carries no ROI and image validity 0. Idling after each emit lets that
            // frame be handled before the next one.
            frames.tryEmit(ImageData(bitmap, null, 0))
            idle()
        }
        val posted = Shadow.extract<HostTextureView>(view).posted
        // Newlines in Robolectric's recorded draw description are replaced so that each drawn
        // surface prints on one line.
        posted.forEachIndexed { i, surface ->
            println("drawn ${i + 1}: " + shadowOf(surface).description.replace("\n", " / "))
        }

        val emitter = VelterenEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            println("emitted $name $data")
        })
        val payload = Arguments.createMap()
        payload.put("framesDrawn", posted.size)
        payload.put("images", files.map { it.name }.toReadableArray())
        payload.put("view", listOf(width, height).toReadableArray())
        emitter.sendEvent("onPreviewFrames", payload)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun makeImages(): List<File> {
        val dir = Files.createTempDirectory("frames").toFile()
        return listOf("red" to 0xff0000, "green" to 0x00ff00, "blue" to 0x0000ff).map { (name, rgb) ->
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 48) for (x in 0 until 64) image.setRGB(x, y, rgb)
            File(dir, "$name.png").also { ImageIO.write(image, "png", it) }
        }
    }
}
