/*
 * Checks under Robolectric how NudgesViewEngineHelper sizes and places a nudge's primary container
 * and its video on a fixed device size. Each test builds a fresh helper from a one-campaign
 * payload whose container style carries the shared margin and the display size under test. The
 * margin tests trace the system bars into the top and bottom margins for each position. The video
 * test fakes the media metadata and the prepared player, then drives the mute and resize buttons
 * by clicks, letting the main looper run between them.
 */
package com.moengage.inapp.internal.engine

import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.VideoView
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.InAppComponent
import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.InAppPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NudgesViewEngineHelperTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    // On a 1000x2000 device: 20 px left, 30 right, 20 top, 40 bottom; status bar 50, navigation bar 80.
    private val margin = Margin(2.0, 3.0, 1.0, 2.0)

    /**
     * The video test reads the 50.0 as 50 % of the 1000 px width, which gives 500.
     */
    private fun style(displaySize: DisplaySize?) = ContainerStyle(20.0, 50.0, margin, displaySize)

    private fun helper(position: InAppPosition, style: ContainerStyle) = NudgesViewEngineHelper(
        context, SdkInstance(Logger("test")), ViewCreationMeta(ViewDimension(1000, 2000), 50, 80),
        NativeCampaignPayload("c1", position, InAppContainer(style)), InAppFileManager(), 1f
    )

    @Test
    fun fullScreenPrimaryContainerTakesTheDeviceLessMarginsAndStatusBar() {
        val style = style(DisplaySize.FULLSCREEN)
        val helper = helper(InAppPosition.BOTTOM, style)
        // 1000 - 20 - 30 gives 950, and 2000 - 20 - 40 - 50 gives 1890; the 80 px navigation bar
        // is not subtracted from the height.
        assertEquals(ViewDimension(950, 1890), helper.getFullScreenViewDimension(style))

        val campaign = ViewDimension(500, 400)
        val container = RelativeLayout(context)
        helper.setPrimaryContainerDimensions(container, style, campaign)
        // The campaign dimension passed in is overwritten in place, so 500x400 becomes the
        // full-screen size.
        assertEquals(ViewDimension(950, 1890), campaign)
        val lp = container.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(950, ViewGroup.LayoutParams.MATCH_PARENT), listOf(lp.width, lp.height))
        // For the full-screen container, both the TOP and BOTTOM gravity bits are set along with
        // CENTER_HORIZONTAL.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL or Gravity.TOP, lp.gravity)
        // The top margin is 20 plus the 50 px status bar, the bottom is 40 plus the 80 px
        // navigation bar, and the sides stay as given.
        assertEquals(listOf(20, 70, 30, 120), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
    }

    @Test
    fun marginForPositionAddsTheBarOnItsSide() {
        val helper = helper(InAppPosition.TOP, style(null))
        // TOP puts the status bar only on the top margin (20 + 50), while each bottom position
        // puts the navigation bar only on the bottom margin (40 + 80).
        assertEquals(Spacing(20, 30, 70, 40), helper.transformMarginForInAppPosition(margin, InAppPosition.TOP))
        for (position in listOf(InAppPosition.BOTTOM, InAppPosition.BOTTOM_LEFT, InAppPosition.BOTTOM_RIGHT)) {
            assertEquals(Spacing(20, 30, 20, 120), helper.transformMarginForInAppPosition(margin, position))
        }
        // CENTER has no margin rule here and ends view creation with this exception.
        assertThrows(CouldNotCreateViewException::class.java) {
            helper.transformMarginForInAppPosition(margin, InAppPosition.CENTER)
        }
    }

    @Test
    fun primaryContainerAtTheTopTakesTheStatusBarOnce() {
        for (displaySize in listOf(DisplaySize.MINIMISED, DisplaySize.FULLSCREEN)) {
            val style = style(displaySize)
            val container = RelativeLayout(context)
            helper(InAppPosition.TOP, style).setPrimaryContainerDimensions(container, style, ViewDimension(500, 400))
            // Both display sizes give 20 + 50, not 20 + 50 + 50, so the status bar is added once
            // even at full screen.
            assertEquals(70, (container.layoutParams as FrameLayout.LayoutParams).topMargin)
        }
    }

    @Test
    fun videoFollowsItsAspectRatioAndControlsSwap() {
        // The media directory points into the temporary folder, and the clip lies under the
        // campaign id with the URL's file name.
        System.setProperty("moengage.media.dir", tmp.root.path)
        // The bytes are never decoded; width, height and audio come from the shadow retriever
        // below, keyed to this file's data source.
        val file = File(tmp.newFolder("c1"), "clip.mp4").apply { writeBytes(ByteArray(16)) }
        val video = DataSource.toDataSource(context, Uri.fromFile(file))
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")

        val style = style(DisplaySize.MINIMISED)
        val helper = helper(InAppPosition.BOTTOM, style)
        val primary = RelativeLayout(context)
        FrameLayout(context).addView(primary)
        helper.setPrimaryContainerDimensions(primary, style, ViewDimension(500, 400))
        val column = LinearLayout(context)
        primary.addView(column)
        val media = helper.createVideoView(InAppWidget(InAppComponent("https://media.test/v/clip.mp4")), Orientation.VERTICAL, primary, ViewDimension(10, 0))
        column.addView(media)
        val background = ImageView(context)
        helper.handleBackgroundImageForResizeableNudge(style, background)

        // 50 % of 1000 is 500 wide, 500 * 1080 / 1920 high; then 10 px excluded from the width.
        val videoView = (media as FrameLayout).getChildAt(0) as VideoView
        // 500 * 1080 / 1920 is 281.25, which is cut to 281 before the width loses its 10 px.
        assertEquals(listOf(490, 281), listOf(videoView.layoutParams.width, videoView.layoutParams.height))

        val controller = media.getChildAt(1) as FrameLayout
        fun button(resId: Int) = (0 until controller.childCount).map { controller.getChildAt(it) as ImageView }
            .single { shadowOf((it.drawable as BitmapDrawable).bitmap).createdFromResId == resId }
        fun shown(vararg resIds: Int) = resIds.map { button(it).visibility == View.VISIBLE }

        // Once prepared, the width stays and the height follows the player's size: 490 * 1080 / 1920.
        shadowOf(videoView).onPreparedListener.onPrepared(object : MediaPlayer() {
            override fun getVideoWidth() = 1920
            override fun getVideoHeight() = 1080
        })
        // 490 * 1080 / 1920 is 275.625, which is cut to 275.
        assertEquals(listOf(490, 275), listOf(videoView.layoutParams.width, videoView.layoutParams.height))
        // The mute icon shows first, and each click hides the clicked icon and shows its pair.
        assertEquals(listOf(true, false), shown(R.drawable.moengage_inapp_mute, R.drawable.moengage_inapp_unmute))
        button(R.drawable.moengage_inapp_mute).performClick()
        assertEquals(listOf(false, true), shown(R.drawable.moengage_inapp_mute, R.drawable.moengage_inapp_unmute))
        button(R.drawable.moengage_inapp_unmute).performClick()
        assertEquals(listOf(true, false), shown(R.drawable.moengage_inapp_mute, R.drawable.moengage_inapp_unmute))

        // A minimised video nudge hides the background image that
        // handleBackgroundImageForResizeableNudge was given.
        assertEquals(View.GONE, background.visibility)
        assertEquals(listOf(true, false), shown(R.drawable.moengage_inapp_fullscreen, R.drawable.moengage_inapp_minimise))
        button(R.drawable.moengage_inapp_fullscreen).performClick()
        // The resize is applied through the main looper, so without idling for a second the icons
        // and background would still show their old state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(false, true), shown(R.drawable.moengage_inapp_fullscreen, R.drawable.moengage_inapp_minimise))
        assertEquals(View.VISIBLE, background.visibility)
        button(R.drawable.moengage_inapp_minimise).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(true, false), shown(R.drawable.moengage_inapp_fullscreen, R.drawable.moengage_inapp_minimise))
        assertEquals(View.GONE, background.visibility)
    }
}
