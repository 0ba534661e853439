package ai.velteren.react_native_sdk

import ai.velteren.sdk.api.images.ImageData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.TextureView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * TextureView that shows frames only after a data source is set; the constructors match View's so
 * it can be built in code or from layout.
 */
class VelterenCameraPreview : TextureView {
  private var dataSource: ImageDataSource? = null
  private var collectJob: Job? = null

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

  /**
   * Frames are drawn in the order the flow emits them; the earlier source's collection stops.
   */
  fun setDataSource(imageDataSource: ImageDataSource) {
    dataSource = imageDataSource
    collectJob?.cancel()
    // Draw every incoming frame on the main thread
    collectJob = dataSource?.images?.onEach { imageData: ImageData ->
      drawBitmap(this@VelterenCameraPreview, imageData.image)
    }
      ?.launchIn(CoroutineScope(Dispatchers.Main))
  }

  /**
   * Collection stopped by a detach starts again when the view is attached again.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (collectJob?.isCancelled == true) dataSource?.let { setDataSource(it) }
  }

  override fun onDetachedFromWindow() {
    collectJob?.cancel()
    super.onDetachedFromWindow()
  }
}

/**
 * Draws the bitmap scaled to the whole view; frames that come before the surface is available are
 * skipped.
 */
private fun drawBitmap(view: TextureView, bitmap: Bitmap) {
  val canvas = view.lockCanvas() ?: return
  canvas.drawBitmap(bitmap, null, Rect(0, 0, view.width, view.height), null)
  view.unlockCanvasAndPost(canvas)
}
