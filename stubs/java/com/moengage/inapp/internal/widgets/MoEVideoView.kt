// Stand-in for the marketing SDK's MoEVideoView: a VideoView that reports when playback starts or pauses.
package com.moengage.inapp.internal.widgets

import android.content.Context
import android.widget.VideoView

class MoEVideoView(context: Context) : VideoView(context) {

    private var videoPlaybackListener: VideoPlaybackListener? = null

    fun setVideoPlaybackListener(listener: VideoPlaybackListener) {
        videoPlaybackListener = listener
    }

    override fun start() {
        super.start()
        videoPlaybackListener?.onStart()
    }

    override fun pause() {
        super.pause()
        videoPlaybackListener?.onPause()
    }

    interface VideoPlaybackListener {
        fun onStart()

        fun onPause()
    }
}
