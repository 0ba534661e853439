/*
 * Keeps one preview view and the current image source, so that whichever comes second, view
 * creation or setDataSource, connects the two.
 */
package ai.velteren.react_native_sdk

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

object VelterenPreviewViewManager : SimpleViewManager<VelterenCameraPreview>() {
  private const val NAME = "VelterenCameraPreview"

  /**
   * Only the most recently created view is kept, so an earlier view stops receiving later sources.
   */
  private var cameraPreview: VelterenCameraPreview? = null
  private var imageDataSource: ImageDataSource? = null

  override fun createViewInstance(context: ThemedReactContext): VelterenCameraPreview {
    val preview = VelterenCameraPreview(context)
    cameraPreview = preview
    imageDataSource?.let {
      preview.setDataSource(imageDataSource = it)
    }
    return preview
  }

  override fun getName() = NAME

  fun setDataSource(imageDataSource: ImageDataSource) {
    this.imageDataSource = imageDataSource
    cameraPreview?.setDataSource(imageDataSource)
  }
}
