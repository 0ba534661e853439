// Stand-in for the marketing SDK's Orientation: how a container lays out its widgets.
package com.moengage.inapp.internal.model.enums

enum class Orientation {
    VERTICAL,
    HORIZONTAL,
}
