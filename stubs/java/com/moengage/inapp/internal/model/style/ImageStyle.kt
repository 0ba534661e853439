// Stand-in for the marketing SDK's ImageStyle: an image's style with its real size in pixels.
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Margin

class ImageStyle(
    height: Double,
    width: Double,
    margin: Margin,
    val realHeight: Float,
    val realWidth: Float,
) : InAppStyle(height, width, margin)
