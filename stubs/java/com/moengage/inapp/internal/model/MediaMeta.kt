// Stand-in for the marketing SDK's MediaMeta: a video's size and whether it has audio.
package com.moengage.inapp.internal.model

import com.moengage.core.internal.model.ViewDimension

data class MediaMeta(val dimension: ViewDimension, val hasAudio: Boolean)
