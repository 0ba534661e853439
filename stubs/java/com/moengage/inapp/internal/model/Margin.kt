// Stand-in for the marketing SDK's Margin: left and right in percent of the device width, top and
// bottom in percent of its height.
package com.moengage.inapp.internal.model

data class Margin(val left: Double, val right: Double, val top: Double, val bottom: Double)
