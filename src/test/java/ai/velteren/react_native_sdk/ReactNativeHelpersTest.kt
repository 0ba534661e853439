/*
 * Robolectric tests of the React Native preview view and the bridge conversion helpers. Each frame
 * is a bitmap whose shadow description carries a name. drawn drains the main looper, then reads
 * the bitmaps that the HostTextureView shadow posted back into those names. Each test can then
 * check exactly which frames reached the surface and in what order.
 */
package ai.velteren.react_native_sdk

import ai.velteren.sdk.api.images.ImageData
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import host.HostTextureView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ReactNativeHelpersTest {
    private fun frame(name: String): ImageData {
        // The bitmap size does not matter; only the description set next identifies the frame.
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        shadowOf(bitmap).setDescription("frame $name")
        return ImageData(bitmap, null, 0)
    }

    /**
     * flowOf emits the frames once and completes, so source("b", "c", "d") delivers three frames
     * in that order.
     */
    private fun source(vararg names: String) = source(flowOf(*names.map(::frame).toTypedArray()))

    private fun source(frames: Flow<ImageData>) = object : ImageDataSource {
        override val images = frames
    }

    /** Names of the frames posted to the view's surface so far, oldest first. */
    private fun drawn(view: VelterenCameraPreview): List<String> {
        // Collecting and posting run as main-looper tasks, so they must be drained before reading
        // posted.
        shadowOf(Looper.getMainLooper()).idle()
        return Shadow.extract<HostTextureView>(view).posted.map {
            // The !! makes a bitmap without a frame description fail the test at once.
            Regex("frame (\\w+)").find(shadowOf(it).description)!!.groupValues[1]
        }
    }

    @Test
    fun sourcesSetBeforeAndAfterTheViewDrawTheirFramesInOrder() {
        // The source is set on the manager before any view exists, so the view created next must
        // pick it up.
        VelterenPreviewViewManager.setDataSource(source("a"))
        val view = VelterenPreviewViewManager.createView(ThemedReactContext(RuntimeEnvironment.getApplication()))
        view.layout(0, 0, 40, 30)
        // Layout and a surface texture are given before the first check, so the frame has a
        // surface to be posted to.
        view.setSurfaceTexture(SurfaceTexture(0))
        assertEquals(listOf("a"), drawn(view))

        VelterenPreviewViewManager.setDataSource(source("b", "c", "d"))
        // Replacing the source keeps earlier frames in the posted list and appends the new ones in
        // emission order.
        assertEquals(listOf("a", "b", "c", "d"), drawn(view))
    }

    @Test
    fun replacedOrDetachedSourcesStopCollectingAndReattachResumes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = VelterenCameraPreview(activity)
        activity.setContentView(view)
        val parent = view.parent as ViewGroup
        view.layout(0, 0, 40, 30)
        view.setSurfaceTexture(SurfaceTexture(0))
        // A buffer capacity of 1 lets tryEmit succeed without suspending once a collector is
        // subscribed; with no subscriber, a flow without replay drops the value.
        val old = MutableSharedFlow<ImageData>(extraBufferCapacity = 1)
        val new = MutableSharedFlow<ImageData>(extraBufferCapacity = 1)
        view.setDataSource(source(old))
        view.setDataSource(source(new))
        // Draining here lets collection of new start before anything is emitted, so frame b has a
        // subscriber to reach.
        shadowOf(Looper.getMainLooper()).idle()
        // old was replaced, so its frame a must not be drawn.
        old.tryEmit(frame("a"))
        new.tryEmit(frame("b"))
        assertEquals(listOf("b"), drawn(view))

        parent.removeView(view)
        shadowOf(Looper.getMainLooper()).idle()
        // Detaching must end collection of both flows, including the one already replaced.
        assertEquals(listOf(0, 0), listOf(old.subscriptionCount.value, new.subscriptionCount.value))

        parent.addView(view)
        // Reattaching alone is not relied on; the view is given a new surface texture too.
        view.setSurfaceTexture(SurfaceTexture(0))
        shadowOf(Looper.getMainLooper()).idle()
        new.tryEmit(frame("c"))
        // Only the current source resumes, and b stays from before the detach.
        assertEquals(listOf("b", "c"), drawn(view))
    }

    @Test
    fun unsupportedTypesAreSkippedAndMissingBooleanIsFalse() {
        val array = Arguments.createArray()
        // Long and Float values pushed into the array are dropped, so only the String survives.
        array.push(1L)
        array.push(2f)
        array.push("s")
        assertEquals(listOf<Any>("s"), array.toArrayList())

        val map = Arguments.createMap()
        map.put("long", 1L)
        map.put("float", 2f)
        map.put("yes", true)
        // Maps follow the same rule: the long and float entries are never stored.
        assertFalse(map.hasKey("long") || map.hasKey("float"))
        assertTrue(map.optBoolean("yes"))
        // optBoolean of an absent key returns false instead of throwing.
        assertFalse(map.optBoolean("missing"))

        // toReadableArray applies the same filter: 3L and 4f are removed, and the rest keep their
        // order.
        assertEquals(listOf<Any>("x", 1, 2.5, false), listOf<Any>("x", 3L, 1, 2.5, 4f, false).toReadableArray().toArrayList())
    }
}
