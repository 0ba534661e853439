/*
 * Drives an in-app video nudge through the engine helper under Robolectric and prints how its
 * views are sized and shown. The test parses the device and video sizes and builds a minimised
 * bottom campaign. It writes a media file whose width, height and audio metadata are registered
 * with Robolectric's shadow retriever, then creates the helper. It builds a FrameLayout root that
 * holds the primary container and a column with the video view. It prints a report of layout
 * parameters and control visibility, clicks the full-screen button, lets the main looper run for a
 * second and prints a second report of the same views.
 */
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.engine.NudgesViewEngineHelper
import com.moengage.inapp.internal.engine.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.model.InAppComponent
import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.ImageStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.InAppPosition
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The in-app engine's part for a resizable video nudge, on Robolectric as the host. System
 * properties (mvn -D...): device (WxH in pixels, default 1080x2340), video (WxH, default 1920x1080).
 * The campaign sits at the bottom, minimised, 80 % wide and 30 % high, with margins of 2 % left and
 * right and 1 % top and bottom; status bar 63 px, navigation bar 126 px.
 */
@RunWith(RobolectricTestRunner::class)
class NudgesExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // dimension turns the text into a ViewDimension, so the default gives width 1080 and
        // height 2340; each property replaces only the size it names.
        val device = dimension(System.getProperty("device", "1080x2340"))
        val video = dimension(System.getProperty("video", "1920x1080"))
        val margin = Margin(2.0, 2.0, 1.0, 1.0)
        val style = ContainerStyle(30.0, 80.0, margin, DisplaySize.MINIMISED)
        val payload = NativeCampaignPayload("campaign-1", InAppPosition.BOTTOM, InAppContainer(style))
        val meta = ViewCreationMeta(device, 63, 126)
        // The density comes from Robolectric's display metrics and is the same value given to the
        // helper, so the pixel sizes in the reports follow it.
        val density = context.resources.displayMetrics.density
        println("device $device, status bar 63, navigation bar 126, density $density; video $video")

        // The campaign's video, downloaded into the media folder, with the metadata a player reads.
        val mediaDir = Files.createTempDirectory("media").toFile()
        // The property is set before the file is written and before the helper is created.
        System.setProperty("moengage.media.dir", mediaDir.path)
        // The file goes under a campaign-1 folder, the same id as the payload's. It holds 16 zero
        // bytes only so that it exists: Robolectric's shadow retriever answers from the metadata
        // registered for this exact DataSource, not from the file's content.
        val file = File(mediaDir, "campaign-1/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        val source = DataSource.toDataSource(context, Uri.fromFile(file))
        // Metadata values are strings, so width and height are registered as decimal text, for
        // example "1920" and "1080" with the default video size.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "${video.width}")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "${video.height}")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")

        // The media file and its metadata are in place before the helper is built, and the helper
        // gets the same payload, creation meta and density as the rest of the test.
        val helper = NudgesViewEngineHelper(context, SdkInstance(Logger("NudgesExample")), meta, payload, InAppFileManager(), density)
        for (position in listOf(InAppPosition.TOP, InAppPosition.BOTTOM)) {
            // Transforms the same margin for a top and a bottom position, so the two results print
            // side by side.
            println("margin at $position: ${helper.transformMarginForInAppPosition(margin, position)}")
        }
        println("full screen: ${helper.getFullScreenViewDimension(style)}")

        // The nudge's views: the primary container in the window's frame, a column holding the media.
        val root = FrameLayout(context)
        val primary = RelativeLayout(context)
        root.addView(primary)
        // The campaign size is derived from the device size and the style's percentage width and
        // height, then handed to the helper along with the container it sizes.
        val campaign = getViewDimensionsFromPercentage(device, style)
        helper.setPrimaryContainerDimensions(primary, style, campaign)
        println("campaign $campaign")
        val column = LinearLayout(context)
        primary.addView(column)
        // The video view is created with a zero ViewDimension and cast to FrameLayout, which
        // throws ClassCastException for any other view type. report reads its child 0 as the
        // video, and button reads its child 1 as the controller.
        val media = helper.createVideoView(InAppWidget(InAppComponent("https://media.test/nudges/clip.mp4")), Orientation.VERTICAL, primary, ViewDimension(0, 0)) as FrameLayout
        column.addView(media)
        val background = ImageView(context)
        // The background ImageView is never added to the tree; report only reads the visibility
        // the helper leaves on it.
        helper.handleBackgroundImageForResizeableNudge(style, background)
        // A separate minimised image container is built from a fresh RelativeLayout and ImageView
        // with 480 and 640 as its size values; only the visibility of its child 1 is printed.
        val image = helper.createContainerForResizeableImageView(
            RelativeLayout(context), ImageView(context), ImageStyle(30.0, 80.0, margin, 480f, 640f), DisplaySize.MINIMISED
        )
        println("image container: controller ${visibility(image.getChildAt(1))}")

        // The controller is looked up once, so both reports and the click act on the same control
        // views.
        val controller = media.getChildAt(1) as FrameLayout
        // button treats every controller child as an ImageView and picks the one whose bitmap
        // Robolectric records as created from resId. single throws when no child or more than one
        // child matches, and the casts throw if a child is not an ImageView holding a
        // BitmapDrawable.
        fun button(resId: Int) = (0 until controller.childCount).map { controller.getChildAt(it) as ImageView }
            .single { shadowOf((it.drawable as BitmapDrawable).bitmap).createdFromResId == resId }
        fun report(stage: String) {
            println("$stage:")
            // The cast assumes the helper left FrameLayout.LayoutParams on primary, which sits
            // directly in the FrameLayout root; other parameter types throw ClassCastException.
            val lp = primary.layoutParams as FrameLayout.LayoutParams
            // Gravity is printed as text and as hex. For example, BOTTOM (0x50) combined with
            // CENTER_HORIZONTAL (0x01) prints 0x51.
            println("  primary container ${size(lp)}, margins l ${lp.leftMargin} t ${lp.topMargin} r ${lp.rightMargin} " +
                "b ${lp.bottomMargin}, gravity ${Gravity.toString(lp.gravity)} (0x${Integer.toHexString(lp.gravity)})")
            println("  video ${size(media.getChildAt(0).layoutParams)}")
            // Every report looks the four buttons up again, and only their visibility is compared
            // between the two stages.
            println("  controls: full screen ${visibility(button(R.drawable.moengage_inapp_fullscreen))}, " +
                "minimise ${visibility(button(R.drawable.moengage_inapp_minimise))}, " +
                "mute ${visibility(button(R.drawable.moengage_inapp_mute))}, unmute ${visibility(button(R.drawable.moengage_inapp_unmute))}")
            println("  background image ${visibility(background)}")
        }
        report("minimised")
        // performClick runs the button's click listener at once; any work the listener posts to
        // the main looper waits for the idleFor call.
        button(R.drawable.moengage_inapp_fullscreen).performClick()
        // idleFor advances the main looper's clock by one second and runs every task due in that
        // time, including delayed ones, before the second report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        report("after the full-screen click")
    }

    /**
     * Splits on 'x' and trims each part, so "1080 x 2340" also parses. Fewer than two parts throws
     * IndexOutOfBoundsException, a non-number throws NumberFormatException, and parts after the
     * second are ignored.
     */
    private fun dimension(text: String) = text.split('x').map { it.trim().toInt() }.let { ViewDimension(it[0], it[1]) }

    /**
     * Only VISIBLE counts as visible; INVISIBLE and GONE both print "gone".
     */
    private fun visibility(view: View) = if (view.visibility == View.VISIBLE) "visible" else "gone"

    private fun size(lp: ViewGroup.LayoutParams): String {
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are printed by name, and any other value as a
        // pixel count, so a width of 300 prints "300".
        fun px(value: Int) = when (value) {
            ViewGroup.LayoutParams.MATCH_PARENT -> "match_parent"
            ViewGroup.LayoutParams.WRAP_CONTENT -> "wrap_content"
            else -> "$value"
        }
        return "${px(lp.width)} x ${px(lp.height)}"
    }
}
