// Stand-in for the marketing SDK's ContainerStyle: a container's style with its display size.
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.enums.DisplaySize

class ContainerStyle(
    height: Double,
    width: Double,
    margin: Margin,
    val displaySize: DisplaySize?,
) : InAppStyle(height, width, margin)
