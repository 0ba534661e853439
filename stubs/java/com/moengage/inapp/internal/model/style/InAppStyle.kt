// Stand-in for the marketing SDK's InAppStyle: a widget's size in percent of the device size, and its margin.
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Margin

open class InAppStyle(val height: Double, val width: Double, val margin: Margin)
