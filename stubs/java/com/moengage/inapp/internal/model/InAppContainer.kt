// Stand-in for the marketing SDK's InAppContainer: a campaign's container and its style.
package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.style.InAppStyle

class InAppContainer(val style: InAppStyle)
