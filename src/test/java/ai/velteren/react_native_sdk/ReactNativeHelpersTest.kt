package ai.velteren.react_native_sdk

import ai.velteren.sdk.api.images.ImageData
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import host.HostTextureView
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ReactNativeHelpersTest {
    private fun source(vararg names: String) = object : ImageDataSource {
        override val images = flowOf(*names.map { name ->
            val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
            shadowOf(bitmap).setDescription("frame $name")
            ImageData(bitmap, null, 0)
        }.toTypedArray())
    }

    /** Names of the frames posted to the view's surface so far, oldest first. */
    private fun drawn(view: VelterenCameraPreview): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return Shadow.extract<HostTextureView>(view).posted.map {
            Regex("frame (\\w+)").find(shadowOf(it).description)!!.groupValues[1]
        }
    }

    @Test
    fun sourcesSetBeforeAndAfterTheViewDrawTheirFramesInOrder() {
        VelterenPreviewViewManager.setDataSource(source("a"))
        val view = VelterenPreviewViewManager.createView(ThemedReactContext(RuntimeEnvironment.getApplication()))
        view.layout(0, 0, 40, 30)
        view.setSurfaceTexture(SurfaceTexture(0))
        assertEquals(listOf("a"), drawn(view))

        VelterenPreviewViewManager.setDataSource(source("b", "c", "d"))
        assertEquals(listOf("a", "b", "c", "d"), drawn(view))
    }

    @Test
    fun unsupportedTypesAreSkippedAndMissingBooleanIsFalse() {
        val array = Arguments.createArray()
        array.push(1L)
        array.push(2f)
        array.push("s")
        assertEquals(listOf<Any>("s"), array.toArrayList())

        val map = Arguments.createMap()
        map.put("long", 1L)
        map.put("float", 2f)
        map.put("yes", true)
        assertFalse(map.hasKey("long") || map.hasKey("float"))
        assertTrue(map.optBoolean("yes"))
        assertFalse(map.optBoolean("missing"))

        assertEquals(listOf<Any>("x", 1, 2.5, false), listOf<Any>("x", 3L, 1, 2.5, 4f, false).toReadableArray().toArrayList())
    }
}
