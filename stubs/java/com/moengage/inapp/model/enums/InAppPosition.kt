// Stand-in for the marketing SDK's InAppPosition: where on the screen a nudge sits.
package com.moengage.inapp.model.enums

enum class InAppPosition {
    TOP,
    BOTTOM,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    CENTER,
}
