// Stand-in for the marketing SDK's Spacing: margins in pixels.
package com.moengage.inapp.internal.model

data class Spacing(val left: Int, val right: Int, val top: Int, val bottom: Int)
