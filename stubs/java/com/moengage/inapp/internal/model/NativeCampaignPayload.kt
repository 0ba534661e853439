// Stand-in for the marketing SDK's NativeCampaignPayload: a campaign's id, position and primary container.
package com.moengage.inapp.internal.model

import com.moengage.inapp.model.enums.InAppPosition

class NativeCampaignPayload(
    val campaignId: String,
    val position: InAppPosition,
    val primaryContainer: InAppContainer?,
)
