// Stand-in for the marketing SDK's InAppComponent: a widget's content (for a video, its URL).
package com.moengage.inapp.internal.model

data class InAppComponent(val content: String)
