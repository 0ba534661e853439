/*
 * Builds the resizable media parts of a nudge in-app and sizes its primary container. A video view
 * or image view is wrapped in a FrameLayout, and a controller layer on top holds play/pause,
 * mute/unmute and fullscreen/minimise buttons that fade in and out. Pressing a resize button
 * builds an AnimatorSet that moves the primary container, the media container's parent, the media
 * container and the media view between the minimised and fullscreen sizes. Start and end of each
 * resize are reported to the single displaySizeChangeListener, which
 * handleBackgroundImageForResizeableNudge can install. The MediaPlayer used for volume changes is
 * stored only in the video view's prepared callback, so setVolume depends on preparation having
 * happened first.
 */
package com.moengage.inapp.internal.engine

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.getUnspecifiedViewDimension
import com.moengage.inapp.internal.listeners.OnInAppDisplaySizeChangeListener
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.MediaMeta
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.ImageStyle
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.internal.widgets.MoEVideoView
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Bound to one campaign payload and to the device metrics in viewCreationMeta; densityScale
 * converts the dp sizes used for controller buttons into pixels.
 */
internal class NudgesViewEngineHelper(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val viewCreationMeta: ViewCreationMeta,
    private val payload: NativeCampaignPayload,
    private val mediaManager: InAppFileManager,
    private val densityScale: Float,
) {

    private val tag = "InApp_6.9.0_NudgesViewEngineHelper"

    /**
     * One listener slot shared by both resize buttons: setOnInAppDisplaySizeChangeListener
     * replaces whatever was set before, and passing null stops notifications.
     */
    private var displaySizeChangeListener: OnInAppDisplaySizeChangeListener? = null
    /**
     * Assigned only inside the prepared callback in createVideoView; setVolume reads it, so the
     * initial volume and every mute toggle happen after that callback.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * The image overlay carries only the fullscreen/minimise pair from addScreenControllers, fills
     * its parent, and starts GONE so that showMediaController can fade it in.
     */
    private fun createImageController(
        primaryContainerLayout: RelativeLayout,
        containerLayout: FrameLayout,
        campaignDimensions: ViewDimension,
        displaySizeStatus: DisplaySize,
        mediaView: ImageView
    ): FrameLayout {
        sdkInstance.logger.log {
            "$tag createImageController(): Will create the image/gif controller"
        }
        val imageController = FrameLayout(context)
        addScreenControllers(
            primaryContainerLayout,
            containerLayout,
            campaignDimensions,
            displaySizeStatus,
            imageController,
            mediaView
        )
        val layoutParams =
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER
        imageController.layoutParams = layoutParams
        imageController.visibility = View.GONE
        sdkInstance.logger.log {
            "$tag createImageController(): Will create the image/gif controller"
        }
        return imageController
    }

    /**
     * Returns a clickable square ImageView, 48dp per side with 8dp padding, placed by the given
     * gravity inside its FrameLayout. For example, at densityScale 2.0 the button is 96x96 px with
     * 16 px padding. If the drawable can't be turned into a bitmap, an IllegalStateException is
     * thrown and it leaves every view-building method that calls this.
     */
    private fun createControllerButton(
        @GravityInt gravity: Int,
        @DrawableRes resId: Int
    ): ImageView {
        sdkInstance.logger.log {
            "$tag getControllerButton() : "
        }
        val imageBitmap =
            generateBitmapFromRes(sdkInstance, context, resId)
                ?: throw IllegalStateException("getControllerButton() : Couldn't create controller button, imageBitmap is null.")

        val controllerButton = ImageView(context)

        val viewDimensions = (48 * densityScale).toInt()
        val dimension = ViewDimension(viewDimensions, viewDimensions)

        controllerButton.setImageBitmap(imageBitmap)

        val liParams = FrameLayout.LayoutParams(dimension.width, dimension.height)
        liParams.gravity = gravity
        val padding = (8 * densityScale).toInt()
        controllerButton.setPadding(padding, padding, padding, padding)
        controllerButton.layoutParams = liParams
        controllerButton.isClickable = true

        sdkInstance.logger.log {
            "$tag getControllerButton() : completed"
        }

        return controllerButton
    }

    /**
     * Play and pause share the centre, mute/unmute sit at bottom-start only when the video has an
     * audio track, and fullscreen/minimise sit at bottom-end. Play/pause visibility is driven by
     * the playback listener rather than by the click handlers themselves.
     */
    private fun createVideoController(
        videoView: MoEVideoView,
        primaryContainerLayout: RelativeLayout,
        containerLayout: FrameLayout,
        mediaMeta: MediaMeta,
        displaySizeStatus: DisplaySize,
    ): FrameLayout {
        sdkInstance.logger.log {
            "$tag getVideoController() : Will create video controller"
        }
        val videoController = FrameLayout(context)

        // Both centre buttons start hidden; the playback listener reveals one of them once the
        // video starts or pauses.
        val playButton = createControllerButton(Gravity.CENTER, R.drawable.moengage_inapp_play)
        playButton.setOnClickListener { videoView.start() }
        playButton.visibility = View.GONE
        videoController.addView(playButton)
        val pauseButton = createControllerButton(Gravity.CENTER, R.drawable.moengage_inapp_pause)
        pauseButton.setOnClickListener { videoView.pause() }
        pauseButton.visibility = View.GONE
        videoController.addView(pauseButton)
        // Shows the play or the pause button depending on the playback state
        videoView.setVideoPlaybackListener(object : MoEVideoView.VideoPlaybackListener {
            override fun onStart() {
                playButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
            }

            override fun onPause() {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            }
        })

        // Without an audio track no mute pair is built, and the prepared callback mutes the player
        // anyway.
        if (mediaMeta.hasAudio) {
            val muteButton =
                createControllerButton(Gravity.BOTTOM or Gravity.START, R.drawable.moengage_inapp_mute)
            val unMuteButton =
                createControllerButton(Gravity.BOTTOM or Gravity.START, R.drawable.moengage_inapp_unmute)

            // Each button changes the volume and then swaps itself for its partner, so exactly one
            // of the pair is visible at a time.
            muteButton.setOnClickListener {
                setVolume(true)
                updateMuteButtonVisibility(true, muteButton, unMuteButton)
            }
            unMuteButton.setOnClickListener {
                setVolume(false)
                updateMuteButtonVisibility(false, muteButton, unMuteButton)
            }

            videoController.addView(muteButton)
            videoController.addView(unMuteButton)
            // Starts with the mute button offered, matching the full volume the prepared callback
            // sets when hasAudio is true.
            updateMuteButtonVisibility(false, muteButton, unMuteButton)
        }

        // The video's metadata size is the aspect-ratio source the resize animation uses for the
        // media view.
        addScreenControllers(
            primaryContainerLayout,
            containerLayout,
            mediaMeta.dimension,
            displaySizeStatus,
            videoController,
            videoView
        )

        val layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.CENTER
        videoController.layoutParams = layoutParams
        // Hidden until showMediaController fades it in.
        videoController.visibility = View.GONE

        sdkInstance.logger.log {
            "$tag getVideoController() : completed"
        }
        return videoController
    }

    /**
     * Fades the controller in over 300 ms and, when autoDismiss is true, posts a 300 ms fade-out
     * 1500 ms later. It returns at once if the controller is already visible, so taps while it is
     * shown neither restart the fade nor post another dismissal; the first dismissal still fires
     * on its original schedule.
     */
    private fun showMediaController(controller: View, autoDismiss: Boolean) {
        sdkInstance.logger.log {
            "$tag showMediaController(): "
        }

        if (controller.visibility == View.VISIBLE) return

        val fadeInAnimation =
            AnimationUtils.loadAnimation(context, R.anim.fade_in).apply {
                duration = 300L
                // fillAfter keeps the faded-in end state instead of snapping back once the
                // animation finishes.
                fillAfter = true
            }
        controller.animation = fadeInAnimation

        controller.visibility = View.VISIBLE

        // Without autoDismiss the controller stays on screen until something else hides it; the
        // completion listener relies on this.
        if (autoDismiss) {
            try {
                controller.postDelayed({
                    // Does nothing if the controller was already hidden during the 1500 ms wait.
                    if (controller.visibility == View.GONE) return@postDelayed

                    val fadeOutAnimation =
                        AnimationUtils.loadAnimation(context, R.anim.fade_out).apply {
                            duration = 300L
                            fillAfter = false
                        }
                    controller.animation = fadeOutAnimation
                    controller.visibility = View.GONE
                }, 1500L)
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) {
                    "$tag showMediaController(): "
                }
            }
        }
        sdkInstance.logger.log {
            "$tag showMediaController(): completed"
        }
    }

    /**
     * isMute true means sound is currently off, so the unmute button is the one offered; false
     * offers the mute button.
     */
    private fun updateMuteButtonVisibility(
        isMute: Boolean,
        muteButton: View,
        unMuteButton: View,
    ) {
        if (isMute) {
            muteButton.visibility = View.GONE
            unMuteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.VISIBLE
            unMuteButton.visibility = View.GONE
        }
    }

    /**
     * Sets both channels to 0 or to full volume on the player stored by the prepared callback.
     */
    private fun setVolume(isMute: Boolean) {
        sdkInstance.logger.log {
            "$tag setVolume(): will try to update the media state to isMute=$isMute"
        }
        if (isMute) {
            mediaPlayer.setVolume(0f, 0f)
        } else {
            mediaPlayer.setVolume(1f, 1f)
        }
        sdkInstance.logger.log {
            "$tag setVolume(): updated media state to isMute=$isMute"
        }
    }

    /**
     * Resolves the video through mediaManager, reads its size and audio flag, sizes the view from
     * the primary container style and display size, adds the controller overlay, and ties playback
     * to window attachment. It throws CouldNotCreateViewException when the primary container, its
     * displaySize or the video metadata is missing, and VideoNotFoundException when the video
     * can't be resolved.
     */
    @Throws(CouldNotCreateViewException::class, VideoNotFoundException::class)
    fun createVideoView(
        widget: InAppWidget,
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension,
    ): View {
        sdkInstance.logger.log {
            "$tag createVideoView() : Will create this widget: $widget"
        }
        // The cast expects the primary container's style to be a ContainerStyle; any other style
        // type ends in a ClassCastException rather than CouldNotCreateViewException.
        val containerStyle = (payload.primaryContainer
            ?: throw CouldNotCreateViewException("Primary container is not defined.")).style as ContainerStyle
        val displaySize = containerStyle.displaySize
            ?: throw CouldNotCreateViewException("'displaySize' is not defined for primary container.")

        val videoContainerLayout = FrameLayout(context)

        val videoView =
            MoEVideoView(context)
        // The widget's component content is the video URL, resolved per campaignId; a null result
        // aborts creation.
        val videoUri = mediaManager.getVideoFromUrl(widget.component.content, payload.campaignId)
            ?: throw VideoNotFoundException("Error while fetching video from url: ${widget.component.content}")
        videoView.setVideoURI(videoUri)

        // Metadata is read before playback because the aspect ratio and the audio flag are needed
        // now, to lay out the view and to decide on the mute buttons.
        val mediaMeta = getVideoMeta(videoUri)

        val viewDimensionFromPercentage =
            getViewDimensionsFromPercentage(viewCreationMeta.deviceDimensions, containerStyle)

        sdkInstance.logger.log {
            "$tag createVideoView(): Campaign Dimension: $viewDimensionFromPercentage"
        }
        sdkInstance.logger.log {
            "$tag createVideoView(): Video Dimension: ${mediaMeta.dimension}"
        }

        // The height always follows the video's aspect ratio: FULLSCREEN takes the full-screen
        // width and MINIMISED keeps the percentage width. For example, a 1920x1080 video at width
        // 1000 gets a height of 1080*1000/1920 = 562 after integer division.
        when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                val fullScreenMediaDimension = getFullScreenViewDimension(containerStyle)

                sdkInstance.logger.log {
                    "$tag createVideoView(): fullScreen dimension: $fullScreenMediaDimension"
                }

                viewDimensionFromPercentage.width = fullScreenMediaDimension.width
                viewDimensionFromPercentage.height =
                    (mediaMeta.dimension.height * viewDimensionFromPercentage.width) / mediaMeta.dimension.width
            }

            DisplaySize.MINIMISED -> {
                viewDimensionFromPercentage.height =
                    (mediaMeta.dimension.height * viewDimensionFromPercentage.width) / mediaMeta.dimension.width
            }
        }

        sdkInstance.logger.log {
            "$tag createVideoView(): final computed dimension: $viewDimensionFromPercentage"
        }

        // toExclude is subtracted only after the height is fixed, so the height still matches the
        // unreduced width. For example, 1000x562 becomes 960x562 when 40 px are excluded.
        viewDimensionFromPercentage.width -= toExclude.width

        val videoLp = FrameLayout.LayoutParams(
            viewDimensionFromPercentage.width,
            viewDimensionFromPercentage.height
        )
        videoLp.gravity = Gravity.CENTER

        videoView.layoutParams = videoLp

        videoContainerLayout.addView(videoView)

        val videoController = createVideoController(
            videoView,
            primaryContainerLayout,
            videoContainerLayout,
            mediaMeta,
            displaySize,
        )

        // Once prepared, the player is stored for setVolume, set to scale with cropping, muted
        // when there is no audio, and the controller is shown briefly. The view size is then
        // recomputed from the player's own videoWidth and videoHeight instead of the metadata
        // values read earlier.
        videoView.setOnPreparedListener { mediaPlayer ->
            sdkInstance.logger.log {
                "$tag createVideoView(): onPrepareListener(): " +
                        "currentPosition= ${mediaPlayer.currentPosition} " +
                        "videoHeight= ${mediaPlayer.videoHeight} " +
                        "videoWidth= ${mediaPlayer.videoWidth} " +
                        "aspectRatio= ${mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight}"
            }
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            this@NudgesViewEngineHelper.mediaPlayer = mediaPlayer
            val isMute = !mediaMeta.hasAudio
            setVolume(isMute)
            showMediaController(videoController, true)
            // The MINIMISED branch reuses a width that already has toExclude subtracted. The
            // FULLSCREEN branch uses the full-screen width without that subtraction.
            when (containerStyle.displaySize) {
                DisplaySize.FULLSCREEN -> {
                    val fullScreenVideoDimension = getFullScreenViewDimension(containerStyle)
                    videoView.layoutParams.width = fullScreenVideoDimension.width
                    videoView.layoutParams.height =
                        (fullScreenVideoDimension.width * mediaPlayer.videoHeight) / mediaPlayer.videoWidth
                }

                DisplaySize.MINIMISED -> {
                    videoView.layoutParams.width = viewDimensionFromPercentage.width
                    videoView.layoutParams.height =
                        (viewDimensionFromPercentage.width * mediaPlayer.videoHeight) / mediaPlayer.videoWidth
                }
            }
        }

        // Playback follows window attachment: it starts when the view is attached and pauses when
        // it is detached, for example when the in-app is removed from the screen.
        videoView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                sdkInstance.logger.log {
                    "$tag createVideoView(): view attached to window now playing video"
                }
                videoView.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                sdkInstance.logger.log {
                    "$tag createVideoView(): view detached from window now pausing video"
                }
                videoView.pause()
            }
        })

        // A tap anywhere on the container shows the controller again and schedules its
        // auto-dismissal.
        videoContainerLayout.setOnClickListener {
            showMediaController(videoController, true)
        }

        // At the end of the video the player is paused and the controller is shown without
        // auto-dismissal, so it stays on screen.
        videoView.setOnCompletionListener {
            videoView.pause()
            showMediaController(videoController, false)
        }

        // Added after the video view, so the FrameLayout draws the controls above the video.
        videoContainerLayout.addView(videoController)

        // Full width with the height wrapping the sized video; weight 0.9 and the gravity chosen
        // from the parent orientation place it in the parent LinearLayout.
        val linearLayoutParams =
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        linearLayoutParams.weight = 0.9f
        linearLayoutParams.setLayoutGravity(parentOrientation)
        videoContainerLayout.layoutParams = linearLayoutParams
        sdkInstance.logger.log {
            "$tag createVideoView() : created widget: $widget"
        }
        return videoContainerLayout
    }

    /**
     * Adds a fullscreen and a minimise button at bottom-end of the controller, showing only the
     * one opposite to currentDisplaySize. Each click builds a new animator from
     * getResizeValueAnimator and starts it. When the animation ends, the buttons are swapped and
     * the listener removes itself.
     */
    private fun addScreenControllers(
        primaryContainerLayout: RelativeLayout,
        mediaContainerLayout: FrameLayout,
        campaignDimensions: ViewDimension,
        currentDisplaySize: DisplaySize,
        mediaControllerLayout: FrameLayout,
        mediaView: View
    ) {
        sdkInstance.logger.log {
            "$tag addScreenControllers(): Will try to add displaySize controllers to media controller"
        }

        val fullScreenButton = createControllerButton(
            Gravity.BOTTOM or Gravity.END,
            R.drawable.moengage_inapp_fullscreen
        )
        val minimizeButton = createControllerButton(
            Gravity.BOTTOM or Gravity.END, R.drawable.moengage_inapp_minimise
        )

        fullScreenButton.setOnClickListener {
            val resizeValueAnimator =
                getResizeValueAnimator(
                    primaryContainerLayout,
                    mediaContainerLayout,
                    campaignDimensions,
                    DisplaySize.FULLSCREEN,
                    mediaView
                )
            // Start reports the size being left (MINIMISED) and end reports the size reached
            // (FULLSCREEN), so the listener sees both sides of the change.
            resizeValueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    displaySizeChangeListener?.onDisplaySizeChangeStart(DisplaySize.MINIMISED)
                }

                // Once the animation ends, the fixed pixel heights it left behind are replaced:
                // the primary container gets TOP gravity and a MATCH_PARENT height, and the media
                // container's parent also fills its height. The cast requires the primary
                // container to sit inside a FrameLayout.
                override fun onAnimationEnd(animation: Animator) {
                    val primaryContainerLayoutParams =
                        primaryContainerLayout.layoutParams as FrameLayout.LayoutParams

                    primaryContainerLayoutParams.gravity =
                        primaryContainerLayoutParams.gravity or Gravity.TOP

                    primaryContainerLayoutParams.height = LayoutParams.MATCH_PARENT
                    primaryContainerLayout.layoutParams = primaryContainerLayoutParams

                    val videoContainerLayoutParams =
                        (mediaContainerLayout.parent as View).layoutParams

                    videoContainerLayoutParams.height = LayoutParams.MATCH_PARENT
                    (mediaContainerLayout.parent as View).layoutParams =
                        videoContainerLayoutParams
                    fullScreenButton.visibility = View.GONE
                    minimizeButton.visibility = View.VISIBLE
                    resizeValueAnimator.removeListener(this)
                    displaySizeChangeListener?.onDisplaySizeChangeEnd(DisplaySize.FULLSCREEN)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            resizeValueAnimator.start()
        }
        mediaControllerLayout.addView(fullScreenButton)

        minimizeButton.setOnClickListener {
            val resizeValueAnimator = getResizeValueAnimator(
                primaryContainerLayout,
                mediaContainerLayout,
                campaignDimensions,
                DisplaySize.MINIMISED,
                mediaView
            )
            resizeValueAnimator.addListener(object : Animator.AnimatorListener {
                // Gravity is reset from the campaign position at the start, which drops the TOP
                // that the fullscreen end added. Heights go back to WRAP_CONTENT through the
                // animator's MINIMISED update step.
                override fun onAnimationStart(animation: Animator) {
                    setLayoutGravity(
                        sdkInstance,
                        primaryContainerLayout.layoutParams as FrameLayout.LayoutParams,
                        payload.position
                    )
                    displaySizeChangeListener?.onDisplaySizeChangeStart(DisplaySize.FULLSCREEN)
                }
                override fun onAnimationEnd(animation: Animator) {
                    minimizeButton.visibility = View.GONE
                    fullScreenButton.visibility = View.VISIBLE
                    resizeValueAnimator.removeListener(this)
                    displaySizeChangeListener?.onDisplaySizeChangeEnd(DisplaySize.MINIMISED)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            resizeValueAnimator.start()
        }
        mediaControllerLayout.addView(minimizeButton)
        // The initial button matches the starting display size: a fullscreen nudge offers
        // minimise, a minimised nudge offers fullscreen.
        when (currentDisplaySize) {
            DisplaySize.FULLSCREEN -> {
                minimizeButton.visibility = View.VISIBLE
                fullScreenButton.visibility = View.GONE
            }

            DisplaySize.MINIMISED -> {
                minimizeButton.visibility = View.GONE
                fullScreenButton.visibility = View.VISIBLE
            }
        }

        sdkInstance.logger.log {
            "$tag addScreenControllers(): displaySize controllers added successfully. " +
                    "Default displaySize: $currentDisplaySize"
        }
    }

    /**
     * Wraps an image view in a FrameLayout with an image controller on top. The image style's
     * realWidth and realHeight, truncated to Int, are the aspect-ratio source for resizing. The
     * controller fades in at once and again on every tap, hiding itself 1500 ms later each time.
     */
    fun createContainerForResizeableImageView(
        primaryContainerLayout: RelativeLayout,
        imageView: ImageView,
        imageStyle: ImageStyle,
        displaySize: DisplaySize
    ): FrameLayout {
        sdkInstance.logger.log {
            "$tag createContainerForResizeableImageView() : will create image view"
        }
        val containerLayout = FrameLayout(context)
        containerLayout.addView(imageView)

        val imageDimension =
            ViewDimension(imageStyle.realWidth.toInt(), imageStyle.realHeight.toInt())
        val imageController = createImageController(
            primaryContainerLayout,
            containerLayout,
            imageDimension,
            displaySize,
            imageView
        )
        containerLayout.addView(imageController)

        containerLayout.setOnClickListener {
            showMediaController(imageController, true)
        }

        showMediaController(imageController, true)
        sdkInstance.logger.log {
            "$tag createContainerForResizeableImageView() : completed"
        }
        return containerLayout
    }

    /**
     * Reads width, height and the audio flag with MediaMetadataRetriever. Any failure, such as a
     * missing width or height, a non-numeric value or an unreadable source, is logged and rethrown
     * as a single CouldNotCreateViewException. The retriever is released in every case through
     * finally.
     */
    @Throws(CouldNotCreateViewException::class)
    private fun getVideoMeta(uri: Uri): MediaMeta {
        sdkInstance.logger.log {
            "$tag getVideoMeta() : "
        }
        val mediaMetadataRetriever = MediaMetadataRetriever()
        return try {
            mediaMetadataRetriever.setDataSource(context, uri)
            val width = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            ) ?: throw CouldNotCreateViewException("unable to parse video width")

            val height = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            ) ?: throw CouldNotCreateViewException("unable to parse video height")

            val hasAudioText = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
            )

            // Only the text yes, compared ignoring case, counts as having audio; any other value
            // or a missing key counts as no audio.
            val hasAudio = hasAudioText?.equals("yes", true) ?: false
            val videoMeta =
                MediaMeta(ViewDimension(width.toInt(), height.toInt()), hasAudio)
            sdkInstance.logger.log {
                "$tag getVideoMeta() : metadata: ${videoMeta.toString()}"
            }
            videoMeta
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag unable to fetch video dimensions"
            }
            throw CouldNotCreateViewException("unable to fetch video dimensions")
        } finally {
            mediaMetadataRetriever.release()
        }
    }

    /**
     * Returns a 300 ms AnimatorSet with accelerate-decelerate easing that runs two 0-to-1
     * ValueAnimators together. One moves the containers from their current size to the target
     * size; the other moves the media view between its minimised and fullscreen sizes. It throws
     * if the payload has no primary container.
     */
    @Throws(CouldNotCreateViewException::class)
    private fun getResizeValueAnimator(
        primaryContainerLayout: RelativeLayout,
        mediaContainerLayout: FrameLayout,
        mediaDimension: ViewDimension,
        displaySizeStatus: DisplaySize,
        mediaView: View
    ): AnimatorSet {
        sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): will try build animator according to displaySize=$displaySizeStatus"
        }
        val primaryContainer = payload.primaryContainer
            ?: throw CouldNotCreateViewException("primary container not defined")
        val defaultPrimaryDimension = ViewDimension(
            primaryContainerLayout.layoutParams.width,
            primaryContainerLayout.layoutParams.height
        )

        // WRAP_CONTENT is a marker constant, not a pixel size, so it can't be interpolated; the
        // measured unspecified height is used as the starting height instead.
        if (defaultPrimaryDimension.height == LayoutParams.WRAP_CONTENT) {
            defaultPrimaryDimension.height =
                primaryContainerLayout.getUnspecifiedViewDimension().height
        }

        sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): initial view dimension=$defaultPrimaryDimension"
        }

        // The media's fullscreen and minimised sizes keep its aspect ratio. For example, a
        // full-screen width of 1080 with a 1920x1080 media gives a height of 1080*1080/1920 = 607.
        val fullscreenPrimaryDimension =
            getFullScreenViewDimension(primaryContainerStyle = primaryContainer.style)

        fullscreenPrimaryDimension.height =
            (fullscreenPrimaryDimension.width * mediaDimension.height) / mediaDimension.width
        sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): fullscreen video dimension=$fullscreenPrimaryDimension"
        }

        val minimisedMediaDimension =
            getViewDimensionsFromPercentage(viewCreationMeta.deviceDimensions, primaryContainer.style)
        sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): minimised video dimension=$minimisedMediaDimension"
        }
        minimisedMediaDimension.height =
            (minimisedMediaDimension.width * mediaDimension.height) / mediaDimension.width

        // The container target is the style size itself, not the aspect-fitted media sizes.
        // getFullScreenViewDimension builds a new object here, so this target keeps the full
        // height that fullscreenPrimaryDimension lost above.
        val targetDimensionForDisplaySize = when (displaySizeStatus) {
            DisplaySize.FULLSCREEN -> getFullScreenViewDimension(primaryContainerStyle = primaryContainer.style)

            DisplaySize.MINIMISED -> getViewDimensionsFromPercentage(
                viewCreationMeta.deviceDimensions,
                primaryContainer.style
            )
        }
        sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): target view dimension=$targetDimensionForDisplaySize"
        }

        val containerResizeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        containerResizeAnimator.addUpdateListener { valueAnimator ->
            updateContainerAnimatedDimension(
                primaryContainerLayout,
                mediaContainerLayout,
                defaultPrimaryDimension,
                targetDimensionForDisplaySize,
                valueAnimator.animatedFraction,
                displaySizeStatus
            )
        }

        val mediaViewAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        mediaViewAnimator.addUpdateListener { valueAnimator ->
            when (displaySizeStatus) {
                DisplaySize.FULLSCREEN -> updateViewAnimatedDimension(
                    mediaView,
                    minimisedMediaDimension,
                    fullscreenPrimaryDimension,
                    valueAnimator.animatedFraction
                )

                DisplaySize.MINIMISED -> updateViewAnimatedDimension(
                    mediaView,
                    fullscreenPrimaryDimension,
                    minimisedMediaDimension,
                    valueAnimator.animatedFraction
                )
            }
        }

        sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): completed"
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(containerResizeAnimator, mediaViewAnimator)
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.duration = 300
        return animatorSet
    }

    /**
     * Interpolates linearly as start + (target - start) * fraction, truncated to Int. For example,
     * going from 600 to 1080 at fraction 0.5 gives 840. The width goes to the media container, its
     * parent and the primary container. The parent and the primary container take the height only
     * when going fullscreen; otherwise they wrap content and follow the media.
     */
    private fun updateContainerAnimatedDimension(
        primaryContainerLayout: RelativeLayout,
        mediaContainerLayout: FrameLayout,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        animatedFraction: Float,
        displaySizeStatus: DisplaySize,
    ) {
        sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): will update the dimension for " +
                    "fraction=$animatedFraction and animating to displaySize: $displaySizeStatus"
        }
        val currentWidth =
            (initialViewDimension.width + (targetViewDimension.width - initialViewDimension.width) * animatedFraction).toInt()
        val currentHeight =
            (initialViewDimension.height + (targetViewDimension.height - initialViewDimension.height) * animatedFraction).toInt()
        sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight"
        }
        // The media container takes both the interpolated width and the interpolated height at
        // every step, whichever way the resize goes.
        val lp = mediaContainerLayout.layoutParams
        lp.width = currentWidth
        lp.height = currentHeight
        val parentLayoutLp = (mediaContainerLayout.parent as View).layoutParams
        parentLayoutLp.width = currentWidth
        if (displaySizeStatus == DisplaySize.FULLSCREEN) {
            parentLayoutLp.height = currentHeight
        } else {
            parentLayoutLp.height = LayoutParams.WRAP_CONTENT
        }
        val primaryContainerLayoutParams = primaryContainerLayout.layoutParams
        primaryContainerLayoutParams.width = currentWidth
        if (displaySizeStatus == DisplaySize.FULLSCREEN) {
            primaryContainerLayoutParams.height = currentHeight
        } else {
            primaryContainerLayoutParams.height = LayoutParams.WRAP_CONTENT
        }
        sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): updated dimensions " +
                    "for fraction=$animatedFraction and animating to displaySize: $displaySizeStatus"
        }
    }

    /**
     * Uses the same linear interpolation as the container step, then assigns the params back to
     * the view so that it lays out again at the new size.
     */
    private fun updateViewAnimatedDimension(
        view: View,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        animatedFraction: Float
    ) {
        val currentWidth =
            (initialViewDimension.width + (targetViewDimension.width - initialViewDimension.width) * animatedFraction).toInt()
        val currentHeight =
            (initialViewDimension.height + (targetViewDimension.height - initialViewDimension.height) * animatedFraction).toInt()
        sdkInstance.logger.log {
            "$tag updateViewAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight"
        }
        val lp = view.layoutParams
        lp.width = currentWidth
        lp.height = currentHeight
        view.layoutParams = lp
    }

    /**
     * The full-screen size is the device size minus the style margins (converted to pixels by
     * transformMargin), with the status bar height also taken off the height. For example, a
     * 1080x2340 device with 16 px side margins, zero top and bottom margins and a 60 px status bar
     * gives 1048x2280. A new object is returned on every call, so callers may change it.
     */
    fun getFullScreenViewDimension(primaryContainerStyle: InAppStyle): ViewDimension {
        val deviceDimensions = viewCreationMeta.deviceDimensions

        val margins = primaryContainerStyle.margin

        val spacing = transformMargin(sdkInstance, deviceDimensions, margins)
        val fullScreenMediaDimension = ViewDimension(
            deviceDimensions.width - spacing.left - spacing.right,
            deviceDimensions.height - spacing.top - spacing.bottom - viewCreationMeta.statusBarHeight
        )

        return fullScreenMediaDimension
    }

    /**
     * Hides the background image while the nudge is minimised and installs the display-size
     * listener, replacing any earlier one. Through that listener the image appears when an
     * expansion starts, stays visible in fullscreen, and is hidden when a collapse starts and
     * again when it ends minimised.
     */
    fun handleBackgroundImageForResizeableNudge(
        containerStyle: ContainerStyle,
        imageView: ImageView
    ) {
        sdkInstance.logger.log {
            "$tag handleBackgroundImageForResizeableNudge() : "
        }
        if (containerStyle.displaySize == DisplaySize.MINIMISED) {
            imageView.visibility = View.GONE
        }

        setOnInAppDisplaySizeChangeListener(object : OnInAppDisplaySizeChangeListener {
            override fun onDisplaySizeChangeStart(currentDisplaySize: DisplaySize) {
                sdkInstance.logger.log {
                    "$tag handleBackgroundImageForResizeableNudge() : " +
                            "onDisplaySizeChangeStart(): currentDisplaySize: $currentDisplaySize"
                }
                // Show image during the animation when display size is minimized
                imageView.visibility = when (currentDisplaySize) {
                    DisplaySize.MINIMISED -> View.VISIBLE
                    else -> View.GONE
                }
            }

            override fun onDisplaySizeChangeEnd(currentDisplaySize: DisplaySize) {
                sdkInstance.logger.log {
                    "$tag handleBackgroundImageForResizeableNudge() : " +
                            "onDisplaySizeChangeEnd(): currentDisplaySize: $currentDisplaySize"
                }
                if (currentDisplaySize == DisplaySize.MINIMISED) {
                    imageView.visibility = View.GONE
                }
            }
        })
        sdkInstance.logger.log {
            "$tag handleBackgroundImageForResizeableNudge() : completed"
        }
    }

    fun setOnInAppDisplaySizeChangeListener(listener: OnInAppDisplaySizeChangeListener?) {
        displaySizeChangeListener = listener
    }

    /**
     * In FULLSCREEN the container fills the parent's height and campaignDimensions takes the
     * full-screen size; otherwise it keeps campaignDimensions.width and wraps its height. The
     * margins come from the position-adjusted spacing.
     */
    @Throws(CouldNotCreateViewException::class)
    fun setPrimaryContainerDimensions(
        containerLayout: RelativeLayout,
        containerStyle: ContainerStyle,
        campaignDimensions: ViewDimension
    ) {
        sdkInstance.logger.log {
            "$tag setPrimaryContainerDimensions() : will set primary container dimensions for nudges."
        }
        val displaySize = containerStyle.displaySize

        val layoutParams = if (displaySize == DisplaySize.FULLSCREEN) {
            val fullScreenDimension = getFullScreenViewDimension(containerStyle)
            sdkInstance.logger.log {
                "$tag setPrimaryContainerDimensions() : fullScreen dimension: $fullScreenDimension"
            }
            // campaignDimensions is changed in place, so the caller's object carries the
            // full-screen size after this call.
            campaignDimensions.width = fullScreenDimension.width
            campaignDimensions.height = fullScreenDimension.height
            FrameLayout.LayoutParams(campaignDimensions.width, LayoutParams.MATCH_PARENT)
        } else {
            FrameLayout.LayoutParams(campaignDimensions.width, LayoutParams.WRAP_CONTENT)
        }

        val margin = containerStyle.margin
        val marginSpacing = transformMarginForInAppPosition(margin, payload.position)
        setLayoutGravity(sdkInstance, layoutParams, payload.position)

        // For both display sizes the status bar height is added to the top margin, unless the
        // position margins already hold it (TOP). Without a display size, the position margins
        // are used as they are.
        val statusBarHeight = if (payload.position == InAppPosition.TOP) 0 else viewCreationMeta.statusBarHeight
        // For example, a BOTTOM nudge with a 20 px top margin and a 60 px status bar gets a top
        // margin of 80, while a TOP nudge keeps the single status-bar addition it already got from
        // transformMarginForInAppPosition.
        val mSpacing = when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                // TOP is OR-ed onto the position gravity so the full-height container is anchored
                // at the top.
                layoutParams.gravity = layoutParams.gravity or Gravity.TOP
                Spacing(
                    marginSpacing.left,
                    marginSpacing.right,
                    marginSpacing.top + statusBarHeight,
                    marginSpacing.bottom
                )
            }

            DisplaySize.MINIMISED -> {
                Spacing(
                    marginSpacing.left,
                    marginSpacing.right,
                    marginSpacing.top + statusBarHeight,
                    marginSpacing.bottom
                )
            }

            null -> marginSpacing
        }
        layoutParams.setMargins(
            mSpacing.left,
            mSpacing.top,
            mSpacing.right,
            mSpacing.bottom
        )
        containerLayout.layoutParams = layoutParams

        sdkInstance.logger.log {
            "$tag setPrimaryContainerDimensions() : "
        }
    }

    /**
     * Converts the style margin to pixels and adds room for the system bar on the edge the nudge
     * is anchored to. TOP gets the status bar added to its top margin, and the three bottom
     * positions get the navigation bar added to the bottom margin. For example, BOTTOM with a 16
     * px margin and a 48 px navigation bar gives 64. Any other position throws
     * CouldNotCreateViewException.
     */
    @Throws(CouldNotCreateViewException::class)
    fun transformMarginForInAppPosition(margin: Margin, position: InAppPosition): Spacing {
        val spacing = transformMargin(sdkInstance, viewCreationMeta.deviceDimensions, margin)
        sdkInstance.logger.log {
            "$tag transformMarginForInAppPosition() : viewCreationMeta: $viewCreationMeta"
        }
        return when (position) {
            InAppPosition.TOP -> {
                Spacing(
                    spacing.left,
                    spacing.right,
                    spacing.top + viewCreationMeta.statusBarHeight,
                    spacing.bottom
                )
            }

            InAppPosition.BOTTOM, InAppPosition.BOTTOM_LEFT, InAppPosition.BOTTOM_RIGHT -> {
                Spacing(
                    spacing.left,
                    spacing.right,
                    spacing.top,
                    spacing.bottom + viewCreationMeta.navigationBarHeight
                )
            }

            else -> {
                throw CouldNotCreateViewException("Unsupported InApp position: $position")
            }
        }
    }
}
