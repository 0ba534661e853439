/*
 * Declares a source that exposes images as a Flow of ImageData.
 */
package ai.velteren.react_native_sdk

import ai.velteren.sdk.api.images.ImageData
import kotlinx.coroutines.flow.Flow

interface ImageDataSource {
  val images: Flow<ImageData>
}
