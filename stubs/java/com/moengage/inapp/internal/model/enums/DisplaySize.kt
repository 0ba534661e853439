// Stand-in for the marketing SDK's DisplaySize: the sizes a resizable nudge switches between.
package com.moengage.inapp.internal.model.enums

enum class DisplaySize {
    FULLSCREEN,
    MINIMISED,
}
