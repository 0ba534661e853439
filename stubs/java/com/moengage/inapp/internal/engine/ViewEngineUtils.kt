// Stand-in for the marketing SDK's view engine utilities that the nudge helper calls.
package com.moengage.inapp.internal.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.model.enums.InAppPosition

private fun percentOf(total: Int, percentage: Double): Int = (total * percentage / 100).toInt()

/**
 * Null when the resource cannot be decoded.
 */
fun generateBitmapFromRes(sdkInstance: SdkInstance, context: Context, @DrawableRes resId: Int): Bitmap? {
    return try {
        BitmapFactory.decodeResource(context.resources, resId)
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "generateBitmapFromRes() : resId=$resId" }
        null
    }
}

/**
 * The style's width and height, given in percent, as pixels of the device's width and height.
 */
fun getViewDimensionsFromPercentage(deviceDimensions: ViewDimension, style: InAppStyle): ViewDimension =
    ViewDimension(
        percentOf(deviceDimensions.width, style.width),
        percentOf(deviceDimensions.height, style.height)
    )

/**
 * The margin, given in percent, as pixels: left and right of the device's width, top and bottom of
 * its height.
 */
fun transformMargin(sdkInstance: SdkInstance, deviceDimensions: ViewDimension, margin: Margin): Spacing {
    val spacing = Spacing(
        percentOf(deviceDimensions.width, margin.left),
        percentOf(deviceDimensions.width, margin.right),
        percentOf(deviceDimensions.height, margin.top),
        percentOf(deviceDimensions.height, margin.bottom)
    )
    sdkInstance.logger.log { "transformMargin() : margin=$margin spacing=$spacing" }
    return spacing
}

/**
 * Sets the layout gravity that places the container at the campaign's position.
 */
fun setLayoutGravity(sdkInstance: SdkInstance, layoutParams: FrameLayout.LayoutParams, position: InAppPosition) {
    layoutParams.gravity = when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.LEFT
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.RIGHT
        InAppPosition.CENTER -> Gravity.CENTER
    }
    sdkInstance.logger.log { "setLayoutGravity() : position=$position gravity=${layoutParams.gravity}" }
}

/**
 * Centres the view across the parent's orientation: horizontally in a vertical parent, vertically
 * in a horizontal one.
 */
fun LinearLayout.LayoutParams.setLayoutGravity(parentOrientation: Orientation) {
    gravity = when (parentOrientation) {
        Orientation.VERTICAL -> Gravity.CENTER_HORIZONTAL
        Orientation.HORIZONTAL -> Gravity.CENTER_VERTICAL
    }
}
