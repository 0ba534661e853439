// Stand-in for the marketing SDK's InAppWidget: a widget of a campaign and its component.
package com.moengage.inapp.internal.model

data class InAppWidget(val component: InAppComponent)
