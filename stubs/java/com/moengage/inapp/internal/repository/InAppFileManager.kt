// Stand-in for the marketing SDK's InAppFileManager: the campaigns' downloaded media, read from the
// folder named by the system property moengage.media.dir.
package com.moengage.inapp.internal.repository

import android.net.Uri
import java.io.File

class InAppFileManager {

    /**
     * The file named as the URL's last path segment in the campaign's folder under the media
     * folder; null when it is not there.
     */
    fun getVideoFromUrl(url: String, campaignId: String): Uri? {
        val mediaDir = System.getProperty("moengage.media.dir") ?: return null
        val file = File(File(mediaDir, campaignId), Uri.parse(url).lastPathSegment ?: return null)
        return if (file.isFile) Uri.fromFile(file) else null
    }
}
