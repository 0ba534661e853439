// Stand-in for the marketing SDK's ViewDimension: a width and height in pixels.
package com.moengage.core.internal.model

data class ViewDimension(var width: Int, var height: Int)
