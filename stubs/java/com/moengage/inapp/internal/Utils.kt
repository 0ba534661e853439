// Stand-in for the marketing SDK's in-app view utilities that the nudge helper calls.
package com.moengage.inapp.internal

import android.view.View
import com.moengage.core.internal.model.ViewDimension

/**
 * The size the view measures to when its parent sets no limit.
 */
fun View.getUnspecifiedViewDimension(): ViewDimension {
    val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    measure(unspecified, unspecified)
    return ViewDimension(measuredWidth, measuredHeight)
}
