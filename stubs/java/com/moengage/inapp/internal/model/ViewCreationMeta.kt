// Stand-in for the marketing SDK's ViewCreationMeta: the device size and its system bars, in pixels.
package com.moengage.inapp.internal.model

import com.moengage.core.internal.model.ViewDimension

data class ViewCreationMeta(
    val deviceDimensions: ViewDimension,
    val statusBarHeight: Int,
    val navigationBarHeight: Int,
)
