/*
 * Forwards named events with their payloads to the React Native device event emitter, always
 * emitting on the main dispatcher.
 */
package ai.velteren.react_native_sdk

import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VelterenEventEmitter(
  private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter,
  private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {
  /**
   * Returns at once; the emit runs later in a launched coroutine.
   */
  fun sendEvent(name: String, payload: Any) {
    mainScope.launch {
      eventEmitter.emit(name, payload)
    }
  }
}
